package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One answer option of an onboarding question. Two values are equal when their texts are, so a
 * typed or saved answer (built with id -1) matches the option the server lists.
 */
class OnboardingMetadataValue(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("active") val active: Int = 0,
    @SerializedName("value") val value: String? = null
) : Serializable {

    /**
     * id and active are ignored, so a set holds one value per text.
     */
    override fun equals(other: Any?): Boolean = other is OnboardingMetadataValue && other.value == value

    /**
     * Hashes only the field that equals compares, as HashSet and HashMap need.
     */
    override fun hashCode(): Int = value?.hashCode() ?: 0
}
