/*
 * Holds a single mutable, nullable name decoded from the name key.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

data class Value(
    @SerializedName("name")
    var name: String? = null,
)
