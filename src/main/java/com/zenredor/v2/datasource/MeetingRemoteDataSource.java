/*
 * Meeting data source that forwards each request to RestApi and adapts the callback through the
 * base class.
 */
package com.zenredor.v2.datasource;

import at.intros.api.RestApi;
import at.intros.api.models.Meeting;

import com.zenredor.v2.datasource.errors.IErrorHandler;
import com.zenredor.v2.repository.RepositoryCallback;

import java.util.List;

public class MeetingRemoteDataSource extends BaseRemoteDataSource implements IMeetingRemoteDataSource {

    private final RestApi restApi;

    public MeetingRemoteDataSource(RestApi restApi, IErrorHandler errorHandler) {
        super(errorHandler);
        this.restApi = restApi;
    }

    @Override
    public void getMeetingsForUser(long eventId, RepositoryCallback<List<Meeting>> callback) {
        restApi.getMeetingWithUser(eventId, getcallback(callback));
    }
}
