/*
 * Loads the app's startup data in a fixed chain: permissions, then the logged-in user, then the
 * current container and the home feed of every container, storing each result in App.data.
 * loadMainData starts the chain. Each step is issued from the previous step's callback, so later
 * calls can read what earlier ones stored, such as the user's current container id. Feed loads
 * sort items by row order and post ContainerChangedEvent when the loaded container is the current
 * one. getHostedBuyerData is a separate entry point that stores hosted buyer state and then
 * reloads the current container's feed.
 */
package com.zenredor.networking;

import android.text.TextUtils;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;
import at.intros.api.models.HostedBuyerInfo;
import at.intros.api.models.UserLogged;
import at.intros.api.models.userfeed.ApplicationPermissions;
import at.intros.api.models.userfeed.ContainerPermission;
import at.intros.api.models.userfeed.Permissions;
import at.intros.api.models.userfeed.UserfeedItem;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.ObsoleteTokenEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainEndpoints {

    public static final String TAG_GET_HOME_FEED = "TAG_GET_HOME_FEED";
    public static final String TAG_HOSTED_BUYER_CALL = "TAG_HOSTED_BUYER_CALL";

    public static void loadMainData() {
        RetrofitApiWrapper.getInstance().getPermissions(new RestCallback<ApplicationPermissions>() {
            @Override
            public void onSuccess(ApplicationPermissions applicationPermissions) {
                // A null response or null data leaves the stored chat permissions unchanged, but
                // the chain still goes on to getUserInfo.
                if(applicationPermissions != null && applicationPermissions.getData() != null) {
                    HashMap<Integer, Boolean> permissions = new HashMap<>();
                    for (ContainerPermission containerPermission : applicationPermissions.getData().getContainerPermissions()) {
                        // For each container the value ends true if any permission has the action
                        // can_chat, and false otherwise. Each non-matching permission writes false
                        // until a match overwrites it and stops the loop. Example: actions [view,
                        // can_chat] write false, then true. A container with an empty permission
                        // list gets no entry at all.
                        for (Permissions permissionsElement : containerPermission.getPermissions()) {
                            if(TextUtils.equals(permissionsElement.getAction(), "can_chat")) {
                                permissions.put(containerPermission.getContainerId(), true);
                                break;
                            }
                            else
                                permissions.put(containerPermission.getContainerId(), false);
                        }
                    }
                    // The new map replaces the stored one as a whole rather than being merged into
                    // it.
                    App.data.setChatPermissions(permissions);
                }

                getUserInfo();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // An API error still moves on to loading the user.
                getUserInfo();
            }

            @Override
            public void onNetworkError(Throwable t) {
                // A network error calls nothing further, so user, container and feed loading never
                // start.
                t.printStackTrace();
            }
        });


    }

    private static void getUserInfo() {
        RetrofitApiWrapper.getInstance().getMe(new RestCallback<UserLogged>() {
            @Override
            public void onSuccess(final UserLogged userInfo) {
                // The previous user's current container id is kept across the user replacement. -1
                // marks that no user was stored, and only a positive id is copied onto the new
                // user. Example: a stored 7 survives setUser, while a stored 0 leaves the server's
                // value.
                int currentContainerId = -1;
                if (App.data.getUser() != null) {
                    currentContainerId = App.data.getUser().getCurrentContainerId();
                }
                // setUser must run before getCurrentContainer, because that method reads the
                // container id from App.data.getUser().
                App.data.setUser(userInfo);
                if (currentContainerId > 0) {
                    App.data.getUser().setCurrentContainerId(currentContainerId);
                }
                // loading other informations
                getCurrentContainer();
                getAllContainers();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Any error except 412 is treated as an invalid token and triggers redirection to
                // login. A 412 is ignored, and nothing further loads.
                if (errorCode != 412) {
                    // post event for redirection to login
                    EventBus.getDefault().post(new ObsoleteTokenEvent());
                }

              }

            @Override
            public void onNetworkError(Throwable t) {

            }
        });
    }


    private static void getAllContainers() {
        RetrofitApiWrapper.getInstance().getContainers(new RestCallback<List<Container>>() {
            @Override
            public void onSuccess(List<Container> containers) {
                // Each container gets its own independent feed request, so feeds can arrive in any
                // order. An empty list issues no requests.
                for (Container container : containers) {
                    getFeedData(container.getId());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }

            @Override
            public void onNetworkError(Throwable t) {

            }
        });
    }


    private static void getCurrentContainer() {
        // Uses the current container id that getUserInfo left on the stored user, including a
        // preserved one.
        RetrofitApiWrapper.getInstance().getContainerJoined(App.data.getUser().getCurrentContainerId(), new RestCallback<Container>() {
            @Override
            public void onSuccess(final Container container) {
                App.data.setContainer(container);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }

            @Override
            public void onNetworkError(Throwable t) {

            }
        });
    }


    public static void getHostedBuyerData() {
        // Requires a stored user. All three outcomes end by reloading the current container's
        // feed, so the feed refreshes whether or not the hosted buyer state arrived.
        RetrofitApiWrapper.getInstance().getHostedBuyerState(App.data.getUser().getCurrentContainerId(), App.getCurrentUserId(), new RestCallback<HostedBuyerInfo>() {
            @Override
            public void onSuccess(HostedBuyerInfo hostedBuyerInfo) {
                App.data.setHostedBuyerInfo(hostedBuyerInfo);
                getFeedData(App.data.getUser().getCurrentContainerId());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getFeedData(App.data.getUser().getCurrentContainerId());
            }

            @Override
            public void onNetworkError(Throwable t) {
                t.printStackTrace();
                // Only a network error reports a failure to subscribers, tagged
                // TAG_HOSTED_BUYER_CALL. An API error reloads the feed without posting anything.
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_HOSTED_BUYER_CALL));
                getFeedData(App.data.getUser().getCurrentContainerId());
            }
        });
    }

    public static void getFeedData(final int containerID) {
        RetrofitApiWrapper.getInstance().getHomeFeed(containerID, new RestCallback<List<UserfeedItem>>() {
            @Override
            public void onSuccess(List<UserfeedItem> userfeedItems) {
                // Items are sorted in place before being stored, so each stored feed is in
                // ascending row order.
                userfeedItems.sort(new UserfeedComparator());
                App.data.addUserfeed(containerID, userfeedItems);
                // Only a load for the current container notifies subscribers. The feeds of other
                // containers are stored without an event.
                if (App.data.getUser() != null && containerID == App.data.getUser().getCurrentContainerId()) {
                    EventBus.getDefault().post(new ContainerChangedEvent());
                }
            }


            @Override
            public void onError(int errorCode, String errorMessage) {
                // The event is posted on API errors too, so subscribers for the current container
                // still hear back without new items. Network errors post nothing.
                if (App.data.getUser() != null && containerID == App.data.getUser().getCurrentContainerId()) {
                    EventBus.getDefault().post(new ContainerChangedEvent());
                }
            }

            @Override
            public void onNetworkError(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private static class UserfeedComparator implements Comparator<UserfeedItem> {

        @Override
        public int compare(UserfeedItem o1, UserfeedItem o2) {
            // Sorts ascending by row order. Example: rows 3 and 1 give 2, so row 1 sorts first.
            return  o1.getRowOrder() - o2.getRowOrder();
        }
    }

}
