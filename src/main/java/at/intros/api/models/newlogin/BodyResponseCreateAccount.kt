package at.intros.api.models.newlogin

/**
 * The server's receipt for a created account; nothing in it is read.
 */
class BodyResponseCreateAccount
