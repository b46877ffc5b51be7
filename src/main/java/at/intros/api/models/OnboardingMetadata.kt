package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * @param metadataId - ID of the onboarding metadata
 * @param canEdit - 1 if the value can be edited, 0 if not
 * @param active - 1 if the field is active, 0 if it is not
 * @param canPickMultiple - 1 if multiple options can be picked
 */
open class OnboardingMetadata(
    @SerializedName("metadata_id") val metadataId: Int = 0,
    @SerializedName("type_id") val typeId: Int = 0,
    @SerializedName("can_edit") private val canEdit: Int = 0,
    @SerializedName("active") private val active: Int = 0,
    @SerializedName("is_freeform") val isFreeform: Int = 0,
    @SerializedName("can_pick_multiple") val canPickMultiple: Int = 0,
    @SerializedName("can_allow_freeform") val canAllowFreeform: Int = 0,
    @SerializedName("names") val localeToNamesMap: Map<String, String> = emptyMap()
) : Serializable {

    /**
     * The server sends flags as integers; only 1 counts as true, anything else false.
     */
    fun canEdit(): Boolean = canEdit == 1
    fun isActive(): Boolean = active == 1

    // list of values for the metadata that can be used to fill the form
    var metadataValues: MutableList<OnboardingMetadataValue>? = null

    /**
     * Empty subclasses that mark kinds of metadata by type alone, with every field left at its
     * default.
     */
    class SocialLoginMetadata : OnboardingMetadata()
    class ContactSharingMetadata : OnboardingMetadata()
    class GDPROnboardingMetadata : OnboardingMetadata()

}
