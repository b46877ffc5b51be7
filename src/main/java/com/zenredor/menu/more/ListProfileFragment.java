/*
 * Keeps paging, searching and rendering in step through shared fields: users is the one list the
 * adapter shows, page and listEnd track how far loading has got, loading blocks overlapping page
 * requests, and searchText is the term every answer is checked against. The type set in
 * retrieveData must be in place before initResources, because the title, the adapter and the first
 * request all use it. Typing reaches search through the debounce handler and restarts paging at
 * page 1. Scrolling near the bottom calls loadPage for the next page, and each callback either
 * replaces the rows or appends to them.
 */
package com.zenredor.menu.more;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.RestCallback;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.Constants;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the user's people lists in the current event, picked by the BUNDLE_INTERESTED_TYPE
 * argument: "interested_in_you", "interested", "skipped", "scanned" or "scanned_you". The list is
 * loaded page by page while scrolling, can be searched by name, and a tap opens the person's
 * profile.
 */
public class ListProfileFragment extends BaseFragmentNew {

    public static final String TAG = ListProfileFragment.class.getName();

    /**
     * Milliseconds that postDelayed waits after the last keystroke before the search runs.
     */
    private static final long SEARCH_DELAY = 400;
    // Next page is asked for when this few rows are left below the last visible one.
    private static final int LOAD_MORE_THRESHOLD = 5;

    private String type;
    /**
     * The adapter receives this same list object, so loadPage's callback only has to change it and
     * notify. A first page clears it; later pages are appended.
     */
    private final List<User> users = new ArrayList<>();
    private RecommendationAdapter adapter;

    private TextView titleTv;
    private EditText searchEt;
    private RecyclerView listRv;
    private ProgressBar progress;

    /**
     * Runs on the main looper so the delayed search may touch views. Its pending callbacks are
     * cleared on each keystroke, on the search key and in onDestroyView.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, so the first load uses the unfiltered list endpoint. search ignores a term
     * equal to this one, so clearing an already empty box reloads nothing.
     */
    private String searchText = "";
    /**
     * Last page a successful answer stored; the scroll listener asks for page + 1. For example,
     * after page 2 succeeds, the next scroll near the bottom requests page 3.
     */
    private int page = 1;
    /**
     * True from the start of a request until an answer for the current search arrives. onScrolled
     * fires many times per gesture, and this flag keeps it from requesting the same page again.
     */
    private boolean loading;
    /**
     * Set when a page comes back empty or null, after which scrolling loads nothing more; a new
     * first page resets it.
     */
    private boolean listEnd;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_list_profile;
    }

    @Override
    protected void bindView(View view) {
        titleTv = view.findViewById(R.id.list_profile_title_tv);
        searchEt = view.findViewById(R.id.list_profile_search_et);
        listRv = view.findViewById(R.id.list_profile_rv);
        progress = view.findViewById(R.id.list_profile_progress);
        view.findViewById(R.id.list_profile_back_ll).setOnClickListener(v -> onBackArrowClick());
    }

    @Override
    protected void retrieveData(Bundle args) {
        super.retrieveData(args);
        type = args.getString(Constants.BUNDLE_INTERESTED_TYPE);
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        titleTv.setText(getTitle());
        searchEt.setHint(App.data.getTranslation().searchPlaceholder);
        FontContainer.setFont(App.latoBold, titleTv);
        FontContainer.setFont(App.latoRegular, searchEt);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listRv.setLayoutManager(layoutManager);
        // The lambda reads the adapter field only when a row is tapped, so it uses the adapter
        // assigned on this line.
        adapter = new RecommendationAdapter(getContext(), users, type, position ->
                MainFragmentActivity.showNewProfileScreenFromRight(adapter.getItem(position).getId()));
        listRv.setAdapter(adapter);
        listRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 40 rows and a threshold of 5, the next page is requested once visible
                // position 35 is reached.
                if (!loading && !listEnd
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - LOAD_MORE_THRESHOLD) {
                    loadPage(page + 1);
                }
            }
        });

        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                // Pending debounced searches are dropped, so the same text isn't searched a second
                // time a moment later.
                searchHandler.removeCallbacksAndMessages(null);
                search(v.getText().toString().trim());
                return true;
            }
            return false;
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                // Only text left unchanged for SEARCH_DELAY is searched.
                searchHandler.removeCallbacksAndMessages(null);
                // s is the live Editable and is only read when the task runs, so the search uses
                // the text as it stands after the delay.
                searchHandler.postDelayed(() -> search(s.toString().trim()), SEARCH_DELAY);
            }
        });

        // The first page loads with an empty search term and shows the spinner.
        loadPage(1);
    }

    @Override
    public void setFragment() {}

    @Override
    public void onDestroyView() {
        // Drops any pending search so none calls loadPage after the view is gone.
        searchHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private String getTitle() {
        // A missing or unknown type gives an empty title.
        if (type == null) return "";
        switch (type) {
            case "interested_in_you":
                return App.data.getTranslation().homeInterestedInYou;
            case "interested":
                return App.data.getTranslation().homeInterested;
            case "skipped":
                return App.data.getTranslation().homeSkipped;
            case "scanned":
                return App.data.getTranslation().scannedListLabel;
            case "scanned_you":
                return App.data.getTranslation().scannedByListLabel;
            default:
                return "";
        }
    }

    /** A new search term starts the list again from its first page. */
    private void search(String text) {
        if (text.equals(searchText)) return;
        searchText = text;
        loadPage(1);
    }

    private void loadPage(final int requestedPage) {
        // Captured so each callback can tell whether its answer still belongs to the current term.
        // search updates searchText before it calls loadPage, so this holds the new term.
        final String requestedSearch = searchText;
        loading = true;
        // The spinner shows only for a first page, that is the initial load or a new search; later
        // pages load without it.
        if (requestedPage == 1) progress.setVisibility(View.VISIBLE);

        RestCallback<List<User>> callback = new RestCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> result) {
                // An answer for a search term that has since changed is dropped.
                if (!requestedSearch.equals(searchText) || getActivity() == null) return;
                // The flag is cleared only by an answer for the current term; a dropped stale
                // answer leaves it to the newer request.
                loading = false;
                progress.setVisibility(View.GONE);
                // page moves forward only on success, so after a failure the next scroll asks for
                // the same page again.
                page = requestedPage;
                // Clearing here, rather than when the request starts, keeps the old rows on screen
                // until the new first page arrives.
                if (requestedPage == 1) users.clear();
                // An empty page is the end of the list, so scrolling asks for no more.
                listEnd = result == null || result.isEmpty();
                if (result != null) users.addAll(result);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String message) {
                // Same staleness check as in onSuccess. The error is shown and loading is reset,
                // so a later scroll retries the page.
                if (!requestedSearch.equals(searchText) || getActivity() == null) return;
                loading = false;
                progress.setVisibility(View.GONE);
                showAndLogError(message);
            }

            @Override
            public void onNetworkError(Throwable t) {
                if (!requestedSearch.equals(searchText) || getActivity() == null) return;
                loading = false;
                progress.setVisibility(View.GONE);
                showAndLogError(t);
            }
        };

        // Read for each request, so the list follows whatever event is current at that moment.
        long containerId = App.getCurrentContainerId();
        // An empty term uses the plain list endpoint. Any other term uses the search endpoint with
        // the same type and page.
        if (requestedSearch.isEmpty()) {
            RetrofitApiWrapper.getInstance().getInterestList(type, containerId, requestedPage, callback);
        } else {
            RetrofitApiWrapper.getInstance().getInterestedSearchList(type, containerId, requestedSearch, requestedPage, callback);
        }
    }
}
