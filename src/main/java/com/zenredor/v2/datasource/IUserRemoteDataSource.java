/*
 * Asynchronous contract for user-related remote operations. It covers loading a profile and
 * contact info, reading or deleting a connection between two things, undoing interest or skip
 * swipes, and posting a manual answer. Each result or error arrives through a RepositoryCallback.
 */
package com.zenredor.v2.datasource;

import at.intros.api.models.Answer;
import at.intros.api.models.Connection;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.ThingContactInfo;
import at.intros.api.models.User;

import com.zenredor.v2.repository.RepositoryCallback;

/**
 * The first long is the event id, as in the implementation.
 */
public interface IUserRemoteDataSource {

    void getUser(long eventId, long userId, RepositoryCallback<User> callback);

    void getUserContactInfo(long eventId, long userId, RepositoryCallback<ThingContactInfo> callback);

    void getConnectionToUser(long eventId, long thingId, long toThingId, RepositoryCallback<Connection> callback);

    /**
     * Unlike the other methods, this one takes no event id; its first long is the thing id.
     */
    void deleteConnectionToUser(long thingId, long toThingId, RepositoryCallback<MessageReturn> callback);

    void removeInterestSwipe(long eventId, long myThingId, long otherThingId, RepositoryCallback<MessageReturn> callback);

    void removeSkipSwipe(long eventId, long myThingId, long otherThingId, RepositoryCallback<MessageReturn> callback);

    void answerSkipInterested(long eventId, long userId, String goal, RepositoryCallback<Answer> callback);
}
