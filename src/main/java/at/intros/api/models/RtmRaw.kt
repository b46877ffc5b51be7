package at.intros.api.models

import java.io.Serializable

/**
 * The unprocessed reasons-to-meet data; the app reads the rtm string instead.
 */
class RtmRaw : Serializable
