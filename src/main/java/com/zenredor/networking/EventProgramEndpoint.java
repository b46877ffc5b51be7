/*
 * Wraps event-program and session-schedule calls to RetrofitApiWrapper and reports outcomes by
 * posting events on the default EventBus rather than returning values. loadEventProgram fetches
 * the program for the user's current container. processEventProgram then clears the cached program
 * in App.data and regroups the items by calendar day. The static methods add a session to, or
 * remove it from, the logged-in user's schedule, stop its recommendation, or load its sponsor.
 * Their failures post ApiCallFailedEvent with a per-call tag so subscribers can tell them apart.
 */
package com.zenredor.networking;

import android.text.TextUtils;

import at.intros.api.RestCallback;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.EventProgramItem;
import at.intros.api.models.GenericModel;
import at.intros.api.models.MessageReturn;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.EventProgramAvailableEvent;
import com.zenredor.eventbus.EventProgramLoadedEvent;
import com.zenredor.eventbus.NoEventProgramEvent;
import com.zenredor.eventbus.SessionAddedEvent;
import com.zenredor.eventbus.SessionLimitReachedEvent;
import com.zenredor.eventbus.SessionRemovedEvent;
import com.zenredor.eventbus.SessionSkippedEvent;
import com.zenredor.eventbus.session.SessionSponsorLoadedEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class EventProgramEndpoint {

    public static final String TAG_ADD_SESSION_REQUEST = "TAG_ADD_SESSION_REQUEST";
    public static final String TAG_REMOVE_SESSION_REQUEST = "TAG_REMOVE_SESSION_REQUEST";
    public static final String TAG_SKIP_RECOMMENDED_SESSION = "TAG_SKIP_RECOMMENDED_SESSION";
    public static final String TAG_GET_SESSION_SPONSOR = "TAG_GET_SESSION_SPONSOR";
    /**
     * Created on the first getInstance call; only loadEventProgram needs the instance, while the
     * other endpoints are static.
     */
    private static EventProgramEndpoint instance;

    private EventProgramEndpoint() {
        //prevents instantiation
    }

    public static EventProgramEndpoint getInstance() {
        if (instance == null) {
            instance = new EventProgramEndpoint();
        }
        return instance;
    }

    /**
     * Prevents further automatic recommendations for current session of the currently logged user
     *
     * @param sessionId the session Uuid
     */
    public static void skipRecommendedSession(String sessionId) {
        RetrofitApiWrapper.getInstance().skipRecommendedSession(sessionId, new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn mr) {
                EventBus.getDefault().post(new SessionSkippedEvent());
            }

            @Override
            public void onError(int code, String msg) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SKIP_RECOMMENDED_SESSION));
            }

            @Override
            public void onNetworkError(Throwable e) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SKIP_RECOMMENDED_SESSION));
            }
        });
    }

    /**
     * Loads the event program.
     */
    public void loadEventProgram() {
        // Without a user there is no container id to ask for, so the load is reported as failed at
        // once and no request is made.
        if (App.data.getUser() == null) {
            EventBus.getDefault().post(new EventProgramLoadedEvent(false));
            return;
        }

        RetrofitApiWrapper.getInstance().getEventProgram(App.data.getUser().getCurrentContainerId(), new RestCallback<List<EventProgramItem>>() {
            @Override
            public void onSuccess(List<EventProgramItem> ret) {
                // The availability event is posted before processEventProgram rebuilds the cache,
                // while EventProgramLoadedEvent(true) is posted after it, so only the latter
                // follows the regrouped data. An empty list still clears the cache.
                if (ret.isEmpty()) {
                    EventBus.getDefault().post(new NoEventProgramEvent());
                } else {
                    EventBus.getDefault().post(new EventProgramAvailableEvent());
                }
                processEventProgram(ret);
                EventBus.getDefault().post(new EventProgramLoadedEvent(true));
            }

            @Override
            public void onError(int code, String msg) {
                EventBus.getDefault().post(new EventProgramLoadedEvent(false));
            }

            @Override
            public void onNetworkError(Throwable e) {
                EventBus.getDefault().post(new EventProgramLoadedEvent(false));

                // A NoInternetException is itself posted as a bus event for subscribers of that
                // type; other failures are only printed. In both cases the failed-load event has
                // already gone out.
                if (e instanceof NoInternetException) {
                    EventBus.getDefault().post(new NoInternetException());
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds the day-grouped cache: each item is filed under a key Date for the day on which it
     * starts in its own time zone. Example: an item starting at 23:30 UTC whose zone is one hour
     * ahead reads as 00:30 of the next day, so it lands under the next day's key. A null list
     * leaves the cache empty.
     */
    private void processEventProgram(List<EventProgramItem> items) {
        //clear data
        App.data.clearCachedEventProgram();

        if (items == null) {
            return;
        }

        for (EventProgramItem item : items) {
            try {
                //create dateTime for splitting point
                Date timestamp = new Date(item.getDateStart() * 1000L);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(timestamp);
                try {
                    // Without a zone the calendar keeps the device default. An unrecognized zone
                    // ID makes TimeZone.getTimeZone return GMT rather than throw.
                    if (!(TextUtils.isEmpty(item.getTimezone()))) {
                        calendar.setTimeZone(TimeZone.getTimeZone(item.getTimezone()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                //create key
                Date date = new GregorianCalendar(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).getTime();

                // The key built above is midnight in the device zone for the day read in the
                // item's zone, so all items of one day map to equal keys. The new list is stored
                // before the item is added, which relies on the cache keeping this same list
                // instance.
                List<EventProgramItem> epItems = App.data.getEventProgram(date);
                if (epItems == null) {
                    epItems = new ArrayList<>();
                    App.data.addEventProgramItems(date, epItems);
                }
                epItems.add(item);

            } catch (Exception ex) {
                // A failing item is printed and skipped so the rest of the program is still
                // grouped.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds the specific event to the schedule of the currently logged in user.
     *
     * @param sessionId            UUID of the Event we want to put to the schedule.
     */
    public static void addToSchedule(final String sessionId, final boolean isFromEventProgram) {
        // Returns without posting any event, so callers get no signal when no user is logged in.
        if (App.data.getUser() == null) { //at this point we need a logged in user
            return;
        }
        RetrofitApiWrapper.getInstance().putJoinSession(sessionId, String.valueOf(App.getCurrentUserId()), isFromEventProgram, new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn ret) {
                // A successful join is announced only when it came from the event program; other
                // callers get no success event.
                if (isFromEventProgram) {
                    EventBus.getDefault().post(new SessionAddedEvent(sessionId));
                }
            }

            @Override
            public void onError(int i, String s) {
                if (i == 409) { //409: session limit reached
                    EventBus.getDefault().post(new SessionLimitReachedEvent());
                } else {
                    // Any status other than 409, like any network failure, posts the generic
                    // add-session failure.
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_ADD_SESSION_REQUEST));
                }

            }

            @Override
            public void onNetworkError(Throwable throwable) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_ADD_SESSION_REQUEST));
            }

        });
    }

    /**
     * Removes the specific event from the schedule of the currently logged in user.
     *
     * @param sessionId UUID of the Event we want to remove from the schedule.
     */
    public static void removeFromSchedule(final String sessionId) {
        // As in addToSchedule, no user means no request and no event.
        if (App.data.getUser() == null) { //at this point we need a logged in user
            return;
        }
        RetrofitApiWrapper.getInstance().deleteRemoveSession(sessionId, String.valueOf(App.getCurrentUserId()), new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn ret) {
                EventBus.getDefault().post(new SessionRemovedEvent(sessionId));
            }

            @Override
            public void onError(int i, String s) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SESSION_REQUEST));
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SESSION_REQUEST));
            }
        });
    }

    /**
     * Loads the sponsor for the specified Session
     *
     * @param sessionId Identifier for the session
     */
    public static void getSessionSponsor(final String sessionId) {
        RetrofitApiWrapper.getInstance().getSessionSponsor(sessionId, new RestCallback<List<GenericModel>>() {
            @Override
            public void onSuccess(List<GenericModel> ret) {
                // Only the first model of the response is used as the sponsor. An empty list
                // counts as a failure and posts the same tag as server and network errors.
                if (!ret.isEmpty()) {
                    EventBus.getDefault().post(new SessionSponsorLoadedEvent(ret.get(0)));
                } else {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_SESSION_SPONSOR));
                }
            }

            @Override
            public void onError(int i, String s) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_SESSION_SPONSOR));
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_SESSION_SPONSOR));
            }
        });

    }


}
