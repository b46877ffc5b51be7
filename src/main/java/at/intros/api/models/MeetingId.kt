package at.intros.api.models

/**
 * The server's receipt for a new meeting request; nothing in it is read.
 */
class MeetingId
