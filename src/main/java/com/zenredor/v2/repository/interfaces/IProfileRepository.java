/*
 * Contract for profile operations. Loading a user, contact info and connection, deleting a
 * connection, and answering or undoing interested and skip answers all report through a
 * RepositoryCallback. Two synchronous helpers give a user's hybrid-event status and convert the
 * new user model back to the old api model.
 */
package com.zenredor.v2.repository.interfaces;

import android.util.Pair;

import at.intros.api.models.User;

import com.zenredor.v2.enums.AnswerAction;
import com.zenredor.v2.model.ConnectionNew;
import com.zenredor.v2.model.ContactInfo;
import com.zenredor.v2.model.UserNew;
import com.zenredor.v2.repository.RepositoryCallback;

public interface IProfileRepository {
    void getUser(long containerId, long userId, final RepositoryCallback<UserNew> callback);

    void getUserContactInfo(long containerId, long userId, final RepositoryCallback<ContactInfo> callback);

    void getConnectionToUser(long containerId, long userId, final RepositoryCallback<ConnectionNew> callback);

    void deleteConnectionToUser(long userId, final RepositoryCallback<Boolean> callback);

    /**
     * The pair holds whether the hybrid label applies and the label text, which is empty when it
     * does not apply.
     */
    Pair<Boolean, String> getUserHybridStatus(UserNew user);

    User getOldUserModelForTransition(UserNew user);

    void removeInterestSkipSwipe(long containerId, long userId, AnswerAction action, final RepositoryCallback<Boolean> callback);

    void answerSkipInterested(long containerId, long userId, AnswerAction action, final RepositoryCallback<Boolean> callback);
}
