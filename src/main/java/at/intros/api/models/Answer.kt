package at.intros.api.models

/**
 * The server's receipt for a match answer; nothing in it is read.
 */
class Answer
