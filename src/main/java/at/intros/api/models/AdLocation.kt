package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * Where a banner ad is shown (BannerAdInfo.display_location); the name() of the value is sent as
 * the source of an ad click.
 */
enum class AdLocation {
    /**
     * Renaming a constant changes the ad click source, which sends name(); the JSON value stays.
     */
    @SerializedName("event_agenda") EVENT_AGENDA,
    @SerializedName("lists") LISTS,
    @SerializedName("more_tab") MORE_TAB
}
