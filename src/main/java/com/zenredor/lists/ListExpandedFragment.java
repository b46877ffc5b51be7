/*
 * Shows one list whose address arrives as the "url" argument, with paging, sorting, filtering and
 * two debounced search fields. Premium featured items are fetched first, and their callback then
 * loads the regular list. That list comes either from the plain url through getData or from the
 * filtered-search endpoint, whose results arrive later as a FilteredSearchCompleteEvent. List
 * contents are shared through App.data, keyed by this fragment's url, and the adapter is refilled
 * from there or from searchResultsList. initResources reads the views found in bindView and parses
 * the url before anything else, so bindView has to run before it.
 */
package com.zenredor.lists;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.RestCallback;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.GenericModel;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.action.ActionDoListFilterEvent;
import com.zenredor.eventbus.action.ActionDoListSortEvent;
import com.zenredor.eventbus.action.ActionEventProgramSearchEvent;
import com.zenredor.eventbus.action.ActionHideKeyboard;
import com.zenredor.eventbus.action.ActionListSearchEvent;
import com.zenredor.eventbus.filters.AvailableFacetsLoadedEvent;
import com.zenredor.eventbus.filters.AvailableFiltersLoadedEvent;
import com.zenredor.eventbus.filters.FilteredSearchCompleteEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.fragments.EventFilterFragment;
import com.zenredor.fragments.ListFilterFragment;
import com.zenredor.fragments.SortFragment;
import com.zenredor.networking.ListFilterEndpoint;
import com.zenredor.ui.AlphabeticThingComparator;
import com.zenredor.ui.SearchAndFilterView;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the SearchAndFilterView listener, so the bar's filter, sort, clear and cancel actions
 * call back into this fragment.
 */
public class ListExpandedFragment
        extends BaseFragmentNew
        implements SearchAndFilterView.SearchAndFilterListener {

    /**
     * Query parameter name skipped when the url's parameters are copied, because the page number
     * is passed to every request separately.
     */
    public static final String URL_PART_PAGE_NUMBER = "page";
    public static final String URL_PART_TYPE_ID = "type_id";
    /**
     * Its presence in the url turns group sorting on, and its value is a comma-separated list of
     * numeric group ids such as "3,5".
     */
    public static final String URL_PART_GROUP_SORTING = "group_id_order";

    /**
     * Names that processUrlAndStoreParams leaves out of storedUrlParams, built through
     * double-brace initialisation, which creates an anonymous ArrayList subclass.
     */
    private static final List<String> URL_PARTS_IGNORED = new ArrayList<String>(){{
        add(URL_PART_GROUP_SORTING);
        add(URL_PART_PAGE_NUMBER);
    }};

    public static final String TAG = ListExpandedFragment.class.getName();
    /**
     * One-based page for the plain list and for the filtered search. New queries reset it to 1,
     * and the scroll listener increments it.
     */
    public int page = 1;
    /**
     * Page used only by getOldSearchData. It moves together with page while scrolling and is reset
     * by searchData and onSearchAction.
     */
    public int searchPage = 1;
    public ListExpandedAdapter listExpandedAdapter;
    public String url = "";
    public String layout = "";
    public String searchText = "";
    public LinearLayoutManager mLayoutManager;
    private RecyclerView listExpandedRv;
    private EditText searchEt;
    /**
     * Scroll snapshot used to detect the end of the list. loadedPremiumItemsCount holds the size
     * of the last premium response.
     */
    private int visibleItemCount, totalItemCount, pastVisiblesItems, loadedPremiumItemsCount;
    private String title;
    private ProgressBar listExpandProgress;
    private ProgressBar listSearchPb;
    private FrameLayout loadingAnimationFl;
    private ImageView activityMainLoadingDotIv;
    private ImageView activityMainLoadingEdgeIv;
    private Animation pulse;
    private ImageButton searchClearButton;
    /**
     * Starts false, so scrolling cannot request another page before a first page has arrived. It
     * is set true in getData's success callback and in onFilteredSearchComplete, and set false
     * again when the next page is requested.
     */
    private boolean isPreviousPageCallComplete;

    // Stored from url
    private String listTypeId;
    /**
     * True when the url text contains the group sorting parameter name. It decides whether
     * groupSortIds is parsed and whether the group sort key is preselected.
     */
    private boolean canBeGroupSorted;

    /**
     * Set when the latest page came back with no items, which stops the scroll listener from
     * asking for more.
     */
    private boolean listEmpty = false;

    private Toolbar toolbar;
    private LinearLayout toolbarBackArrowLl;
    private AlphabeticThingComparator alphabeticThingComparator;

    /**
     * Accumulates filtered-search pages. It is cleared whenever filters, sort or search text
     * change, so page 1 starts a fresh list.
     */
    private final List<GenericModel> searchResultsList = new ArrayList<>();

    // assigned in processUrlAndStoreParams()
    private final List<Long> groupSortIds = new ArrayList<>();
    /**
     * The url's remaining query parameters, for example type_id=7, sent with every filtered search
     * so results stay within this list's scope.
     */
    private final Map<String, String> storedUrlParams = new HashMap<>();
    private SearchAndFilterView searchAndFilterView;
    private StickyRecyclerHeadersDecoration headersDecor;
    private EditText globalSearch;
    private ImageButton clearSearchButton;


    /**
     * Debounced search for the in-list field. It reads the field's text when it runs, not when it
     * is posted.
     */
    Runnable searchRunnable;
    /**
     * The pending toolbar search post, kept so the next keystroke can cancel it before it fires.
     */
    private Runnable globalSearchRunnable;
    private TextView searchCancelButton;
    private ViewGroup searchContainer;
    private View searchTopContainer;
    /**
     * Shared by both search fields for their delayed posts. It is created in initResources before
     * initSearchToolbar installs the watcher that uses it.
     */
    Handler searchHandler;

    /**
     * Styles the toolbar search with the global colour and installs its text, focus and
     * editor-action listeners.
     */
    private void initSearchToolbar() {
        clearSearchButton.setColorFilter(Properties.getInstance().getGlobalColor());
        searchCancelButton.setTextColor(Properties.getInstance().getGlobalColor());
        SpannableStringBuilder searchPlaceholderBuilder = new SpannableStringBuilder();
        searchPlaceholderBuilder.append(" ");
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same icon resource.
        Drawable searchImage = App.getInstance().getDrawable(R.drawable.search_icon).mutate();
        searchImage.setBounds(0, 0, searchImage.getIntrinsicWidth(), searchImage.getIntrinsicHeight());
        UIUtils.setDrawableTint(searchImage, UIUtils.lighten(Properties.getInstance().getGlobalColor(), 0.3));
        ImageSpan imageSpan = new ImageSpan(searchImage);
        // The single space appended above is covered by an ImageSpan over range 0 to 1, so the
        // hint begins with the tinted icon in place of that character.
        searchPlaceholderBuilder.setSpan(imageSpan, searchPlaceholderBuilder.length() - " ".length(), searchPlaceholderBuilder.length(), 0);
        // The hint is the placeholder translation followed by the list's name, falling back to the
        // attendee list title when no "name" argument was given.
        searchPlaceholderBuilder.append(App.data.getTranslation().searchPlaceholder).append(" ").append(TextUtils.isEmpty(title) ? App.data.getTranslation().attendeeListTitle : title);
        globalSearch.setHint(searchPlaceholderBuilder);
        globalSearch.setTextColor(Properties.getInstance().getGlobalColor());
        globalSearch.setHintTextColor(Properties.getInstance().getGlobalColor());
        // The cast only succeeds when the container's background is a LayerDrawable, for example a
        // layer-list.
        UIUtils.setDrawableLayer1GlobalTint((LayerDrawable) searchTopContainer.getBackground());
        globalSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The toolbar search posts a search event 1000 ms after the last change once there
                // are 3 or more characters. The event is handled by onSearchAction.
                searchHandler.removeCallbacks(globalSearchRunnable);
                // Shorter text only cancels the pending post. Deleting back to two characters
                // therefore stops a search that had not fired yet, and no request is sent.
                if (s.length() >= 3) {
                    // Captured on each change, so the delayed event carries the text exactly as it
                    // was when posted.
                    final String term = s.toString();
                    globalSearchRunnable = () -> EventBus.getDefault().post(new ActionListSearchEvent(term));
                    searchHandler.postDelayed(globalSearchRunnable, 1000);
                }
                if (s.length() > 0) {

                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        globalSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the text moves from centred to left and the cancel button appears.
                // cancelSearch restores the centred, idle look.
                if (hasFocus) {
                    globalSearch.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    clearSearchButton.setVisibility(globalSearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
                    searchCancelButton.setVisibility(View.VISIBLE);
                }
            }
        });
        globalSearch.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // The keyboard's search key only hides the keyboard, because searching already follows
            // from the text watcher's delayed post. Returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(globalSearch.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        });
        searchCancelButton.setText(App.data.getTranslation().utilCancel);
    }


    /**
     * Method to initialize what you need with the created view.
     */
    @Override
    public void initResources(View rootView) {
        // The url argument is required, since canBeGroupSorted calls contains on it. The layout
        // argument selects the adapter's row layout.
        this.url = getArguments().getString("url");
        this.layout = getArguments().getString("layout");
        this.title = getArguments().getString("name");
        page = 1;
        // Must run before the sort setup below, which reads canBeGroupSorted and groupSortIds.
        processUrlAndStoreParams();

        searchAndFilterView.setCanBeGroupSorted(canBeGroupSorted);
        searchAndFilterView.refreshFilterUI();
        // Filters left from a previously opened list are dropped. The sort key then becomes the
        // group sort when the url allows it, and none otherwise.
        App.data.clearSelectedListFilters();
        if (canBeGroupSorted) {
            // GROUP_FILTER is reached through the class, so it is one instance shared by every
            // list that selects group sorting.
            SortFragment.GROUP_FILTER.setGroupSortIds(groupSortIds);
            App.data.setSelectedListSortKey(SortFragment.GROUP_FILTER);
        } else {
            App.data.setSelectedListSortKey(null);
        }

        this.pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        activityMainLoadingEdgeIv.setVisibility(View.VISIBLE);
        activityMainLoadingEdgeIv.startAnimation(pulse);
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                searchText = searchEt.getText().toString();
                searchData();
            }
        };
        searchHandler = new Handler();
        searchEt.setHint(App.data.getTranslation().exhibitorListSearchForName);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchClearButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
                if (searchHandler != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                // Example: typing "abc" and pausing runs searchRunnable 1000 ms later. Clearing
                // the field reloads page 1 of the plain list at once. One or two characters only
                // cancel the pending search.
                if (s.toString().length() >= 3) {
                    searchHandler.postDelayed(searchRunnable, 1000);
                } else if (s.toString().length() == 0) {
                    page = 1;
                    getData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The adapter starts with whatever App.data holds for this url, so rows loaded earlier
        // show before the requests return.
        listExpandedAdapter = new ListExpandedAdapter(getActivity(), App.data.getThingsList(this.url), this.layout, new ListExpandedAdapter.OnListExpandedAdapterListener() {
            @Override
            public void onItemPressed(int position) {
                // Guards against a tap on a position the adapter no longer has after its data was
                // replaced.
                if (listExpandedAdapter.getItemCount() > position) {
                    MainFragmentActivity.showNewProfileScreenFromRight(listExpandedAdapter.getItem(position).getmUserId());
                }
            }
        });
        if (canBeGroupSorted) {
            // This runs only for group-sortable urls. Group headers are used when the selected
            // key's key is "key_temp_group".
            listExpandedAdapter.setSorted(App.data.getSelectedListSortKey() != null);
            listExpandedAdapter.setGroupSorted("key_temp_group".equals(App.data.getSelectedListSortKey().getKey()));
        }

        listExpandedRv.setAdapter(listExpandedAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        listExpandedRv.setLayoutManager(mLayoutManager);

        headersDecor = new StickyRecyclerHeadersDecoration(listExpandedAdapter);
        listExpandedRv.addItemDecoration(headersDecor);
        // Deferred until after the next layout pass, so the sticky headers are recomputed against
        // rows that have been laid out.
        listExpandedRv.post(new Runnable() {
            public void run() {
                listExpandedRv.invalidateItemDecorations();
                headersDecor.invalidateHeaders();
            }
        });

        listExpandedRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // Example: with 10 items loaded, 6 children visible and the first visible at
                    // position 4, 6 + 4 >= 10, so the next page is requested.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!listEmpty && isPreviousPageCallComplete) {
                            ListExpandedFragment.this.page++;
                            ListExpandedFragment.this.searchPage++;
                            loadDataOrSearchData();
                            // Cleared right after the request, so further scroll events ask for
                            // nothing until a success callback sets it again.
                            isPreviousPageCallComplete = false;
                        }
                    }
                }
            }
        });

        // Load things
        getFeaturedThingsData();
        // get filters
        getFilters();

        //init listFilterView
        searchAndFilterView.setSearchAndFilterListener(this);
        searchAndFilterView.setFilterType(SearchAndFilterView.FILTER_TYPE.LISTS);
        searchAndFilterView.refreshFilterUI();
        initSearchToolbar();
    }


    private void loadDataOrSearchData() {
        listExpandedAdapter.setSorted(App.data.getSelectedListSortKey() != null);
        boolean searchFilterSet = searchAndFilterView.hasSearchText();
        boolean remoteFilterSet = App.data.getTotalSelectedListFiltersCount() > 0;
        boolean localSortingSet = App.data.getSelectedListSortKey() != null;
        // The plain list url (with the featured items on top) serves the list while no search
        // text, no remote filter and no sort key are set. Otherwise the filtered-search endpoint
        // serves the request.
        boolean useOldSystem = !(searchFilterSet || remoteFilterSet || localSortingSet) && !SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey());

        // Example: no search text, no filters and no sort key sends the request to getData.
        // Selecting a single filter routes the same page through doFilteredSearch instead.
        if (useOldSystem) {
            getData();
        } else {
            doFilteredSearch(searchAndFilterView.getSearchText());
        }
    }

    /**
     * Example: "...?type_id=7&group_id_order=3,5&page=2" gives listTypeId "7", groupSortIds [3, 5]
     * and storedUrlParams {type_id=7}. An exception, such as a non-numeric id, is printed, and the
     * remaining steps are skipped, so storedUrlParams keeps its earlier contents.
     */
    private void processUrlAndStoreParams() {
        canBeGroupSorted = canBeGroupSorted();
        try {
            Uri uri = Uri.parse(this.url);
            listTypeId = uri.getQueryParameter(URL_PART_TYPE_ID);
            Set<String> queryParamNames = uri.getQueryParameterNames();
            if (canBeGroupSorted) {
                String groupSortIdsString = uri.getQueryParameter(URL_PART_GROUP_SORTING);
                String[] groupSortIdStrings = groupSortIdsString.split(",");
                groupSortIds.clear();
                for(String eachString : groupSortIdStrings) {
                    groupSortIds.add(Long.parseLong(eachString));
                }
            }
            storedUrlParams.clear();
            for(String eachName : queryParamNames) {
                if(URL_PARTS_IGNORED.contains(eachName)) {
                    continue;
                }
                String nameValue = uri.getQueryParameter(eachName);
                storedUrlParams.put(eachName, nameValue);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canBeGroupSorted() {
        // A plain substring test on the whole url, not a lookup of the parsed query parameter.
        return this.url.contains(URL_PART_GROUP_SORTING);
    }

    /**
     * Only sends the request. The result arrives later as an AvailableFiltersLoadedEvent.
     */
    private void getFilters() {
        ListFilterEndpoint.getInstance().getAvailableFilters(listTypeId);
        searchAndFilterView.showProgress();
    }

    /**
     * Returns the toolbar search to its idle look. setText("") runs the text watcher, which
     * cancels any pending delayed toolbar search.
     */
    private void cancelSearch(View v) {
        globalSearch.setGravity(Gravity.CENTER);
        clearSearchButton.setVisibility(View.GONE);
        searchCancelButton.setVisibility(View.GONE);
        hideKeyboard();
        globalSearch.setText("");
        globalSearch.clearFocus();

    }

    @Subscribe
    public void onFiltersLoaded(AvailableFiltersLoadedEvent event) {
        // Second step of the filter chain. Facets are requested for the same type id once the
        // filters have arrived.
        ListFilterEndpoint.getInstance().getAvailableFacets(listTypeId);
    }

    @Subscribe
    public void onHideKeyboardEvent(ActionHideKeyboard event) {
        hideKeyboard();
    }


    @Subscribe
    public void onFiltersChanged(ActionDoListFilterEvent event) {
        searchAndFilterView.refreshFilterUI();
        // The page and the accumulated results are reset before reloading, so the new filter
        // selection starts from page 1.
        page = 1;
        searchResultsList.clear();
        loadDataOrSearchData();
    }

    @Subscribe
    public void onSortChanged(ActionDoListSortEvent event) {
        searchAndFilterView.refreshFilterUI();
        // Same reset as for a filter change, so results sorted under the old key are not mixed
        // with the new ones.
        page = 1;
        searchResultsList.clear();
        loadDataOrSearchData();
    }

    @Subscribe
    public void onSearchAction(ActionListSearchEvent event) {
        // Toolbar searches always use the filtered endpoint, whether or not filters or sorting are
        // set, and both page counters restart at 1.
        page = 1;
        searchPage = 1;
        searchResultsList.clear();
        doFilteredSearch(event.getSearchText());
    }

    @Subscribe
    public void onFacetsLoaded(AvailableFacetsLoadedEvent event) {
        searchAndFilterView.hideProgress();
    }

    @Subscribe
    public void onApiCallFailed(ApiCallFailedEvent event) {
        // Any failed API call reported on the bus hides the whole search-and-filter bar.
        searchAndFilterView.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        // Null when the view was never bound, in which case there is no animation to stop.
        if (activityMainLoadingEdgeIv != null) {
            activityMainLoadingEdgeIv.clearAnimation();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the bar so it shows filter and sort changes made in the fragments opened from
        // it.
        searchAndFilterView.refreshFilterUI();
    }

    /**
     * Sends a search for the current page. Group information is included only when the url allows
     * group sorting and group sort is the selected key. The results arrive as a
     * FilteredSearchCompleteEvent.
     */
    public void doFilteredSearch(String searchString) {
        String groupSortInfo = null;
        if(canBeGroupSorted && SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey())) {
            groupSortInfo = generateGroupSortInfo();
        }
        ListFilterEndpoint.getInstance().doSearchAndFiltersAndSort(searchString, filterActive(), groupSortInfo, storedUrlParams, page);
    }

    private boolean filterActive() {
        // False for a null url or one containing "/registered", and true for any other url.
        return this.url!=null && !this.url.contains("/registered");
    }

    private String generateGroupSortInfo() {
        // Returns the raw parameter value, for example "3,5", not the parsed groupSortIds.
        return Uri.parse(this.url).getQueryParameter(URL_PART_GROUP_SORTING);
    }

    /**
     * Appends the arriving page to searchResultsList. With no sort key, the whole accumulated list
     * is re-sorted alphabetically, so new items are merged into place rather than added at the
     * end. listEmpty reflects only this page.
     */
    @Subscribe
    public void onFilteredSearchComplete(FilteredSearchCompleteEvent event) {
        loadingAnimationFl.setVisibility(View.GONE);
        isPreviousPageCallComplete = true;
        searchResultsList.addAll(event.getThings());
        if (App.data.getSelectedListSortKey() == null) {
            alphabeticThingComparator = new AlphabeticThingComparator();
            Collections.sort(searchResultsList, alphabeticThingComparator);
        }
        listEmpty = event.getThings().size() == 0;
        listExpandedAdapter.setSorted(App.data.getSelectedListSortKey() != null);
        listExpandedAdapter.setGroupSorted(SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey()));
        // An empty featured list is passed, so filtered results show no featured section.
        listExpandedAdapter.setArrayList(searchResultsList, new ArrayList<>());
        listExpandedAdapter.notifyDataSetChanged();
        listExpandedRv.post(new Runnable() {
            public void run() {
                listExpandedRv.invalidateItemDecorations();
                headersDecor.invalidateHeaders();
            }
        });
    }

    public void getFeaturedThingsData() {
        listExpandProgress.setVisibility(View.VISIBLE);
        loadedPremiumItemsCount = 0;
        // Example: ".../thing/detail?type_id=7" becomes
        // ".../thing/promoted/detail?type_id=7&promotion_level=premium", requested with the
        // current page.
        RetrofitApiWrapper.getInstance().getGenericUrl(this.url
                .replace("registered/", "registered/promoted/")
                .replace("thing/detail", "thing/promoted/detail") + "&promotion_level=premium", page, new RestCallback<List<GenericModel>>() {
            @Override
            public void onSuccess(List<GenericModel> value) {
                listExpandProgress.setVisibility(View.GONE);
                // Replaces, rather than extends, the featured items stored for this url before the
                // regular list is loaded.
                App.data.getFeaturedThingsList(ListExpandedFragment.this.url).clear();
                App.data.getFeaturedThingsList(ListExpandedFragment.this.url).addAll(value);
                loadedPremiumItemsCount = value.size();
                loadDataOrSearchData();
            }

            @Override
            public void onError(int httpCode, String message) {
                listExpandProgress.setVisibility(View.GONE);
                Log.e(TAG, String.valueOf(message));
                getData();
            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                listExpandProgress.setVisibility(View.GONE);
                loadingAnimationFl.setVisibility(View.GONE);
                if(t instanceof NoInternetException) {
                    // Try getting cached data
                    listExpandedAdapter.setArrayList(processFeaturedItems(App.data.getThingsList(layout)), App.data.getFeaturedThingsList(layout));
                    listExpandedAdapter.notifyDataSetChanged();
                }
                // Reuses onError, so a network failure also ends in a getData call after the
                // cached rows are shown.
                onError(100, t.getMessage());
            }
        });
    }

    /**
     * Loads the current page of the plain url into App.data and redraws the list through
     * refreshList.
     */
    public void getData() {
        listExpandProgress.setVisibility(View.VISIBLE);
        RetrofitApiWrapper.getInstance().getGenericUrl(this.url, page, new RestCallback<List<GenericModel>>() {
            @Override
            public void onSuccess(List<GenericModel> value) {
                if (null != loadingAnimationFl) {
                    listExpandProgress.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
                listEmpty = value.size() == 0;
                isPreviousPageCallComplete = true;
                // Page 1 replaces the stored list, and later pages extend it. Example: pages of 20
                // leave 40 items after page 2.
                if (page == 1) {
                    App.data.getThingsList(ListExpandedFragment.this.url).clear();
                }
                App.data.getThingsList(ListExpandedFragment.this.url).addAll(value);
                refreshList();
            }

            @Override
            public void onError(int httpCode, String message) {
                if (null != loadingAnimationFl) {
                    listExpandProgress.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                listExpandProgress.setVisibility(View.GONE);
                loadingAnimationFl.setVisibility(View.GONE);
                // Without a connection, the rows stored for this url are shown, with labelled
                // items placed first by processFeaturedItems.
                if(t instanceof NoInternetException) {
                    // Try getting cached data
                    listExpandedAdapter.setArrayList(processFeaturedItems(App.data.getThingsList(ListExpandedFragment.this.url)), App.data.getFeaturedThingsList(ListExpandedFragment.this.url));
                    listExpandedAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Sorts the list stored for this url in place with alphabeticThingComparator and shows it with
     * its featured items. onClearFilters and onSearchCancel also use it to restore the plain list.
     */
    private void refreshList() {
        Collections.sort(App.data.getThingsList(this.url), alphabeticThingComparator);
        listExpandedAdapter.setArrayList(App.data.getThingsList(this.url), App.data.getFeaturedThingsList(this.url));
        listExpandedAdapter.notifyDataSetChanged();
        listExpandedRv.post(new Runnable() {
            public void run() {
                listExpandedRv.invalidateItemDecorations();
                headersDecor.invalidateHeaders();
            }
        });
    }

    // Items with a promotion label come first, followed by the full list
    private List<GenericModel> processFeaturedItems(List<GenericModel> items) {
        // An item is added once for each promotion entry that has a "label" key, so it appears in
        // the front part and again in the full list.
        List<GenericModel> featured = new ArrayList<>();
        for(GenericModel eachItem : items) {
            for (Map<String, String> eachPromotionInfo : eachItem.getPromotionLocation()) {
                if (eachPromotionInfo.containsKey("label")) {
                    featured.add(eachItem);
                }
            }
        }
        featured.addAll(items);
        return featured;
    }

    private void clearSearch(View v) {
        // Clearing the text runs the in-list watcher, which resets page to 1 and calls getData.
        searchEt.getText().clear();

    }

    /**
     * Empty search text reloads the plain list, and anything else goes to the older search url.
     * Both page counters restart at 1.
     */
    public void searchData() {
        page = 1;
        searchPage = 1;
        if (searchText.length() == 0) {
            this.listExpandedAdapter.notifyDataSetChanged();
            this.getData();
        } else {
            getOldSearchData();
        }
    }


    public void getOldSearchData() {
        // Example: ".../list?type_id=7" with "a b" becomes ".../list?type_id=7&search=a%20b". A
        // url without "?" gets "?search=" instead.
        String searchUrl = this.url;
        if (this.url.contains("?")) {
            searchUrl += "&search=";
        } else {
            searchUrl += "?search=";
        }
        searchUrl += Uri.encode(this.searchText);

        listSearchPb.setVisibility(View.VISIBLE);
        RetrofitApiWrapper.getInstance().getGenericUrl(searchUrl, searchPage, new RestCallback<List<GenericModel>>() {
            @Override
            public void onSuccess(List<GenericModel> value) {
                if (null != listSearchPb) {
                    listSearchPb.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
                // An empty page only sets listEmpty and leaves the rows already on screen. A
                // non-empty page replaces them, with no featured section.
                if (value.size() == 0) {
                    listEmpty = true;
                } else {
                    listEmpty = false;
                    listExpandedAdapter.setArrayList(value, new ArrayList<>());
                    listExpandedAdapter.notifyDataSetChanged();
                    headersDecor.invalidateHeaders();
                }
            }

            @Override
            public void onError(int httpCode, String message) {
            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                listSearchPb.setVisibility(View.GONE);
                loadingAnimationFl.setVisibility(View.GONE);
                if(t instanceof NoInternetException) {
                    // Try getting cached data
                    listExpandedAdapter.setArrayList(App.data.getThingsList(ListExpandedFragment.this.url), App.data.getFeaturedThingsList(ListExpandedFragment.this.url));
                    listExpandedAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * The toolbar back arrow leaves this screen and hides the keyboard.
     */
    private void onViewClicked() {
        getMainFragmentActivity().popBackStack();
        getMainFragmentActivity().hideKeyboard();
    }

    @Override
    public void onFiltersClick() {
        ListFilterFragment fragment = new ListFilterFragment();
        Bundle args = new Bundle();
        // Opens the filter screen from the bottom with empty arguments.
        getMainFragmentActivity().addFragment(fragment, args, ListFilterFragment.class.getName(), "Bottom", "Bottom");
    }

    @Override
    public void onSortClick() {
        SortFragment fragment = new SortFragment();
        Bundle args = new Bundle();
        // Tells the sort screen whether the group sort option applies to this list.
        args.putBoolean("ARGS_IS_GROUP_SORTED", canBeGroupSorted);

        getMainFragmentActivity().addFragment(fragment, args, SortFragment.class.getName(), "Bottom", "Bottom");
    }

    /**
     * Empties the toolbar search and posts an event-program search event with null text before
     * running the cancel handling.
     */
    private void onSearchTextClear(View view) {
        globalSearch.setText("");
        EventBus.getDefault().post(new ActionEventProgramSearchEvent(null));
        onSearchCancel();
    }

    @Override
    public void onSearchClick() {}

    /**
     * Clears the selected filters and redraws from the stored plain list, without sending a new
     * request.
     */
    @Override
    public void onClearFilters() {
        App.data.clearSelectedListFilters();
        searchAndFilterView.refreshFilterUI();
        refreshList();
    }
    /**
     * Hides the keyboard and shows the stored plain list again in place of search results.
     */
    @Override
    public void onSearchCancel() {
        hideKeyboard();
        refreshList();
    }

    @Override
    public void setFragment() {}

    /**
     * Finds the views and wires the click handlers. initResources reads these fields, so this has
     * to run first.
     */
    @Override
    protected void bindView(View rootView) {
        toolbarBackArrowLl = rootView.findViewById(R.id.toolbar_back_arrow_container);
        toolbar = rootView.findViewById(R.id.toolbar);

        searchEt = rootView.findViewById(R.id.search_et);
        activityMainLoadingEdgeIv = rootView.findViewById(R.id.activity_main_loading_edge_iv);
        activityMainLoadingDotIv = rootView.findViewById(R.id.activity_main_loading_dot_iv);
        loadingAnimationFl = rootView.findViewById(R.id.loading_animation_fl);
        listExpandedRv = rootView.findViewById(R.id.attendee_list_rv);
        listExpandProgress = rootView.findViewById(R.id.attendee_list_pb);
        listSearchPb = rootView.findViewById(R.id.search_pb);
        searchClearButton = rootView.findViewById(R.id.search_clear_button);
        searchAndFilterView = rootView.findViewById(R.id.search_and_filter_view);
        globalSearch = rootView.findViewById(R.id.global_search);
        clearSearchButton = rootView.findViewById(R.id.top_toolbar_clear_search);
        searchContainer = rootView.findViewById(R.id.search_container);
        searchCancelButton = rootView.findViewById(R.id.top_toolbar_search_cancel_button);
        searchTopContainer = rootView.findViewById(R.id.search_top_container);
        searchCancelButton.setOnClickListener(v -> {
            cancelSearch(v);
        });
        searchClearButton.setOnClickListener(v -> {
            clearSearch(v);
        });
        toolbarBackArrowLl.setOnClickListener(view -> onViewClicked());
        clearSearchButton.setOnClickListener(v -> {
            onSearchTextClear(v);
        });
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_list_expanded;
    }

}
