/*
 * Name and param pair that Gson reads from the "name" and "param" keys.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

data class Search (
        @SerializedName("name") val name:String? = null,
        @SerializedName("param") val param:String? = null
) {
}
