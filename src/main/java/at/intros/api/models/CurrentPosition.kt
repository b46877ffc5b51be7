package at.intros.api.models

import java.io.Serializable

/**
 * A user's current position; nothing in it is read yet.
 */
class CurrentPosition : Serializable
