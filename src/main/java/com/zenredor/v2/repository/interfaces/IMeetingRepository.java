/*
 * Contract for loading a user's meetings asynchronously, with the outcome sent to a
 * RepositoryCallback.
 */
package com.zenredor.v2.repository.interfaces;

import at.intros.api.models.Meeting;

import com.zenredor.v2.repository.RepositoryCallback;

import java.util.List;

public interface IMeetingRepository {
    void getMeetingsForUser(long userId, final RepositoryCallback<List<Meeting>> callback);
}
