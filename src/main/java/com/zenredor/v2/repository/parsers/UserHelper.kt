/*
 * Builds and edits User values, converting UserNew records and replacing one user's display fields
 * within a list without mutating it.
 */
package com.zenredor.v2.repository.parsers

import at.intros.api.models.User
import com.zenredor.v2.model.UserNew

object UserHelper {
    fun replaceExistingUser(users: List<User>, id: Int, pictureUrl: String, headline: String, name: String) : List<User> {
        val userIndex = users.indexOfFirst { it.id == id }
        // No match by id returns the same list unchanged, not a copy.
        if(userIndex == -1) return users

        val existingUser = users[userIndex]
        // Only the first matching id is replaced; later duplicates stay as they were.
        return users.updated(userIndex, existingUser.copy(
                pictureUrl = pictureUrl,
                headline = headline,
                name = name))
    }

    /**
     * canMeet maps true to 1 and false to 0.
     */
    fun newToOld(userNew: UserNew): User = User(
            id = userNew.userId.toInt(),
            name = userNew.name,
            headline = userNew.headline,
            pictureUrl = userNew.pictureUrl,
            canMeet = if (userNew.isCanMeet) 1 else 0)

    fun simpleUser(id: Int, name: String, headline: String, pictureUrl: String): User =
            User(
                    id = id,
                    name = name,
                    headline = headline,
                    pictureUrl = pictureUrl)
}
