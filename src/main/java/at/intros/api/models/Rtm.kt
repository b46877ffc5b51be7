package at.intros.api.models

/**
 * One reason to meet, built from User.rtm; isWebsite marks a value meant to be opened as a link.
 */
data class Rtm(
    val label: String?,
    val value: String?,
    val isWebsite: Boolean
)
