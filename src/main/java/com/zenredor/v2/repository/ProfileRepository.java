/*
 * Wraps a remote user data source for profile screens. Each asynchronous method issues one
 * data-source call, and on success it either maps the api model into the app model with an
 * injected parser or reports true; on failure it forwards the data source's BaseError unchanged.
 * The connection and swipe-removal calls take the acting user's id from App.getCurrentUserId().
 * Two synchronous helpers derive a hybrid-event label from the container format and the user's
 * groups, and convert the new user model back to the old api model.
 */
package com.zenredor.v2.repository;

import android.util.Pair;

import at.intros.api.models.Connection;
import at.intros.api.models.ThingContactInfo;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.v2.datasource.IUserRemoteDataSource;
import com.zenredor.v2.datasource.errors.ErrorData;
import com.zenredor.v2.datasource.errors.ErrorType;
import com.zenredor.v2.enums.AnswerAction;
import com.zenredor.v2.enums.EventAccess;
import com.zenredor.v2.model.ConnectionNew;
import com.zenredor.v2.model.ContactInfo;
import com.zenredor.v2.model.ThingGroupNew;
import com.zenredor.v2.model.UserNew;
import com.zenredor.v2.repository.interfaces.IProfileRepository;
import com.zenredor.v2.repository.parsers.UserHelper;
import com.zenredor.v2.repository.parsers.interfaces.IConnectionParser;
import com.zenredor.v2.repository.parsers.interfaces.IContactInfoParser;
import com.zenredor.v2.repository.parsers.interfaces.IUserParser;

import java.util.concurrent.Executor;

public class ProfileRepository implements IProfileRepository {
    private final IUserRemoteDataSource userRemoteDataSource;
    private final IUserParser<User> userParser;
    private final IConnectionParser<Connection> connectionParser;
    private final IContactInfoParser<ThingContactInfo> contactInfoParser;
    private final Executor executor;

    public ProfileRepository(IUserRemoteDataSource userRemoteDataSource,
                             IUserParser<User> userParser,
                             Executor executor,
                             IConnectionParser<Connection> connectionParser,
                             IContactInfoParser<ThingContactInfo> contactInfoParser){

        this.userRemoteDataSource = userRemoteDataSource;
        this.userParser = userParser;
        this.connectionParser = connectionParser;
        this.contactInfoParser = contactInfoParser;
        this.executor = executor;
    }

    /**
     * Loads the user from the api by thing id and user id.
     * Reports a processing error if the api model can't be parsed.
     */
    @Override
    public void getUser(long containerId, long userId, final RepositoryCallback<UserNew> callback) {
        userRemoteDataSource.getUser(containerId, userId, result -> {
            if(result.succeeded()){
                User apiModel = ((Result.Success<User>) result).data;
                // Parsers such as UserModelParser catch their own exceptions and return null, so
                // the null check below is where a malformed api user turns into a
                // PROCESSING_ERROR.
                UserNew tempUser = userParser.parseApiModel(apiModel);

                if(tempUser == null){
                    ErrorData errorData = new ErrorData(ErrorType.PROCESSING_ERROR);
                    // The message comes from the app-wide translation set, so the callback gets
                    // user-facing text rather than the parser's exception message.
                    errorData.setMessage(App.data.getTranslation().errorDefault);
                    callback.onComplete(Result.error(errorData));
                }
                else callback.onComplete(Result.success(tempUser));
            }
            else callback.onComplete(Result.error(((Result.Error<User>) result).error));
        });
    }

    @Override
    public void getUserContactInfo(long containerId, long userId, final RepositoryCallback<ContactInfo> callback) {
        userRemoteDataSource.getUserContactInfo(containerId, userId, result -> {
            if(result.succeeded()){
                ThingContactInfo apiResult = ((Result.Success<ThingContactInfo>) result).data;
                // Unlike getUser, no null check is done here; if the parser returned null, the
                // Success would report succeeded() as false.
                callback.onComplete(Result.success(contactInfoParser.parseApiModel(apiResult)));
            }
            else callback.onComplete(Result.error(((Result.Error<ThingContactInfo>) result).error));
        });
    }

    @Override
    public void getConnectionToUser(long containerId, long userId, final RepositoryCallback<ConnectionNew> callback) {
        // The connection is always looked up from the current user to the given user; the
        // containerId is passed through unchanged.
        long myUserId = App.getCurrentUserId();
        userRemoteDataSource.getConnectionToUser(containerId, myUserId, userId, result -> {
            if(result.succeeded()){
                Connection apiModel = ((Result.Success<Connection>) result).data;
                // The parser reduces the api Connection to its status; see ConnectionModelParser.
                callback.onComplete(Result.success(connectionParser.parseApiModel(apiModel)));
            }
            else callback.onComplete(Result.error(((Result.Error<Connection>) result).error));
        });
    }

    @Override
    public void deleteConnectionToUser(long userId, final RepositoryCallback<Boolean> callback) {
        // Unlike the lookup, the delete call takes no containerId, only the current user's id and
        // the target id.
        long myUserId = App.getCurrentUserId();
        userRemoteDataSource.deleteConnectionToUser(myUserId, userId, result -> {
            // The data source's payload is not used; any success is reported as true.
            if(result.succeeded()) callback.onComplete(Result.success(true));
            else callback.onComplete(Result.error(((Result.Error<?>) result).error));
        });
    }

    @Override
    public Pair<Boolean, String> getUserHybridStatus(UserNew user) {
        // All four conditions must hold: a non-null user, isUser() true, a loaded container, and a
        // container format equal to "hybrid" in any letter case; otherwise the result is (false,
        // ""). For example, format "HYBRID" and a user with no groups gives (true,
        // meetingsAvailableVirtual).
        if(user != null && user.isUser() && App.data.getContainer() != null && App.data.getContainer().getFormat().equalsIgnoreCase("hybrid")) {
            String text = App.data.getTranslation().meetingsAvailableVirtual;
            if (user.getGroups() != null && !user.getGroups().isEmpty()) {
                // getMainGroup needs a non-empty group list, which the check on the line above
                // guarantees.
                text = getMainGroup(user).getEventAccess().getUserAccessTranslation();
            }
            return new Pair<>(true, text);
        }
        return new Pair<>(false, "");
    }

    /**
     * Picks the group whose access decides the label. The first HYBRID group wins outright, and
     * failing that the last VIRTUAL group seen is used, otherwise the first group. For example,
     * [VIRTUAL a, VIRTUAL b] gives b, and [VIRTUAL a, HYBRID c] gives c.
     */
    private ThingGroupNew getMainGroup(UserNew user){
        ThingGroupNew virtualGroup = null;

        for(ThingGroupNew g: user.getGroups()){
            // if user is hybrid -> we return this one
            if(g.getEventAccess().equals(EventAccess.HYBRID)) return g;
            if(g.getEventAccess().equals(EventAccess.VIRTUAL)) virtualGroup = g;
        }

        // if we found one virtual -> we return this one
        if(virtualGroup != null) return virtualGroup;

        // else we return the first one
        return user.getGroups().get(0);
    }

    @Override
    public User getOldUserModelForTransition(UserNew user) {
        // A null user maps to null without touching UserHelper.
        if(user == null) return null;

        else return UserHelper.INSTANCE.newToOld(user);
    }

    @Override
    public void removeInterestSkipSwipe(long containerId, long userId, AnswerAction action, RepositoryCallback<Boolean> callback) {
        // A raw callback lets one handler serve both data-source calls below; any success is
        // reported to the caller as true.
        RepositoryCallback repoCallback = result -> {
            if(result.succeeded()) callback.onComplete(Result.success(true));
            else callback.onComplete(Result.error(((Result.Error) result).error));
        };

        long myUserId = App.getCurrentUserId();

        // Only INTERESTED and SKIP start a request. For any other action no call is made, so the
        // callback is not invoked.
        switch (action){
            case INTERESTED:
                userRemoteDataSource.removeInterestSwipe(containerId, myUserId, userId, repoCallback);
                break;
            case SKIP:
                userRemoteDataSource.removeSkipSwipe(containerId, myUserId, userId, repoCallback);
                break;
        }
    }

    @Override
    public void answerSkipInterested(long containerId, long userId, AnswerAction action, final RepositoryCallback<Boolean> callback){
        // The action is sent as its getValue() form, and no current-user id is passed here, unlike
        // the removal call.
        userRemoteDataSource.answerSkipInterested(containerId, userId, action.getValue(), result -> {
            if(result.succeeded()) callback.onComplete(Result.success(true));
            else callback.onComplete(Result.error(((Result.Error<?>) result).error));
        });
    }
}
