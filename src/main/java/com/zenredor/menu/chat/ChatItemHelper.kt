/*
 * Marks one chat as read by building a list where the item at the index has zero new messages and
 * read flag 1.
 */
package com.zenredor.menu.chat

import at.intros.api.models.ChatItem
import com.zenredor.v2.repository.parsers.updated

object ChatItemHelper {
    fun setRead(chatItems: List<ChatItem>, index: Int): List<ChatItem> {
        val item = chatItems[index].copy(newMessagesCount = 0, lastMessageIsRead = 1)
        return chatItems.updated(index, item)

    }

}
