/*
 * Holds the app's session state and offline caches in one Serializable object: the logged-in user,
 * the current container, user, thing and chat lists, notifications, badge scans, the event
 * program, meetings, filter selections, hosted-buyer data and banner ads. Most members are plain
 * holders. Several getters create an empty entry on first use, so callers can add to the result
 * and the cache keeps it. Some state also goes to SharedPreferences: the last swiped community id
 * and the two first-time flags, which init() reloads. setContainer sets date formats, refreshes
 * the global color and requests hosted-buyer data. The transient maps come back null after
 * deserialization, so init() must run before the schedule filter methods.
 */
package com.zenredor.util.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import at.intros.api.models.AdLocation;
import at.intros.api.models.AvailableFilter;
import at.intros.api.models.AvailableFilterFacet;
import at.intros.api.models.BannerAdInfo;
import at.intros.api.models.ChatItem;
import at.intros.api.models.Container;
import at.intros.api.models.EventProgramItem;
import at.intros.api.models.FilterValue;
import at.intros.api.models.GenericModel;
import at.intros.api.models.HostedBuyerInfo;
import at.intros.api.models.IFilter;
import at.intros.api.models.InterestResponse;
import at.intros.api.models.Location;
import at.intros.api.models.Notification;
import at.intros.api.models.OnboardingMetadata;
import at.intros.api.models.OnboardingMetadataValue;
import at.intros.api.models.Scan;
import at.intros.api.models.ScheduleItem;
import at.intros.api.models.ThingContactInfo;
import at.intros.api.models.Timeslot;
import at.intros.api.models.TutorialCards;
import at.intros.api.models.UserLogged;
import at.intros.api.models.postmodels.PostAnswer;
import at.intros.api.models.userfeed.UserfeedItem;

import com.zenredor.App;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.ui.AlphabeticComparator;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One instance is reached through App.data by several methods here. Callers get the live lists and
 * maps, not copies, unless a method below builds a new collection.
 */
public class Data implements Serializable {


    /**
     * The same pattern builds the date labels offered by getEventProgramFilterValues and
     * getScheduleFilterValues and the labels compared in the two filter methods, so a selected
     * label matches only if both sides format with it. EEEE gives the full day name, dd a
     * two-digit day and MMM a short month, all in the default locale.
     */
    public static final String FILTER_DATE_FORMAT = "EEEE dd, MMM";

    /**
     * Keys for the two boolean flags. saveSharePreference writes them and initWithSharedPrefs
     * reads them back, defaulting to true when absent.
     */
    private static final String SHARED_PREFS_KEY_IS_FIRST_TIME_RATING = "SHARED_PREFS_KEY_IS_FIRST_TIME_RATING";
    private static final String SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS = "SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS";
    /**
     * Set only by setSwipeActiveCommunity with a non-null container. The matching id is kept
     * separately in preferences.
     */
    private Container swipeActiveCommunity;

    private Container container;
    private UserLogged user;

    /**
     * Created on first getFindList call, so it may be null until then, including after
     * deserializing an instance that never used it.
     */
    private FindList findList;

    // Communities
    private CommunityList eventsUpcomingList;
    /**
     * Both community lists are created lazily with a translated section header taken when they are
     * first requested.
     */
    private CommunityList userCommunitiesList;

    /**
     * Starts as a fresh Translation, so getTranslation is non-null unless setTranslation is given
     * null.
     */
    private Translation translation = new Translation();

    private boolean hasSeenTutorialCards = false;

    private ArrayList<Container> userJoinedContainers = new ArrayList<>();

    private ArrayList<Container> userDiscoverContainers = new ArrayList<>();

    private ArrayList<at.intros.api.models.User> userMatches = new ArrayList<>();

    private List<TutorialCards> tutorialCards = new ArrayList<>();

    private List<InterestResponse> matches = new ArrayList<>();
    private List<InterestResponse> Interests = new ArrayList<>();

    private List<ScheduleItem> meetings = new ArrayList<>();
    private ArrayList<PostAnswer> answerQueued = new ArrayList<>();

    private ArrayList<ChatItem> chatItems = new ArrayList<>();
    /**
     * Transient, so after deserialization this map is null. getChatMessages and putChatMessages
     * rebuild it.
     */
    private transient Map<Long, List<at.intros.api.models.ChatMessage>> chatMessagesMap = new HashMap<>();
    /**
     * Created lazily by getChatList.
     */
    private ChatList chatList;

    // cache
    private Map<String, List<at.intros.api.models.User>> userListsMap = new HashMap<>();
    /**
     * Thing lists keyed by a caller-chosen list key. getThingsList fills missing keys with empty
     * lists.
     */
    private Map<String, List<GenericModel>> thingsListsMap = new HashMap<>();
    private Map<String, List<GenericModel>> thingsFeaturedListsMap = new HashMap<>();

    /**
     * User id to the last user object opened. getCachedUser checks it before scanning the user
     * lists.
     */
    private Map<Integer, at.intros.api.models.User> openedUsersMap = new HashMap<>();

    /**
     * Replaced wholesale by setCachedNotifications and emptied by clearOfflineCache.
     */
    private List<Notification> cachedNotifications = new ArrayList<>();

    // scanner
    private Set<String> scannedOfflineBadgeIds = new LinkedHashSet<>();//set scannerovych id procim z badge
    private Set<Scan> successfulBadgeScans = new LinkedHashSet<>();//set sken objektov

    // agenda program
    private LinkedHashMap<Date, List<EventProgramItem>> eventProgramMap = new LinkedHashMap<>();
    /**
     * User id to scan id, written by saveScanId.
     */
    private Map<Integer, String> cachedScanIds = new HashMap<>();

    /**
     * Metadata id to metadata. Insertion order is the order of the list passed to
     * setCachedOnboardingMetadata, and getCachedOnboardingMetadata returns values in that order.
     */
    private LinkedHashMap<Integer, OnboardingMetadata> cachedOnboardingMetadata = new LinkedHashMap<>();

    private List<AvailableFilter> availableListFilters = new ArrayList<>();
    /**
     * Selected values per list filter. Lookups depend on the equals and hashCode of the filter
     * objects used as keys.
     */
    private Map<AvailableFilter, Set<FilterValue>> selectedListFilters = new HashMap<>();

    private List<AvailableFilterFacet> availableFacets = new ArrayList<>();
    /**
     * Same as the list filter selections, but keyed by facet.
     */
    private Map<AvailableFilterFacet, Set<FilterValue>> selectedListFacets = new HashMap<>();

    /**
     * Container id to that container's user feed. getCurrentUserFeed reads the entry for the
     * user's current container.
     */
    private Map<Integer, List<UserfeedItem>> cachedUserfeeds = new HashMap<>();
    private Map<Integer, UserfeedItem> cachedExtendedFeeds = new HashMap<>();

    private Map<Integer, HostedBuyerInfo> cachedHostedBuyerInfo = new HashMap<>();
    /**
     * Container id, then ad display location, then the ads for that location in the order they
     * were given to setContainerAds.
     */
    private Map<Integer, Map<AdLocation, List<BannerAdInfo>>> cachedContainerAds = new HashMap<>();

    /**
     * Thing id to contact info. Entries are not separated by container.
     */
    private Map<Integer, ThingContactInfo> cachedThingContactInfo = new HashMap<>();
    private AvailableFilter selectedListSortKey;

    // deeplink
    private long userIDConversationDeeplink;
    /**
     * These three start as empty default objects, so the getters return non-null values until a
     * setter passes null.
     */
    private at.intros.api.models.MeetingDate lastSelectedMeetingDate = new at.intros.api.models.MeetingDate();
    private Timeslot lastSelectedMeetingTimeslot = new Timeslot();
    private Location lastSelectedMeetingLocation = new Location();
    private long userIDMeetingDeeplink;
    private boolean declinedMeetingDeeplink;
    private List<at.intros.api.models.User> communityConnectionsDialogCache;

    private boolean isSingleEvent = false;
    private boolean gdprCheckDone = false;
    /**
     * Zero until the first setLastNotificationsReadTime call. The unit is whatever the caller
     * stores.
     */
    private long lastNotificationsReadTime = 0;
    /**
     * Both flags start true but are overwritten from preferences each time init() runs.
     */
    private boolean isFirstTimeRating = true;
    private boolean isFirstTimeOnMeetings = true;

    // Hosted buyer ad banners
    private int nextContainerAdIndex = 0;

    /**
     * Container id to whether chat is enabled there. isChatEnabled reads it and setChatPermissions
     * replaces the whole map.
     */
    private HashMap<Integer, Boolean> chatPermissions = new HashMap<>();

    // Schedule filters

    private transient Map<String, Set<String>> selectedEventFilterValues = new HashMap<>();
    /**
     * Transient; init() recreates it when it is missing after deserialization.
     */
    private transient Map<String, Set<String>> selectedScheduleFilterValues = new HashMap<>();

    public ArrayList<PostAnswer> getAnswerQueued() {
        return answerQueued;
    }

    public void setAnswerQueued(ArrayList<PostAnswer> answerQueued) {
        this.answerQueued = answerQueued;
    }

    public List<ScheduleItem> getMeetings() {
        return meetings;
    }

    public void setMeetings(List<ScheduleItem> meetings) {
        this.meetings = meetings;
    }

    public List<InterestResponse> getMatches() {
        return matches;
    }

    public void setMatches(List<InterestResponse> matches) {
        this.matches = matches;
    }

    public List<InterestResponse> getInterests() {
        return Interests;
    }

    public void setInterests(List<InterestResponse> interests) {
        Interests = interests;
    }

    public List<TutorialCards> getTutorialCards() {
        return tutorialCards;
    }

    public void setTutorialCards(List<TutorialCards> tutorialCards) {
        this.tutorialCards = tutorialCards;
    }

    public ArrayList<at.intros.api.models.User> getUserMatches() {
        return userMatches;
    }

    public ArrayList<Container> getUserJoinedContainers() {
        return userJoinedContainers;
    }

    public void setUserJoinedContainers(ArrayList<Container> userJoinedContainers) {
        this.userJoinedContainers = userJoinedContainers;
    }

    public Translation getTranslation() {
        return translation;
    }

    public void setTranslation(Translation translation) {
        this.translation = translation;
    }


    /**
     * Never returns null, because a missing list is created and stored first.
     */
    public FindList getFindList() {
        if (findList == null) {
            findList = new FindList();
        }
        return findList;
    }

    public ChatList getChatList() {
        if (chatList == null) {
            chatList = new ChatList();
        }
        return chatList;
    }

    /**
     * Returns the list held in eventsUpcomingList. Its header text is read from the global
     * App.data translation once, on creation, so a later translation change does not rename an
     * existing list.
     */
    public CommunityList getRecommendedCommunities() {
        if (eventsUpcomingList == null) {
            eventsUpcomingList = new CommunityList(App.data.getTranslation().communitiesCommunitiesRecommendedSectionHeader);
        }
        return eventsUpcomingList;
    }

    /**
     * Same lazy pattern as getRecommendedCommunities, with the my-communities header.
     */
    public CommunityList getUserCommunities() {
        if (userCommunitiesList == null) {
            userCommunitiesList = new CommunityList(App.data.getTranslation().communitiesCommunitiesMyCommunitiesSectionHeader);
        }
        return userCommunitiesList;
    }

    /**
     * Writes the community id to the "my_shared_pref" file with commit(), which blocks until the
     * write finishes. A null argument stores -1 and returns early, so the in-memory
     * swipeActiveCommunity keeps its previous value.
     */
    public void setSwipeActiveCommunity(Container container) {
        SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences("my_shared_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();

        if (container == null) {
            prefedit.putInt("lastSwipedCommunityId", -1);
            prefedit.commit();
            return;
        }
        swipeActiveCommunity = container;
        prefedit.putInt("lastSwipedCommunityId", container.getId());
        prefedit.commit();
    }

    public Container getSwipeActiveCommunity() {
        return swipeActiveCommunity;
    }

    /**
     * Reads the id from preferences, not from swipeActiveCommunity, and returns -1 if no id was
     * ever stored or null was set.
     */
    public int getSwipeActiveCommunityId() {
        SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences("my_shared_pref", Context.MODE_PRIVATE);
        return prefs.getInt("lastSwipedCommunityId", -1);
    }

    /**
     * Updates only the stored id. swipeActiveCommunity is left unchanged, so it may name a
     * different community than this id.
     */
    public void setSwipeActiveCommunityId(int id) {
        SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences("my_shared_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putInt("lastSwipedCommunityId", id);
        prefedit.commit();
    }

    public long getUserIDConversationDeeplink() {
        return userIDConversationDeeplink;
    }

    public void setUserIDConversationDeeplink(long userIDConversationDeeplink) {
        this.userIDConversationDeeplink = userIDConversationDeeplink;
    }

    public at.intros.api.models.MeetingDate getLastSelectedMeetingDate() {
        return lastSelectedMeetingDate;
    }

    public void setLastSelectedMeetingDate(at.intros.api.models.MeetingDate lastSelectedMeetingDate) {
        this.lastSelectedMeetingDate = lastSelectedMeetingDate;
    }

    public Timeslot getLastSelectedMeetingTimeslot() {
        return lastSelectedMeetingTimeslot;
    }

    public void setLastSelectedMeetingTimeslot(Timeslot lastSelectedMeetingTimeslot) {
        this.lastSelectedMeetingTimeslot = lastSelectedMeetingTimeslot;
    }

    public Location getLastSelectedMeetingLocation() {
        return lastSelectedMeetingLocation;
    }

    public void setLastSelectedMeetingLocation(Location lastSelectedMeetingLocation) {
        this.lastSelectedMeetingLocation = lastSelectedMeetingLocation;
    }

    public long getUserIDMeetingDeeplink() {
        return userIDMeetingDeeplink;
    }

    public void setUserIDMeetingDeeplink(long userIDMeetingDeeplink) {
        this.userIDMeetingDeeplink = userIDMeetingDeeplink;
    }

    public boolean isDeclinedMeetingDeeplink() {
        return declinedMeetingDeeplink;
    }

    public void setDeclinedMeetingDeeplink(boolean declinedMeetingDeeplink) {
        this.declinedMeetingDeeplink = declinedMeetingDeeplink;
    }

    public List<at.intros.api.models.User> getCommunityConnectionsDialogCache() {
        return communityConnectionsDialogCache;
    }

    public void setCommunityConnectionsDialogCache(List<at.intros.api.models.User> communityConnectionsDialogCache) {
        this.communityConnectionsDialogCache = communityConnectionsDialogCache;
    }

    public boolean isHasSeenTutorialCards() {
        return hasSeenTutorialCards;
    }

    public void setHasSeenTutorialCards(boolean hasSeenTutorialCards) {
        this.hasSeenTutorialCards = hasSeenTutorialCards;
    }

    /**
     * May be null before the first setContainer call. Several methods below then return null or
     * skip their work.
     */
    public Container getContainer() {
        return container;
    }

    /**
     * A null argument changes nothing except re-running initDateFormatting. For a non-null
     * container, the current container id is copied to the user if one is logged in, and the
     * hosted-buyer request is sent each time. For example, switching from container 7 to 9 passes
     * true to updateGlobalColor, and setting a new object for container 7 again passes false but
     * still refetches hosted-buyer data.
     */
    public void setContainer(Container container) {
        if (container != null) {
            // Must be computed before the field is overwritten on the next line, or it would
            // compare the new container with itself and always be false.
            boolean containerChanged = (this.container == null || this.container.getId() != container.getId());
            this.container = container;
            if (getUser() != null) {
                getUser().setCurrentContainerId(container.getId());
            }
            // Refresh customizable data based on the changed container
            Properties.getInstance().updateGlobalColor(containerChanged);
            MainEndpoints.getHostedBuyerData();
        }
        // Runs even when the argument is null, so it reads the container already held. If no
        // container has ever been set, the global formats are used.
        initDateFormatting();
    }

    /**
     * The container's formats are used only when it has both a date and a time format. If either
     * is empty, both global formats are used, so a container date format is never paired with a
     * global time format.
     */
    private void initDateFormatting() {
        if (container == null || TextUtils.isEmpty(container.getDateFormat()) || TextUtils.isEmpty(container.getTimeFormat())) {
            NewDateUtils.getInstance().init(Properties.getInstance().getDateFormat(), Properties.getInstance().getTimeFormat());
        } else {
            NewDateUtils.getInstance().init(container.getDateFormat(), container.getTimeFormat());
        }
    }


    public UserLogged getUser() {
        return user;
    }

    public void setUser(UserLogged user) {
        this.user = user;
    }

    public ArrayList<Container> getUserDiscoverContainers() {
        return userDiscoverContainers;
    }

    public void setUserDiscoverContainers(ArrayList<Container> userDiscoverContainers) {
        this.userDiscoverContainers = userDiscoverContainers;
    }

    public ArrayList<ChatItem> getChatItems() {
        return chatItems;
    }

    /**
     * Empties and refills the existing list instead of replacing it, so a list obtained earlier
     * from getChatItems sees the new items.
     */
    public void setChatItems(List<ChatItem> items) {
        chatItems.clear();
        chatItems.addAll(items);
    }

    /**
     * An unknown id gets an empty list that is stored before it is returned, so a caller can add
     * messages to the result and they stay cached for that id.
     */
    public List<at.intros.api.models.ChatMessage> getChatMessages(long otherId) {
        if (chatMessagesMap == null) {
            chatMessagesMap = new HashMap<>();
        }
        if (chatMessagesMap.get(otherId) == null) {
            chatMessagesMap.put(otherId, new ArrayList<at.intros.api.models.ChatMessage>());
        }
        return chatMessagesMap.get(otherId);
    }


    /**
     * Replaces any list held for this id with a new filtered copy; the caller's list is not
     * stored. For example, three messages where one has an empty text leave two cached.
     */
    public void putChatMessages(long otherId, List<at.intros.api.models.ChatMessage> list) {
        // Only messages with text are kept
        List<at.intros.api.models.ChatMessage> newList = new ArrayList<>();
        for (at.intros.api.models.ChatMessage c : list) {
            if (!TextUtils.isEmpty(c.getMessage())) {
                newList.add(c);
            }
        }
        if (chatMessagesMap == null) {
            chatMessagesMap = new HashMap<>();
        }
        chatMessagesMap.put(otherId, newList);
    }


    /**
     * Returns what Map.put returns: the list previously stored under the key, or null if there was
     * none.
     */
    public List<at.intros.api.models.User> setUserList(String listKey, List<at.intros.api.models.User> users) {
        return userListsMap.put(listKey, users);
    }

    /**
     * Creates and stores an empty list for a missing key, so the result is never null and
     * additions persist.
     */
    public List<at.intros.api.models.User> getUserList(String listKey) {
        if (userListsMap.get(listKey) == null) {
            userListsMap.put(listKey, new ArrayList<at.intros.api.models.User>());
        }
        return userListsMap.get(listKey);
    }

    /**
     * Same lazy creation as getUserList, for thing lists.
     */
    public List<GenericModel> getThingsList(String listKey) {
        if (thingsListsMap.get(listKey) == null) {
            thingsListsMap.put(listKey, new ArrayList<GenericModel>());
        }
        return thingsListsMap.get(listKey);
    }

    /**
     * Same lazy creation, kept in a map separate from getThingsList. clearOfflineCache does not
     * empty this map.
     */
    public List<GenericModel> getFeaturedThingsList(String listKey) {
        if (thingsFeaturedListsMap.get(listKey) == null) {
            thingsFeaturedListsMap.put(listKey, new ArrayList<GenericModel>());
        }
        return thingsFeaturedListsMap.get(listKey);
    }

    /**
     * Replaces the whole map, so lists returned earlier by getThingsList are no longer cached.
     */
    public void setThingsListsMap(Map<String, List<GenericModel>> thingsListsMap) {
        this.thingsListsMap = thingsListsMap;
    }

    /**
     * Looks in openedUsersMap first, then in each cached user list, returning the first user whose
     * id equals the argument. HashMap iteration order is unspecified, so if the same id appears in
     * several lists, which copy is returned is not fixed. Returns null when no list holds the id.
     */
    public at.intros.api.models.User getCachedUser(Integer id) {
        if (openedUsersMap.containsKey(id)) {
            return openedUsersMap.get(id);
        }
        for (String listKey : userListsMap.keySet()) {
            List<at.intros.api.models.User> users = userListsMap.get(listKey);
            for (at.intros.api.models.User user : users) {
                // The ids are compared by value, so a null id throws here; it does not simply
                // miss.
                if (id.equals(user.getId())) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Keyed by the user's id, so opening the same user again replaces the earlier object.
     */
    public void addOpenedUserToCache(at.intros.api.models.User user) {
        openedUsersMap.put(user.getId(), user);
    }

    /**
     * Empties chats, chat messages, user lists, thing lists, opened users, notifications, matches,
     * scan ids and onboarding metadata. It keeps the featured thing lists, event program,
     * meetings, user feeds, badge scans, filters, ads, user and container. Each field is
     * null-checked because setters accept null and the transient message map may be null.
     */
    public void clearOfflineCache() {
        if (chatItems != null) {
            chatItems.clear();
        }
        if (chatMessagesMap != null) {
            chatMessagesMap.clear();
        }
        if (userListsMap != null) {
            userListsMap.clear();
        }
        if (thingsListsMap != null) {
            thingsListsMap.clear();
        }
        if (openedUsersMap != null) {
            openedUsersMap.clear();
        }
        if (cachedNotifications != null) {
            cachedNotifications.clear();
        }
        if (userMatches != null) {
            userMatches.clear();
        }
        if (cachedScanIds != null) {
            cachedScanIds.clear();
        }
        if (cachedOnboardingMetadata != null) {
            cachedOnboardingMetadata.clear();
        }
    }

    public List<Notification> getCachedNotifications() {
        return cachedNotifications;
    }

    public void setCachedNotifications(List<Notification> cachedNotifications) {
        this.cachedNotifications = cachedNotifications;
    }

    /**
     * The set is a LinkedHashSet, so a repeated id is ignored and ids keep the order they were
     * first added.
     */
    public void addScannedBadgeId(String scannedBadgeId) {
        this.scannedOfflineBadgeIds.add(scannedBadgeId);
    }

    public void removeScannedBadgeId(String scannedBadgeId) {
        this.scannedOfflineBadgeIds.remove(scannedBadgeId);
    }

    public Set<String> getScannedOfflineBadgeIds() {
        return scannedOfflineBadgeIds;
    }

    /**
     * Duplicates are decided by Scan's equals and hashCode, and the first-added order is kept.
     */
    public void addSuccessfulScan(Scan scan) {
        successfulBadgeScans.add(scan);
    }

    /**
     * Linear scan in insertion order that returns the first scan whose id equals scanId, or null
     * if none does.
     */
    public Scan getSuccessfulScan(String scanId) {
        Scan scan = null;
        for (Scan s : successfulBadgeScans) {
            if (scanId.equals(s.getScanId())) {
                scan = s;
                break;
            }
        }
        return scan;
    }

    public Set<Scan> getSuccessfulScans() {
        return successfulBadgeScans;
    }

    public boolean isSingleEvent() {
        return isSingleEvent;
    }

    public void setSingleEvent(boolean singleEvent) {
        isSingleEvent = singleEvent;
    }

    public boolean isGdprCheckDone() {
        return gdprCheckDone;
    }

    public void setGdprCheckDone(boolean gdprCheckDone) {
        this.gdprCheckDone = gdprCheckDone;
    }

    public long getLastNotificationsReadTime() {
        return lastNotificationsReadTime;
    }

    public void setLastNotificationsReadTime(long lastNotificationsReadTime) {
        this.lastNotificationsReadTime = lastNotificationsReadTime;
    }

    /**
     * Returns a new list of the day keys in insertion order. A date put again through
     * addEventProgramItems keeps its first position.
     */
    public List<Date> getEventProgramDates() {
        return new ArrayList<>(eventProgramMap.keySet());
    }

    /**
     * Returns null for a day that has no entry. Date keys match by their exact millisecond value.
     */
    public List<EventProgramItem> getEventProgram(Date date) {
        return eventProgramMap.get(date);
    }

    /**
     * Matches session ids ignoring case and returns the first hit in day order, or null.
     */
    public EventProgramItem getEventProgramSession(String sessionId) {
        for (List<EventProgramItem> oneDayItems : eventProgramMap.values()) {
            for (EventProgramItem item : oneDayItems) {
                if (item.getId().equalsIgnoreCase(sessionId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void clearCachedEventProgram() {
        eventProgramMap.clear();
    }

    /**
     * Replaces any items already stored for the same date.
     */
    public void addEventProgramItems(Date date, List<EventProgramItem> items) {
        eventProgramMap.put(date, items);
    }

    /**
     * Reports empty when no program is cached, when no container is set, or when the container has
     * no sessions. A cached program is therefore treated as empty after switching to a container
     * without sessions.
     */
    public boolean isEventProgramEmpty() {
        return eventProgramMap.isEmpty() || getContainer() == null || !getContainer().isHasSessions();
    }

    public String getScanId(Integer userId) {
        return cachedScanIds.get(userId);
    }

    /**
     * Stores one scan id per user, so a second save for the same user replaces the first.
     */
    public void saveScanId(String scanId, int userId) {
        cachedScanIds.put(userId, scanId);
    }

    public boolean isFirstTimeRating() {
        return isFirstTimeRating;
    }

    /**
     * Updates the field and the stored preference together, so the value survives the next init().
     */
    public void setFirstTimeRating(boolean firstTimeRating) {
        isFirstTimeRating = firstTimeRating;
        saveSharePreference(SHARED_PREFS_KEY_IS_FIRST_TIME_RATING, firstTimeRating);
    }

    public boolean isFirstTimeOnMeetings() {
        return isFirstTimeOnMeetings;
    }

    public void setFirstTimeOnMeetings(boolean firstTimeOnMeetings) {
        isFirstTimeOnMeetings = firstTimeOnMeetings;
        saveSharePreference(SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS, firstTimeOnMeetings);
    }

    /**
     * Writes with commit(), which blocks until preferences are saved.
     */
    private void saveSharePreference(String key, boolean isFirsTime) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPrefs();
        sharedPreferences.edit().putBoolean(key, isFirsTime).commit();
    }

    /**
     * Returns true when the key was never written, which is the first-time default.
     */
    private boolean getSharedPrefsBoolean(String key) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPrefs();
        return sharedPreferences.getBoolean(key, true); // first time by default
    }

    /**
     * After deserialization this must run before the filter methods, because most of them use the
     * two transient maps without a null check. The first-time flags are reloaded from preferences,
     * replacing any serialized values. Event program selections are reset on every call. Schedule
     * selections are created only when missing, so a second call in the same process keeps them.
     */
    public void init() {
        initWithSharedPrefs();

        selectedEventFilterValues = new HashMap<>();
        if (selectedScheduleFilterValues == null) {
            selectedScheduleFilterValues = new HashMap<>();
        }

    }

    private void initWithSharedPrefs() {
        isFirstTimeOnMeetings = getSharedPrefsBoolean(SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS);
        isFirstTimeRating = getSharedPrefsBoolean(SHARED_PREFS_KEY_IS_FIRST_TIME_RATING);
    }

    /**
     * Returns a new list in the stored insertion order, or an immutable empty list when the map is
     * null.
     */
    public List<OnboardingMetadata> getCachedOnboardingMetadata() {
        if (cachedOnboardingMetadata == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(cachedOnboardingMetadata.values());
    }

    /**
     * Recreates the map when it is null, which is needed after it is set to null or read back
     * without it.
     */
    public int getCachedOnboardingMetadataSize() {
        if (cachedOnboardingMetadata == null) {
            cachedOnboardingMetadata = new LinkedHashMap<>();
        }
        return cachedOnboardingMetadata.size();
    }

    /**
     * Builds a new ordered map from the list. If two entries share a metadata id, the later object
     * replaces the earlier one but stays in the earlier position.
     */
    public void setCachedOnboardingMetadata(List<OnboardingMetadata> cachedOnboardingMetadata) {
        this.cachedOnboardingMetadata = new LinkedHashMap<>();
        for (OnboardingMetadata onboardingMetadata : cachedOnboardingMetadata) {
            this.cachedOnboardingMetadata.put(onboardingMetadata.getMetadataId(), onboardingMetadata);
        }
    }

    /**
     * Values for an id that is not cached are dropped without error.
     */
    public void setMetadataValues(int metadataId, List<OnboardingMetadataValue> values) {
        OnboardingMetadata metadata = cachedOnboardingMetadata.get(metadataId);
        if (metadata != null) {
            metadata.setMetadataValues(values);
        }
    }

    /**
     * Never returns null: an unknown id or a metadata with no values gives an immutable empty
     * list.
     */
    public List<OnboardingMetadataValue> getMetadataValues(int metadataId) {
        OnboardingMetadata metadata = cachedOnboardingMetadata.get(metadataId);
        if (metadata == null) {
            return Collections.emptyList();
        }
        List<OnboardingMetadataValue> values = metadata.getMetadataValues();
        return values != null ? values : Collections.<OnboardingMetadataValue>emptyList();
    }

    /**
     * The write happens under a lock on Data.class.
     */
    public void addUserfeed(Integer containerId, List<UserfeedItem> userFeedList) {
        synchronized (Data.class) {
            cachedUserfeeds.put(containerId, userFeedList);
        }
    }

    public void addExtendedFeed(Integer modelId, UserfeedItem extendedFeed) {
        cachedExtendedFeeds.put(modelId, extendedFeed);
    }

    /**
     * Reads the user through the global App.data, not this object. It returns a new empty list
     * when no user is logged in, and null when a user exists but no feed is cached for the current
     * container id.
     */
    public List<UserfeedItem> getCurrentUserFeed() {
        if (App.data.getUser() != null) {
            return cachedUserfeeds.get(App.data.getUser().getCurrentContainerId());
        }
        return new ArrayList<>();
    }

    /**
     * Case-insensitive substring match on session names across all days, using default-locale
     * lowercasing. Sessions without a name are skipped. For example, "key" matches "Keynote". The
     * results are then sorted by start time, not kept in day order.
     */
    public List<EventProgramItem> searchInEventProgram(String text) {
        text = text.toLowerCase();
        List<EventProgramItem> items = new ArrayList<>();
        for (Date day : eventProgramMap.keySet()) {
            for (EventProgramItem eventProgramItem : eventProgramMap.get(day)) {
                if (eventProgramItem.getName() != null && eventProgramItem.getName().toLowerCase().contains(text)) {
                    items.add(eventProgramItem);
                }
            }
        }
        Collections.sort(items, new EventProgramDateComparator());
        return items;
    }

    /**
     * Same case-insensitive title match over meetings. Results keep the order of the meetings list
     * and are not sorted.
     */
    public List<ScheduleItem> searchInSchedule(String text) {
        text = text.toLowerCase();
        List<ScheduleItem> items = new ArrayList<>();
        for (ScheduleItem itemDetail : meetings) {
            if (itemDetail.getTitle() != null && itemDetail.getTitle().toLowerCase().contains(text)) {
                items.add(itemDetail);
            }
        }
        return items;
    }

    /**
     * Builds the choices for the event program filter screen. Track and location names go into
     * sets ordered by AlphabeticComparator, and empty names are skipped. Date labels go into a
     * LinkedHashSet, so each formatted day appears once, in the order first seen.
     */
    public Map<String, Set<String>> getEventProgramFilterValues() {
        SimpleDateFormat format = new SimpleDateFormat(FILTER_DATE_FORMAT);
        Map<String, Set<String>> map = new HashMap<>();
        map.put("track", new TreeSet<String>(new AlphabeticComparator()));
        map.put("location", new TreeSet<String>(new AlphabeticComparator()));
        map.put("date", new LinkedHashSet<String>());

        for (Date day : eventProgramMap.keySet()) {
            for (EventProgramItem eventProgramItem : eventProgramMap.get(day)) {
                String sessionTrackName = eventProgramItem.getSessionTrackName();
                if (!TextUtils.isEmpty(sessionTrackName)) {
                    map.get("track").add(sessionTrackName);
                }
                String sessionLocation = eventProgramItem.getSessionLocation();
                if (!TextUtils.isEmpty(sessionLocation)) {
                    map.get("location").add(sessionLocation);
                }

                // Any exception while reading or formatting the start time is printed and skipped.
                // Only the date label is lost; the session's track and location were already
                // added.
                try {
                    // The start time is in seconds and is multiplied by 1000 for Date. The L
                    // suffix makes the multiplication long, so it cannot overflow int.
                    java.util.Date date = new Date(eventProgramItem.getDateStart() * 1000L);
                    map.get("date").add(format.format(date));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * Builds the choices for the schedule filter. A pending status becomes "awaiting response"
     * when the user is the requestor and "pending" otherwise; other statuses are added as they
     * are. For example, two pending meetings, one requested by the user, give both labels. A
     * missing start date throws inside the try and only skips that date label.
     */
    public Map<String, Set<String>> getScheduleFilterValues() {
        SimpleDateFormat format = new SimpleDateFormat(FILTER_DATE_FORMAT);
        Map<String, Set<String>> map = new HashMap<>();
        map.put("status", new TreeSet<String>(new AlphabeticComparator()));
        map.put("date", new LinkedHashSet<String>());

        for (ScheduleItem item : meetings) {
            String status = item.getStatus();
            if (!TextUtils.isEmpty(status)) {
                if (status.equalsIgnoreCase("pending")) {
                    map.get("status").add((item.isRequestor() ? "awaiting response" : "pending"));
                } else {
                    map.get("status").add(status);
                }
            }

            try {
                java.util.Date date = item.getDateStart();
                map.get("date").add(format.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * A missing filter name gets a TreeSet. Values are kept in natural, case-sensitive order, and
     * a repeat is ignored.
     */
    public void addSelectedFilterValue(String filterName, String value) {
        Set<String> set = selectedEventFilterValues.get(filterName);
        if (set == null) {
            set = new TreeSet<>();
            selectedEventFilterValues.put(filterName, set);
        }
        set.add(value);
    }

    /**
     * Same as addSelectedFilterValue, but for the schedule selections.
     */
    public void addSelectedScheuleFilterValue(String filterName, String value) {
        Set<String> set = selectedScheduleFilterValues.get(filterName);
        if (set == null) {
            set = new TreeSet<>();
            selectedScheduleFilterValues.put(filterName, set);
        }
        set.add(value);
    }

    /**
     * A session is kept only if it passes all three filters: track, location and date. Within one
     * filter, any selected value that matches ignoring case is enough, and an absent or empty
     * selection lets every session pass. For example, tracks {AI, Cloud} with no location or date
     * selected keep every AI or Cloud session on any day. Output follows day order and is not
     * sorted.
     */
    public List<EventProgramItem> filterEventProgram() {
        SimpleDateFormat format = new SimpleDateFormat(FILTER_DATE_FORMAT);
        List<EventProgramItem> items = new ArrayList<>();
        for (Date day : eventProgramMap.keySet()) {
            for (EventProgramItem eventProgramItem : eventProgramMap.get(day)) {
                Set<String> set = selectedEventFilterValues.get("track");
                boolean matches = (set == null || set.isEmpty());
                if (!matches) {
                    for (String s : set) {
                        // equalsIgnoreCase returns false for null, so a session without a track
                        // fails whenever a track is selected.
                        if (s.equalsIgnoreCase(eventProgramItem.getSessionTrackName())) {
                            matches = true;
                            break;
                        }
                    }
                }
                if (!matches) {
                    continue;
                }

                set = selectedEventFilterValues.get("location");
                matches = (set == null || set.isEmpty());
                if (!matches) {
                    for (String s : set) {
                        if (s.equalsIgnoreCase(eventProgramItem.getSessionLocation())) {
                            matches = true;
                            break;
                        }
                    }
                }
                if (!matches) {
                    continue;
                }

                set = selectedEventFilterValues.get("date");
                matches = (set == null || set.isEmpty());
                if (!matches) {
                    for (String s : set) {
                        // The same seconds-to-milliseconds conversion and label format used for
                        // the offered date values.
                        if (s.equalsIgnoreCase(format.format(new Date(eventProgramItem.getDateStart() * 1000L)))) {
                            matches = true;
                            break;
                        }
                    }
                }
                if (!matches) {
                    continue;
                }

                items.add(eventProgramItem);
            }
        }
        return items;
    }

    /**
     * Same all-filters rule as filterEventProgram, with status and date. The status labels are
     * reversed from getScheduleFilterValues: "awaiting response" matches pending items the user
     * requested, "pending" matches pending items the user did not request, and any other label
     * must equal the status ignoring case.
     */
    public List<ScheduleItem> filterMyScheduleProgram() {
        SimpleDateFormat format = new SimpleDateFormat(FILTER_DATE_FORMAT);
        List<ScheduleItem> items = new ArrayList<>();
        for (ScheduleItem item : meetings) {
            Set<String> set = selectedScheduleFilterValues.get("status");
            boolean matches = (set == null || set.isEmpty());
            if (!matches) {
                for (String s : set) {
                    // Only meetings are tested, so an item that is not a meeting fails whenever
                    // any status is selected.
                    if (item.isMeeting()) {
                        if (s.equalsIgnoreCase("awaiting response")) {
                            if ("pending".equalsIgnoreCase(item.getStatus()) && item.isRequestor()) {
                                matches = true;
                                break;
                            }
                        } else if (s.equalsIgnoreCase("pending")) {
                            if ("pending".equalsIgnoreCase(item.getStatus()) && !item.isRequestor()) {
                                matches = true;
                                break;
                            }
                        } else if (s.equalsIgnoreCase(item.getStatus())) {
                            matches = true;
                            break;
                        }
                    }
                }
            }
            if (!matches) {
                continue;
            }

            set = selectedScheduleFilterValues.get("date");
            matches = (set == null || set.isEmpty());
            if (!matches) {
                for (String s : set) {
                    if (s.equalsIgnoreCase(format.format(item.getDateStart()))) {
                        matches = true;
                        break;
                    }
                }
            }
            if (!matches) {
                continue;
            }

            items.add(item);
        }
        return items;
    }

    /**
     * Exact, case-sensitive check. An absent or empty set gives false.
     */
    public boolean hasFilterValueSelected(String filterName, String value) {
        Set<String> set = selectedEventFilterValues.get(filterName);
        if (set != null && !set.isEmpty()) {
            return set.contains(value);
        }
        return false;
    }

    public boolean hasScheduleFilterValueSelected(String filterName, String value) {
        Set<String> set = selectedScheduleFilterValues.get(filterName);
        if (set != null && !set.isEmpty()) {
            return set.contains(value);
        }
        return false;
    }

    /**
     * Empties each set but keeps its key, so the counts drop to zero and the isAny checks return
     * false.
     */
    public void clearAllFilterValues() {
        for (String text : selectedEventFilterValues.keySet()) {
            selectedEventFilterValues.get(text).clear();
        }
    }

    public void clearAllScheduleFilterValues() {
        for (String text : selectedScheduleFilterValues.keySet()) {
            selectedScheduleFilterValues.get(text).clear();
        }
    }

    /**
     * Adds up the sizes of all selected sets, skipping null entries.
     */
    public int getSelectedFilterValuesCount() {
        int count = 0;
        for (String text : selectedEventFilterValues.keySet()) {
            if (selectedEventFilterValues.get(text) != null) {
                count += selectedEventFilterValues.get(text).size();
            }
        }
        return count;
    }

    /**
     * Same sum for schedule selections, returning 0 when the map is null or empty.
     */
    public int getSelectedScheduleFilterValuesCount() {
        int count = 0;
        if (selectedScheduleFilterValues == null || selectedScheduleFilterValues.isEmpty()) {
            return count;
        }
        for (String text : selectedScheduleFilterValues.keySet()) {
            if (selectedScheduleFilterValues.get(text) != null) {
                count += selectedScheduleFilterValues.get(text).size();
            }
        }
        return count;
    }

    public void removeFilterValue(String filterName, String value) {
        Set<String> set = selectedEventFilterValues.get(filterName);
        if (set != null && !set.isEmpty()) {
            set.remove(value);
        }
    }

    public void removeScheduleFilterValue(String filterName, String value) {
        Set<String> set = selectedScheduleFilterValues.get(filterName);
        if (set != null && !set.isEmpty()) {
            set.remove(value);
        }
    }

    /**
     * Returns the live map. Changes made through it affect filterEventProgram directly.
     */
    public Map<String, Set<String>> getSelectedEventFilterValues() {
        return selectedEventFilterValues;
    }

    public Map<String, Set<String>> getSelectedScheduleFilterValues() {
        return selectedScheduleFilterValues;
    }

    public boolean isAnyFilterValuesSelected() {
        for (String filterName : selectedEventFilterValues.keySet()) {
            if (!selectedEventFilterValues.get(filterName).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyScheduleFilterValuesSelected() {
        for (String filterName : selectedScheduleFilterValues.keySet()) {
            if (!selectedScheduleFilterValues.get(filterName).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any list filter or any facet has at least one selected value.
     */
    public boolean isAnyListFilterValuesSelected() {
        for (AvailableFilter availableFilter : selectedListFilters.keySet()) {
            if (!selectedListFilters.get(availableFilter).isEmpty()) {
                return true;
            }
        }
        for (AvailableFilterFacet filterFacet : selectedListFacets.keySet()) {
            if (!selectedListFacets.get(filterFacet).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replacing the available list filters also empties every event program selection. Selections
     * in selectedListFilters are kept.
     */
    public void setAvailableFilters(List<AvailableFilter> filters) {
        selectedEventFilterValues.clear();

        availableListFilters.clear();
        // Refills the existing list, so a list returned earlier by getAvailableFilters sees the
        // new filters.
        availableListFilters.addAll(filters);
    }

    public List<AvailableFilter> getAvailableFilters() {
        return availableListFilters;
    }

    /**
     * Uses a HashSet, so order is unspecified and duplicates depend on FilterValue equality.
     */
    public void addSelectedListFilterValue(AvailableFilter filter, FilterValue value) {
        Set<FilterValue> set = selectedListFilters.get(filter);
        if (set == null) {
            set = new HashSet<>();
            selectedListFilters.put(filter, set);
        }
        set.add(value);
    }

    /**
     * Returns the live set when present, otherwise an immutable empty set.
     */
    public Collection<FilterValue> getSelectedListFilterValues(AvailableFilter filterKey) {
        if (selectedListFilters.get(filterKey) == null) {
            return Collections.emptySet();
        }
        return selectedListFilters.get(filterKey);
    }

    public Collection<FilterValue> getSelectedListFacetValues(AvailableFilterFacet facetKey) {
        if (selectedListFacets.get(facetKey) == null) {
            return Collections.emptySet();
        }
        return selectedListFacets.get(facetKey);
    }

    /**
     * A key view that still lists filters whose value sets have been emptied.
     */
    public Collection<AvailableFilter> getSelectedListFilters() {
        return selectedListFilters.keySet();
    }

    public Collection<AvailableFilterFacet> getSelectedListFacets() {
        return selectedListFacets.keySet();
    }

    /**
     * Like setAvailableFilters, this empties the event program selections before refilling the
     * facet list in place.
     */
    public void setAvailableFacets(List<AvailableFilterFacet> availableFacets) {
        selectedEventFilterValues.clear();

        this.availableFacets.clear();
        this.availableFacets.addAll(availableFacets);
    }

    /**
     * Adds up the sizes of both selection maps. Their sets are never null, because only the add
     * methods insert entries and they always insert a set.
     */
    public int getTotalSelectedListFiltersCount() {
        int count = 0;
        for (AvailableFilter availableFilter : selectedListFilters.keySet()) {
            count += selectedListFilters.get(availableFilter).size();
        }
        for (AvailableFilterFacet filterFacet : selectedListFacets.keySet()) {
            count += selectedListFacets.get(filterFacet).size();
        }
        return count;
    }

    public List<AvailableFilterFacet> getAvailableFacets() {
        return availableFacets;
    }

    /**
     * Same lazy HashSet creation as addSelectedListFilterValue, keyed by facet.
     */
    public void addSelectedListFilterFacets(AvailableFilterFacet filter, FilterValue value) {
        Set<FilterValue> set = selectedListFacets.get(filter);
        if (set == null) {
            set = new HashSet<>();
            selectedListFacets.put(filter, set);
        }
        set.add(value);
    }

    /**
     * Same lookup as getSelectedListFacetValues.
     */
    public Collection<FilterValue> getSelectedListFilterFacets(AvailableFilterFacet key) {
        if (selectedListFacets.get(key) == null) {
            return Collections.emptySet();
        }
        return selectedListFacets.get(key);
    }

    /**
     * Uses the color of the first session whose track name matches ignoring case, in day order. If
     * no session matches, it falls back to the global color.
     */
    public int getTrackColor(String sessionTrackName) {
        for (Date day : eventProgramMap.keySet()) {
            for (EventProgramItem eventProgramItem : eventProgramMap.get(day)) {
                if (sessionTrackName.equalsIgnoreCase(eventProgramItem.getSessionTrackName())) {
                    return UIUtils.getTrackColor(eventProgramItem);
                }
            }
        }
        return Properties.getInstance().getGlobalColor();
    }

    /**
     * Checks membership in the filter's set. An absent or empty set gives false.
     */
    public boolean hasListFilterValueSelected(AvailableFilter filter, FilterValue value) {
        Set<FilterValue> set = selectedListFilters.get(filter);
        if (set != null && !set.isEmpty()) {
            return set.contains(value);
        }
        return false;
    }

    /**
     * Removes the value but keeps the filter's key, even when its set becomes empty.
     */
    public void removeListFilterValue(AvailableFilter filter, FilterValue value) {
        Set<FilterValue> set = selectedListFilters.get(filter);
        if (set != null) {
            set.remove(value);
        }
    }

    public boolean hasListFacetValueSelected(AvailableFilterFacet facet, FilterValue value) {
        Set<FilterValue> set = selectedListFacets.get(facet);
        if (set != null && !set.isEmpty()) {
            return set.contains(value);
        }
        return false;
    }

    public void removeListFacetValue(AvailableFilterFacet facet, FilterValue value) {
        Set<FilterValue> set = selectedListFacets.get(facet);
        if (set != null) {
            set.remove(value);
        }
    }

    /**
     * Drops the keys too, so getSelectedListFilters and getSelectedListFacets become empty.
     */
    public void clearSelectedListFilters() {
        selectedListFilters.clear();
        selectedListFacets.clear();
    }

    /**
     * Any filter that is not an AvailableFilter is looked up in the facet map. The sets are
     * emptied, but their keys remain.
     */
    public void clearSelectedListFilterValues(IFilter filter) {
        if (filter instanceof AvailableFilter) {
            Set<FilterValue> set = selectedListFilters.get(filter);
            if (set != null) {
                set.clear();
            }
        } else {
            Set<FilterValue> set = selectedListFacets.get(filter);
            if (set != null) {
                set.clear();
            }
        }
    }

    /**
     * Stored under the current container's id. Without a container, the info is dropped.
     */
    public void setHostedBuyerInfo(HostedBuyerInfo buyerInfo) {
        if (getContainer() == null) {
            return;
        }
        cachedHostedBuyerInfo.put(getContainer().getId(), buyerInfo);
    }

    /**
     * Needs some container to be set, but stores the ads under the given containerId. Any earlier
     * ads for that id are replaced, and the rest are grouped by display location in input order.
     * For example, ads A(top), B(bottom), C(top) give top [A, C] and bottom [B].
     */
    public void setContainerAds(int containerId, List<BannerAdInfo> ads) {
        if (getContainer() == null) {
            return;
        }
        Map<AdLocation, List<BannerAdInfo>> containerAds = cachedContainerAds.get(containerId);
        if (containerAds == null) {
            containerAds = new HashMap<>();
        }
        // The existing inner map is reused and cleared, so locations missing from the new ads lose
        // their old lists.
        cachedContainerAds.put(containerId, containerAds);
        containerAds.clear();

        for (BannerAdInfo ad : ads) {
            List<BannerAdInfo> adsList = containerAds.get(ad.getDisplayLocation());
            if (adsList == null) {
                adsList = new ArrayList<>();
                containerAds.put(ad.getDisplayLocation(), adsList);
            }
            adsList.add(ad);
        }
    }

    /**
     * Returns null when no container is set, or when nothing has been stored for the current one.
     */
    public HostedBuyerInfo getHostedBuyerInfo() {
        if (getContainer() == null) {
            return null;
        }
        return cachedHostedBuyerInfo.get(getContainer().getId());
    }

    /**
     * Looks up ads by App.getCurrentContainerId(), not getContainer(). A location has a list only
     * after an ad was added to it, so true means at least one ad exists there.
     */
    public boolean hasContainerAds(AdLocation location) {
        Map<AdLocation, List<BannerAdInfo>> containerAds = cachedContainerAds.get(App.getCurrentContainerId());
        return !(containerAds == null || containerAds.isEmpty()) && containerAds.containsKey(location);
    }

    /**
     * Rotates through a location's ads with one index shared by all locations and containers.
     * Math.min clamps an index left over from a longer list. For example, with top [A, C] starting
     * at 0, the calls return A, then C, and the index wraps to 0. If the index is 2 and bottom is
     * [B], it returns B and resets to 0.
     */
    public BannerAdInfo getNextContainerAd(AdLocation location) {
        if (!hasContainerAds(location)) {
            return null;
        }
        Map<AdLocation, List<BannerAdInfo>> containerAds = cachedContainerAds.get(App.getCurrentContainerId());
        BannerAdInfo ad = null;
        List<BannerAdInfo> adsList = containerAds.get(location);

        if (adsList != null && !adsList.isEmpty()) {
            ad = adsList.get(Math.min(nextContainerAdIndex, adsList.size() - 1));
            nextContainerAdIndex++;
            if (nextContainerAdIndex >= adsList.size()) {
                nextContainerAdIndex = 0;
            }
        }
        return ad;
    }

    /**
     * Keyed by thing id only, and dropped when no container is set.
     */
    public void setThingContactInfo(ThingContactInfo info) {
        if (getContainer() == null) {
            return;
        }
        cachedThingContactInfo.put(info.getThingId(), info);
    }

    /**
     * Returns null while no container is set, even if info for the thing is cached.
     */
    public ThingContactInfo getThingContactInfo(int thingId) {
        if (getContainer() == null) {
            return null;
        }
        return cachedThingContactInfo.get(thingId);
    }

    public AvailableFilter getSelectedListSortKey() {
        return selectedListSortKey;
    }

    public void setSelectedListSortKey(AvailableFilter key) {
        selectedListSortKey = key;
    }

    /**
     * False when no container is set or the map has no entry for it. Otherwise returns the stored
     * value for the current container.
     */
    public boolean isChatEnabled(){
        Container currentContainer = getContainer();
        if (currentContainer != null && !chatPermissions.isEmpty() && chatPermissions.containsKey(currentContainer.getId())) {
            return chatPermissions.get(currentContainer.getId());
        }
        return false;
    }

    public void setChatPermissions(HashMap<Integer, Boolean> chatPermissions) {
        this.chatPermissions = chatPermissions;
    }

    /**
     * Orders sessions by ascending start time. Collections.sort is stable, so sessions with equal
     * starts keep their search order.
     */
    private class EventProgramDateComparator implements Comparator<EventProgramItem> {

        @Override
        public int compare(EventProgramItem lhs, EventProgramItem rhs) {
            return (int) (lhs.getDateStart() - rhs.getDateStart());
        }
    }

}
