/*
 * Classifies a hosted-buyer phase string by substring match, so a null phase makes every flag
 * false.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

data class HostedBuyerInfo( @SerializedName("mode") val mode:String? = null,
                            @SerializedName("phase") val phase:String? = null ) {

    val isPrePhase: Boolean
        get() {
            return phase?.contains("pre-") ?: false
        }
    val isClosedPhase: Boolean
    get() {
        return phase?.contains("closed-") ?: false;
    }

    /**
     * A "closed-scheduled" phase also satisfies isClosedPhase, since these flags are not
     * exclusive.
     */
    val isClosedScheduledPhase: Boolean
        get() {
            return phase?.contains("closed-scheduled") ?: false
        }

    val isOpenPhase: Boolean
        get() {
            return phase?.contains("open") ?: false
        }
}
