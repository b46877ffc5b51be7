package com.zenredor.v2.datasource;

import at.intros.api.models.Answer;
import at.intros.api.models.Connection;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.ThingContactInfo;
import at.intros.api.models.User;

import com.zenredor.v2.repository.RepositoryCallback;

/**
 * Parameter names here differ from the implementation, which treats the first long as the event
 * id.
 */
public interface IUserRemoteDataSource {

    void getUser(long userId, long itemId, RepositoryCallback<User> callback);

    void getUserContactInfo(long userId, long itemId, RepositoryCallback<ThingContactInfo> callback);

    /**
     * Takes three ids; the implementation passes them in the same order to the REST call.
     */
    void getConnectionToUser(long userId, long userId2, long userId3, RepositoryCallback<Connection> callback);

    void deleteConnectionToUser(long userId, long userId2, RepositoryCallback<MessageReturn> callback);

    void removeInterestSwipe(long userId, long itemId, long itemId2, RepositoryCallback<MessageReturn> callback);

    void removeSkipSwipe(long userId, long itemId, long itemId2, RepositoryCallback<MessageReturn> callback);

    /**
     * The goal string and the user id are passed to the REST call in swapped order by the
     * implementation.
     */
    void answerSkipInterested(long userId, long itemId, String goal, RepositoryCallback<Answer> callback);
}
