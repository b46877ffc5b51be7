package at.intros.api.models

import java.io.Serializable

/**
 * One place where a user is promoted; nothing in it is read yet.
 */
class PromotionLocation : Serializable
