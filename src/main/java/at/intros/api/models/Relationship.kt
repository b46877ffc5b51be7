package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A named group of relations of a user.
 */
data class Relationship(
    @SerializedName("name") val name: String? = null,
    @SerializedName("relations") val relations: List<Relation>? = null
) : Serializable
