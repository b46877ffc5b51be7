/*
 * User data source that implements each operation as a single RestApi call. It wraps the caller's
 * RepositoryCallback with getcallback, so errors pass through the shared error handler. Besides
 * the API client it keeps no state, and nothing here retries or caches a request.
 */
package com.zenredor.v2.datasource;

import at.intros.api.RestApi;
import at.intros.api.models.Answer;
import at.intros.api.models.Connection;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.ThingContactInfo;
import at.intros.api.models.User;

import com.zenredor.v2.datasource.errors.IErrorHandler;
import com.zenredor.v2.repository.RepositoryCallback;

public class UserRemoteDataSource extends BaseRemoteDataSource implements IUserRemoteDataSource {

    private final RestApi restApi;

    public UserRemoteDataSource(RestApi restApi, IErrorHandler errorHandler) {
        super(errorHandler);
        this.restApi = restApi;
    }

    @Override
    public void getUser(long eventId, long userId, RepositoryCallback<User> callback) {
        restApi.getUser(eventId, userId, getcallback(callback));
    }

    @Override
    public void getUserContactInfo(long eventId, long userId, RepositoryCallback<ThingContactInfo> callback) {
        restApi.getContactInfo(eventId, userId, getcallback(callback));
    }

    @Override
    public void getConnectionToUser(long eventId, long thingId, long toThingId, RepositoryCallback<Connection> callback) {
        restApi.getConnectionToUser(eventId, thingId, toThingId, getcallback(callback));
    }

    @Override
    public void deleteConnectionToUser(long thingId, long toThingId, RepositoryCallback<MessageReturn> callback) {
        // Only the two thing ids go to deleteConnection; no event id is involved.
        restApi.deleteConnection(thingId, toThingId, getcallback(callback));
    }

    @Override
    public void removeInterestSwipe(long eventId, long myThingId, long otherThingId, RepositoryCallback<MessageReturn> callback) {
        // Interest swipes and skip swipes are undone by two separate endpoints, removeSwipe and
        // removeSkippedSwipe, which take their arguments in the same order.
        restApi.removeSwipe(eventId, myThingId, otherThingId, getcallback(callback));
    }


    @Override
    public void removeSkipSwipe(long eventId, long myThingId, long otherThingId, RepositoryCallback<MessageReturn> callback) {
        restApi.removeSkippedSwipe(eventId, myThingId, otherThingId, getcallback(callback));
    }

    @Override
    public void answerSkipInterested(long eventId, long userId, String goal, RepositoryCallback<Answer> callback) {
        // postAnswerManual takes goal before userId, the reverse of this method's signature, so
        // keep that order when changing either side.
        restApi.postAnswerManual(eventId, goal, userId, getcallback(callback));
    }
}
