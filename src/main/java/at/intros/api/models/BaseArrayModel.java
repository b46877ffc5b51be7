/*
 * Generic Gson envelope pairing a success flag with a JSON list payload.
 */
package at.intros.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BaseArrayModel<T> {

    @SerializedName("success")
    public Boolean success;

    @SerializedName("data")
    public List<T> data;
}
