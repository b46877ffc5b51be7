/*
 * Holds one interest word and its type as parsed from JSON; either is null when its key is
 * missing.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class InterestResponse(@SerializedName("word") val word: String? = null,
                       @SerializedName("type") val type: String? = null) : Serializable
