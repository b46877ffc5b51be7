/*
 * Gson envelope pairing a success flag with one typed data payload.
 */
package at.intros.api.models;

import com.google.gson.annotations.SerializedName;

public class BaseModel<T> {

    @SerializedName("success")
    public Boolean success;

    @SerializedName("data")
    public T data;
}
