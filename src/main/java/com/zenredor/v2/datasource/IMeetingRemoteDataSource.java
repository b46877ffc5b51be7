/*
 * Contract for fetching a list of meetings asynchronously through a repository callback.
 */
package com.zenredor.v2.datasource;

import at.intros.api.models.Meeting;

import com.zenredor.v2.repository.RepositoryCallback;

import java.util.List;

public interface IMeetingRemoteDataSource {

    void getMeetingsForUser(long userId, RepositoryCallback<List<Meeting>> callback);
}
