/*
 * Holds chats in an ArrayList and matches them by id rather than by equals. updateList merges a
 * fresh collection into the list: chats whose id is missing from it are removed, chats with a
 * matching id are updated in place through Chat.update, new ids are appended, and the list is then
 * sorted by Chat's natural ordering. addItem and addItems skip chats whose id is already present.
 */
package com.zenredor.util.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A sorted list of chats. => {@link #updateList(Collection)} method makes the list sorted by the newest message in the chat.
 */
public class ChatList extends ArrayList<Chat> {

    public ChatList() {}

    public ChatList(ChatList mChatList) {
        this.clear();
        this.addAll(mChatList);
    }

    public Chat getById(long id) {
        for (Chat cL : this) {
            if (cL.getId() == id) {
                return cL;
            }
        }
        return null;
    }

    public void updateList(Collection<? extends Chat> newChatList) {
        // Iterating over a copy lets removeById change this list without disturbing the loop.
        ChatList oldList = new ChatList();
        oldList.addAll(this);

        // delete the non-existing chats in the new list
        Iterator<Chat> iterator = oldList.iterator();
        while (iterator.hasNext()) {
            Chat c = iterator.next();
            boolean containsInNewList = false;
            for (Chat cL : newChatList) {
                if (c.getId() == cL.getId()) {
                    containsInNewList = true;
                }
            }
            if (!containsInNewList) {
                removeById(c.getId());
            }
        }

        // update the new chats and add if they don't exist.
        for(Chat c : newChatList) {
            boolean contains = false;
            long id = c.getId();
            // No break, so every chat with the matching id is updated. Duplicate ids in the input
            // collapse: with two new chats of id 7 and no old one, the first is appended and the
            // second then finds it and updates it.
            for (Chat oldChat : this){
                if (oldChat.getId() == id) {
                    oldChat.update(c);
                    contains = true;
                }
            }
            if (!contains) {
                this.add(c);
            }
        }

        sortByNewestMessage();
    }

    /**
     * Removes only the first chat with the id; returning right after remove means the for-each
     * never continues over the changed list.
     */
    public boolean removeById(long id) {
        for (Chat cL : this) {
            if (cL.getId() == id) {
                this.remove(cL);
                return true;
            }
        }
        return false;
    }

    public void sortByNewestMessage() {
        if (size() <= 1) {
            return;
        }
        Collections.sort(this);
    }

    public void addItems(Collection<Chat> chatList) {
        if (chatList != null) {
            for (Chat c : chatList) {
                addItem(c);
            }
        }
    }

    public void addItem(Chat c) {
        if (!hasItem(c)) {
            this.add(c);
        }
    }

    public boolean hasItem(Chat chat) {
        for (Chat c : this) {
            if (c.getId() == chat.getId()) {
                return true;
            }
        }
        return false;
    }
}
