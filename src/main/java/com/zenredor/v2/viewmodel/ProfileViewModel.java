/*
 * Holds the profile screen's state for one user inside one container. Construction fires four
 * independent repository requests for the user, contact info, connection and meetings, and each
 * asynchronous callback posts its result into its own LiveData for the screen to observe.
 * hybridStatus is derived from the loaded user, and isHandshake combines the outcome of an answer
 * with whether the user answered yes. Answering, removing a swipe or deleting the connection
 * reloads the affected data on success and always posts the outcome to a dedicated LiveData.
 */
package com.zenredor.v2.viewmodel;

import android.app.Application;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import at.intros.api.models.Meeting;
import at.intros.api.models.User;

import com.zenredor.v2.IDataChangeListener;
import com.zenredor.v2.enums.AnswerAction;
import com.zenredor.v2.enums.DataChange;
import com.zenredor.v2.model.ConnectionNew;
import com.zenredor.v2.model.ContactInfo;
import com.zenredor.v2.model.UserNew;
import com.zenredor.v2.repository.Result;
import com.zenredor.v2.repository.interfaces.IMeetingRepository;
import com.zenredor.v2.repository.interfaces.IProfileRepository;

import java.util.List;

public class ProfileViewModel extends AndroidViewModel {

    public static final String TAG = "Profile";

    /**
     * Assigned in the constructor after the field initializers run; the hybridStatus lambda reads
     * it only once selectedUser emits to an observer.
     */
    private IProfileRepository repository;
    private final IMeetingRepository meetingRepository;

    /**
     * Results arrive in repository callbacks and are written with postValue, which hands the value
     * to the main thread and may be called from any thread.
     */
    private final MutableLiveData<Result<UserNew>> selectedUser = new MutableLiveData<>();
    private final MutableLiveData<Result<ContactInfo>> userContactInfo = new MutableLiveData<>();
    private final MutableLiveData<Result<ConnectionNew>> connectionWithUser = new MutableLiveData<>();
    private final MutableLiveData<List<Meeting>> meetingListForUser = new MutableLiveData<>();
    /**
     * Posted only after a successful answer: true for INTERESTED, false for any other action.
     */
    private final MutableLiveData<Boolean> isUserMatch = new MutableLiveData<>();
    private final MutableLiveData<Result<Boolean>> answerSkipInterestedResult = new MutableLiveData<>();
    private final MutableLiveData<Result<Boolean>> connectionDeleted = new MutableLiveData<>();
    private final MutableLiveData<Result<Boolean>> isSkipInterestedRemoved = new MutableLiveData<>();

    /**
     * Recomputed for every new selectedUser value; a null or failed result passes a null user to
     * the repository.
     */
    public final LiveData<Pair<Boolean, String>> hybridStatus = Transformations.switchMap(selectedUser,
            result -> new MutableLiveData<>(repository.getUserHybridStatus(getUserFromResult(result))));

    public final LiveData<Boolean> isHandshake = Transformations.switchMap(isUserMatch,
            match -> {
                // Reads whichever user is current when the match value arrives; later user changes
                // do not re-emit, and a reload started by the same answer may not have posted yet.
                final UserNew selectedUser = getUserFromResult(this.selectedUser.getValue());
                final boolean didAnswerYes = ((selectedUser != null) && selectedUser.isDidAnswerYes());
                // Example: an INTERESTED answer sets match to true, so the result is true only if
                // that user also answered yes.
                return new MutableLiveData<>(didAnswerYes && match);
            });

    public ProfileViewModel(Application application,
                            @NonNull IProfileRepository repository,
                            @NonNull IMeetingRepository meetingRepository,
                            long userId, long containerId) {
        super(application);
        this.repository = repository;
        this.meetingRepository = meetingRepository;
        // Loading runs once per ViewModel instance, so the data survives configuration changes
        // without being requested again.
        loadEverything(containerId, userId);
    }

    private void loadEverything(long containerId, long userId) {
        Log.d(TAG, "Started loading user, user contact info, connection and meetings.");
        loadUser(containerId, userId);
        loadUserContactInfo(containerId, userId);
        loadConnectionToUser(containerId, userId);
        loadMeetingsWithUser(userId);
    }

    @NonNull
    public LiveData<Result<UserNew>> getSelectedUser() {
        return selectedUser;
    }

    public void loadUser(long containerId, long userId) {
        Log.d(TAG, "Start loading user.");
        repository.getUser(containerId, userId, result -> {
            Log.i(TAG, "Finished loading user.");
            selectedUser.postValue(result);
        });
    }

    public void setUser(UserNew user){
        // setValue is synchronous and must be called on the main thread, unlike the postValue used
        // by the loaders.
        selectedUser.setValue(Result.success(user));
    }

    public UserNew getUserFromResult(Result<UserNew> result) {
        // The cast relies on succeeded() being true only for Result.Success; null and failed
        // results give null.
        if (result != null && result.succeeded()){
            return ((Result.Success<UserNew>) result).data;
        }
        return null;
    }

    public LiveData<Pair<Boolean, String>> getHybridStatus() {
        return hybridStatus;
    }

    public LiveData<Result<ContactInfo>> getUserContactInfo() {
        return userContactInfo;
    }

    public void loadUserContactInfo(long containerId, long userId) {
        // Failures are posted unchanged, so observers must check the Result.
        repository.getUserContactInfo(containerId, userId, userContactInfo::postValue);
    }

    public LiveData<Result<ConnectionNew>> getConnectionWithUser() {
        return connectionWithUser;
    }

    public void loadConnectionToUser(long containerId, long userId) {
        repository.getConnectionToUser(containerId, userId, connectionWithUser::postValue);
    }

    public void removeConnectionToUser(long containerId, long userId){
        // The delete call takes only userId; containerId is used solely to reload the connection
        // after a success, which happens before the result is posted.
        repository.deleteConnectionToUser(userId, result -> {
            if (result.succeeded()){
                loadConnectionToUser(containerId, userId);
            }
            connectionDeleted.postValue(result);
        });
    }

    public void loadMeetingsWithUser(long userId) {
        Log.d(TAG, "Start loading user meetings.");
        meetingRepository.getMeetingsForUser(userId, result -> {
            if (result.succeeded()){
                Log.d(TAG, "Finished loading user meetings.");
                meetingListForUser.postValue(((Result.Success<List<Meeting>>) result).data);
            } else {
                Log.e(TAG, "Error loading user meetings.");
            }
        });
    }

    public LiveData<List<Meeting>> getMeetingListForUser() {
        return meetingListForUser;
    }

    public User getOldUserModel(){
        // Null when the user is not loaded or failed to load; the null is passed through to the
        // repository.
        final UserNew selectedUser = getUserFromResult(this.selectedUser.getValue());
        return repository.getOldUserModelForTransition(selectedUser);
    }

    public LiveData<Boolean> getIsHandshake() {
        return isHandshake;
    }

    public MutableLiveData<Result<Boolean>> getConnectionDeleted() {
        return connectionDeleted;
    }

    public MutableLiveData<Result<Boolean>> getIsSkipInterestedRemoved() {
        return isSkipInterestedRemoved;
    }

    public void removeSkipInterestSwipe(long containerId, long userId, AnswerAction action){
        repository.removeInterestSkipSwipe(containerId, userId, action, result -> {
            if (result.succeeded()){
                Log.d(TAG, String.format("Answer %s removed.", action));
                // Only the connection is reloaded here, whereas a new answer reloads everything.
                loadConnectionToUser(containerId, userId);
            }
            isSkipInterestedRemoved.postValue(result);
        });
    }

    public void answerSkipInterested(long containerId, long userId, AnswerAction action) {
        repository.answerSkipInterested(containerId, userId, action, result -> {
            if (result.succeeded()){
                Log.d(TAG, String.format("Answered %s successfully.", action));
                final boolean userMatch = action.equals(AnswerAction.INTERESTED);
                // Reloads all four data sets before signalling the match; the result is posted
                // even on failure so the screen can react either way.
                loadEverything(containerId, userId);
                isUserMatch.postValue(userMatch);
            }
            answerSkipInterestedResult.postValue(result);
        });
    }

    public LiveData<Result<Boolean>> getAnswerSkipInterestedResult() {
        return answerSkipInterestedResult;
    }

    public IDataChangeListener getDataChangeListener(long userId){
        // Only meeting changes trigger a reload; any other change is ignored.
        return change -> {
            if (change.equals(DataChange.MEETING)){
                loadMeetingsWithUser(userId);
            }
        };
    }

    /**
     * Passes the screen's arguments into the constructor, which the default no-argument instance
     * factory cannot supply.
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        private final IProfileRepository profileRepository;
        private final IMeetingRepository meetingRepository;
        private final Application application;
        private final long userId;
        private final long containerId;

        public Factory(Application application,
                       @NonNull IProfileRepository profileRepository,
                       @NonNull IMeetingRepository meetingRepository,
                       long userId,
                       long containerId) {
            this.profileRepository = profileRepository;
            this.meetingRepository = meetingRepository;
            this.application = application;
            this.userId = userId;
            this.containerId = containerId;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new ProfileViewModel(application, profileRepository, meetingRepository, userId, containerId);
        }
    }
}
