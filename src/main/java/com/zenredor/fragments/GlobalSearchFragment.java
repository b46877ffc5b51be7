/*
 * Shows paged user search results for the current container and opens a profile when a result is
 * tapped. A GlobalSearchEvent starts a new search at page 1, and scrolling to the bottom asks for
 * the next page of the same text. Each request is tagged with a generation number, so replies from
 * superseded searches are ignored. The loading flag blocks overlapping page requests, and
 * listEmpty stops paging once a page comes back empty.
 */
package com.zenredor.fragments;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.RestCallback;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.adapters.GlobalSearchAdapter;
import com.zenredor.eventbus.GlobalSearchEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class GlobalSearchFragment extends BaseFragmentNew implements GlobalSearchAdapter.OnUserClickedListener {

    private static GlobalSearchFragment instance;

    private RecyclerView recyclerView;

    private GlobalSearchAdapter adapter;
    private LinearLayoutManager layoutManager;

    private String searchText;
    /**
     * Pages start at 1; page 1 replaces the list and later pages append to it.
     */
    private int page = 1;
    private int visibleItemCount = -1;
    private int totalItemCount = -1;
    private int pastVisiblesItems = -1;
    private boolean listEmpty = false;
    private boolean loading = false;
    /**
     * Raised on each new search; each callback compares it with the value captured when its
     * request was sent.
     */
    private int searchGeneration = 0;

    private List<User> searchResults = new ArrayList<>();


    public static GlobalSearchFragment getInstance() {
        if (instance == null) {
            instance = new GlobalSearchFragment();
        }
        return instance;
    }


    @Override
    public void initResources(View view) {
        adapter = new GlobalSearchAdapter(Collections.EMPTY_LIST, this);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls trigger paging, and a scroll at the bottom requests
                // another page unless a request is already pending.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    // Example: 10 rows on screen, the first at position 15 and 25 items in total
                    // gives 25 >= 25, so the next page is requested.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!listEmpty && !loading) {
                            page++;
                            // Before the first search event searchText is null, so a scroll here
                            // only raises page; the next search sets it back to 1.
                            if (!TextUtils.isEmpty(searchText))
                                doSearch(searchText, page);
                        }

                    }
                }
            }
        });
    }


    @Subscribe
    public void onGlobalSearch(GlobalSearchEvent event) {
        // Clearing before the request empties the list on screen at once. Setting searchText after
        // doSearch is harmless, since this request takes the text as a parameter.
        searchResults.clear();
        adapter.notifyDataSetChanged();
        page = 1;
        searchGeneration++;
        doSearch(event.getText(), page);
        searchText = event.getText();
    }

    private void doSearch(String text, final int page) {
        listEmpty = false;
        loading = true;
        final int generation = searchGeneration;
        RetrofitApiWrapper.getInstance().doGlobalSearch(App.data.getContainer().getId(), text, page, new RestCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                // A reply to an older search is dropped without touching loading, which now
                // belongs to the newer request.
                if (generation != searchGeneration)
                    return;
                loading = false;
                // Page 1 replaces the list.
                if (page == 1)
                    searchResults.clear();
                searchResults.addAll(users);
                adapter.setSearchResults(searchResults);
                adapter.notifyDataSetChanged();

                // An empty page sets listEmpty, which stops scroll paging until the next doSearch
                // resets it.
                if (users.size() == 0)
                    listEmpty = true;
            }


            @Override
            public void onError(int i, String errorMessage) {
                // Only the current search's failure releases loading; the list and page are left
                // as they are.
                if (generation == searchGeneration)
                    loading = false;
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                if (generation == searchGeneration)
                    loading = false;
                throwable.printStackTrace();
            }
        });
    }


    @Override
    public void onUserClicked(User user) {
        // A null user skips navigation, and the keyboard is hidden in both cases.
        if (user != null) {
            MainFragmentActivity.showNewProfileScreenFromRight(user.getId().intValue());
        }
        hideKeyboard();
    }


    @Override
    protected void bindView(View view) {
        recyclerView = view.findViewById(R.id.recycler);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_global_search;
    }

    @Override
    public void setFragment(){

    }

}
