/*
 * Keeps chat messages in insertion order and looks them up, removes them or finalizes them by id,
 * each time using the first message whose id matches.
 */
package com.zenredor.util.model;

import java.util.ArrayList;
import java.util.Collection;

public class ChatMessageList extends ArrayList<ChatMessage> {

    public ChatMessageList() {}

    public ChatMessageList(ChatMessageList mChatMessageList) {
        setList(mChatMessageList);
    }

    public ChatMessage getById(long id) {
        for (ChatMessage cM : this) {
            if (cM.getId() == id) {
                return cM;
            }
        }
        return null;
    }

    public void setList(Collection<? extends ChatMessage> list) {
        // A null list is ignored and the current contents are kept; otherwise the contents are
        // replaced.
        if (list != null) {
            super.clear();
            super.addAll(list);
        }
    }

    public boolean removeById(long id) {
        for (ChatMessage cM : this) {
            if (cM.getId() == id) {
                this.remove(cM);
                return true;
            }
        }
        return false;
    }

    public void addChatMessage(ChatMessage newItem) {
        super.add(newItem);
    }

    /**
     * Finds the message by tempId, clears its adding flag and gives it newId, so later lookups
     * must use newId; nothing happens if tempId is absent.
     */
    public void setLoadingForAddingFalse(long tempId, long newId) {
        ChatMessage existingItem = getById(tempId);
        if (existingItem != null) {
            existingItem.setLoadingLoadingForAdding(false);
            existingItem.setId(newId);
        }
    }
}
