package at.intros.api.models

/**
 * The server's receipt for calls that only report success; nothing in it is read.
 */
class MessageReturn
