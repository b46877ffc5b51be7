/*
 * Shows a community picker with a joined list and a discover list, swapped by a ViewSwitcher, plus
 * a search list fed by the API. initResources wires the views, the two tab buttons, the search box
 * and three adapters. The joined and discover adapters read the app-wide lists in App.data, while
 * the search adapter reads this fragment's own searchResults. setFragment then asks the API for
 * both shared lists, moves the currently swiped community to the front and updates the tabs. The
 * callbacks clear and refill those same list objects before notifying the adapters. While the view
 * exists, a local broadcast named LOCALBROADCAST_COMMUNITY triggers a redraw and a reload of the
 * joined communities.
 */
package com.zenredor.menu.swipe.Community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.CommunityDiscoverAdapter;
import com.zenredor.util.adapters.CommunityJoinedAdapter;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment displaying the communities
 */
public class CommunityFilterDialogFragment extends BaseFragmentNew {

    /**
     * Used as the log tag for the error and debug logs below.
     */
    public static final String TAG = CommunityFilterDialogFragment.class.getSimpleName();

    /**
     * searchClearButton is found in bindView, not in initResources, yet the text watcher and
     * searchCommunities both change its visibility.
     */
    private View closeBtn, searchClearButton;
    private Button joinedBtn, discoverBtn;
    private EditText searchEt;
    private ListView joinedLv, discoverLv, searchLv;
    private ViewSwitcher communityVs;
    private FrameLayout notFoundFl;
    private TextView notFoundTv;
    private ProgressBar searchPb;
    private CommunityFilterClearListener mCommunityFilterClearListener;
    /**
     * Set from outside through setCommunityFilterChanged. It is handed to the joined adapter in
     * initResources and is also called by the wrapper listener installed in searchCommunities.
     */
    private CommunityJoinedAdapter.CommunityFilterChangedListener communityFilterChangedListener;

    CommunityJoinedAdapter joinedAdapter;
    CommunityDiscoverAdapter discoverAdapter, searchAdapter;
    /**
     * Owned by this fragment and given to searchAdapter. Each search clears and refills it in
     * place, so the adapter keeps seeing the same list object.
     */
    ArrayList<Container> searchResults = new ArrayList<>(); //search results from the API
    /**
     * Kept as a field so that onDestroyView can unregister the same instance.
     */
    BroadcastReceiver LOCALBROADCAST_COMMUNITY;

    @Override
    public int getLayoutResource() {
        return R.layout.dialog_fragment_community_filter;
    }

    @Override
    public void initResources(View v) {
        closeBtn = v.findViewById(R.id.community_overlay_close_ibtn);
        joinedBtn = v.findViewById(R.id.community_overlay_joined_btn);
        discoverBtn = v.findViewById(R.id.community_overlay_discover_btn);
        searchEt = v.findViewById(R.id.community_overlay_search_et);
        notFoundTv = v.findViewById(R.id.dialog_fragment_community_filter_no_search_tv);
        notFoundFl = v.findViewById(R.id.dialog_fragment_community_filter_no_search_fl);
        communityVs = v.findViewById(R.id.community_overlay_vs);
        joinedLv = v.findViewById(R.id.community_overlay_joined_lv);
        discoverLv = v.findViewById(R.id.community_overlay_discover_lv);
        searchLv = v.findViewById(R.id.community_overlay_search_lv);
        searchPb = v.findViewById(R.id.community_overlay_search_pb);

        //Apply Translations
        notFoundTv.setText(App.getInstance().data.getTranslation().communitiesSearchNoneFound);

        //Apply global tint and colors
        joinedBtn.setTextColor(UIUtils.getTextGlobalColorList());
        discoverBtn.setTextColor(UIUtils.getTextGlobalColorList());
        UIUtils.setBackgroundDrawableGlobalTint(joinedBtn);
        UIUtils.setBackgroundDrawableGlobalTint(discoverBtn);
        UIUtils.setListGlobalTint(joinedLv);
        UIUtils.setListGlobalTint(discoverLv);

        //Setup buttons
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing pops this fragment off the back stack rather than dismissing a dialog.
                getFragmentManager().popBackStack();
            }
        });
        joinedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two tab buttons act as a toggle: the active tab is disabled, and the
                // ViewSwitcher shows child 0 (joined) or child 1 (discover).
                joinedBtn.setEnabled(false);
                discoverBtn.setEnabled(true);
                communityVs.setDisplayedChild(0);
            }
        });
        discoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinedBtn.setEnabled(true);
                discoverBtn.setEnabled(false);
                communityVs.setDisplayedChild(1);
            }
        });
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits a search; returning false for any
                // other action leaves it to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    String searchTerm = v.getText().toString().trim();
                    searchCommunities(searchTerm);
                    return true;
                }
                return false;
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the clear button's space in the layout while
                // the box is empty.
                searchClearButton.setVisibility(TextUtils.isEmpty(s)? View.INVISIBLE: View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the not-found message; a later search shows it again if the
                // results are empty.
                notFoundFl.setVisibility(View.GONE);
                if (s.toString().trim().length() > 0) {
                    searchLv.setVisibility(View.VISIBLE);
                    // Live search starts at three characters, counted before trimming, and sends
                    // the trimmed text. For example, "ab" shows the list without searching, while
                    // "abc" sends a request, and so does each further keystroke.
                    if(s.toString().length() >= 3)
                        searchCommunities(s.toString().trim());
                } else {
                    searchLv.setVisibility(View.GONE);
                    // The search list is hidden in the same step as the results are emptied.
                    searchResults.clear();
                }
            }
        });

        //apply Translations and Fonts
        joinedBtn.setText(App.getInstance().data.getTranslation().communitiesPopupJoined);
        discoverBtn.setText(App.getInstance().data.getTranslation().communitiesPopupDiscover);
        searchEt.setHint(App.getInstance().data.getTranslation().communitiesPopupSearchBarPlaceholder);
        FontContainer.setFont(App.latoRegular, joinedBtn, discoverBtn, searchEt);

        //initialize adapters
        joinedAdapter = new CommunityJoinedAdapter(this, App.data.getUserJoinedContainers());
        joinedAdapter.setCommunityFilterChanged(communityFilterChangedListener);
        // Joining from either the discover list or the search results redraws the joined and
        // discover adapters; the search adapter itself is not notified by these callbacks.
        discoverAdapter = new CommunityDiscoverAdapter(this, App.data.getUserDiscoverContainers(), new CommunityDiscoverAdapter.OnCommunityDiscoverListener() {
            @Override
            public void onJoinPressed(int position, Container containers) {
                joinedAdapter.notifyDataSetChanged();
                discoverAdapter.notifyDataSetChanged();
            }
        });
        searchAdapter = new CommunityDiscoverAdapter(this, searchResults, new CommunityDiscoverAdapter.OnCommunityDiscoverListener() {
            @Override
            public void onJoinPressed(int position, Container containers) {
                joinedAdapter.notifyDataSetChanged();
                discoverAdapter.notifyDataSetChanged();
            }
        });

        //set Lists to adapters;
        joinedLv.setAdapter(joinedAdapter);
        discoverLv.setAdapter(discoverAdapter);
        searchLv.setAdapter(searchAdapter);

        // With no joined communities, the joined tab is hidden and discoverBtn.callOnClick
        // switches to the discover list exactly as a tap would.
        if(joinedAdapter.getCount()>0){
            joinedBtn.setVisibility(View.VISIBLE);
        }else{
            joinedBtn.setVisibility(View.GONE);
            discoverBtn.callOnClick();
        }

        // Any LOCALBROADCAST_COMMUNITY broadcast redraws both lists at once, then refetches the
        // joined communities from the API.
        LOCALBROADCAST_COMMUNITY = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                discoverAdapter.notifyDataSetChanged();
                joinedAdapter.notifyDataSetChanged();
                loadUserCommunities();
            }
        };

        // Registered against the activity and unregistered in onDestroyView, so only one receiver
        // is active per view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                LOCALBROADCAST_COMMUNITY, new IntentFilter("LOCALBROADCAST_COMMUNITY"));
    }

    @Override
    public void setFragment() {
        //load User Communities and recommended ones in background
        loadUserCommunities();
        loadRecommendedCommunities();
        //move the currently swiped community to the top
        sortCommunities();
        joinedAdapter.notifyDataSetChanged();
        refreshToolbar();
    }

    private void loadUserCommunities() {

        notFoundFl.setVisibility(View.GONE);
        // Locks the joined adapter against changes while the request runs; the error and
        // network-failure callbacks unlock it.
        joinedAdapter.enableChanging(false);
        //Loading Joined
        RetrofitApiWrapper.getInstance().getContainers(new RestCallback<List<Container>>() {
            @Override
            public void onSuccess(List<Container> container) {
                //reset community array
                App.getInstance().data.getUserJoinedContainers().clear();
                App.getInstance().data.getUserJoinedContainers().addAll(container);

                // An empty result hides the joined tab and shows discover (child 1) directly,
                // without changing the enabled state of the tab buttons.
                if (container.size() > 0) {
                    joinedBtn.setVisibility(View.VISIBLE);
                } else {
                    joinedBtn.setVisibility(View.GONE);
                    //in case we don't have any joined -> show recommended
                    communityVs.setDisplayedChild(1);
                }
                //Update adapters
                discoverAdapter.notifyDataSetChanged();
                joinedAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                // Failures are only logged; the current list and tabs stay as they are.
                Log.e(TAG, "Error: " + errorDescription);
                joinedAdapter.enableChanging(true);
            }

            @Override
            public void onNetworkError(Throwable t) {
                joinedAdapter.enableChanging(true);
            }
        });
    }

    private void refreshToolbar() {
        // Decides from the shared joined list rather than from the adapter count, and switches the
        // ViewSwitcher directly instead of clicking the discover button as hideEmptyJoinedList
        // does.
        if(App.getInstance().data.getUserJoinedContainers().size()>0){
            joinedBtn.setVisibility(View.VISIBLE);
        }else{
            joinedBtn.setVisibility(View.GONE);
            //in case we don't have any joined -> show recommended
            communityVs.setDisplayedChild(1);
        }
    }

    private void loadRecommendedCommunities() {
        notFoundFl.setVisibility(View.GONE);
        //Loading Recommended
        RetrofitApiWrapper.getInstance().getContainerRecommended(new RestCallback<List<Container>>() {
            @Override
            public void onSuccess(List<Container> container) {
                //reset community array
                App.getInstance().data.getUserDiscoverContainers().clear();
                App.getInstance().data.getUserDiscoverContainers().addAll(container);
                //update adapters
                discoverAdapter.notifyDataSetChanged();
                joinedAdapter.notifyDataSetChanged();
            }

            // On any failure the previous recommended list stays in place.
            @Override
            public void onError(int errorCode, String errorDescription) {

            }

            @Override
            public void onNetworkError(Throwable t) {
            }
        });
    }

    private void searchCommunities(String term) {
        notFoundFl.setVisibility(View.GONE);
        searchPb.setVisibility(View.VISIBLE);
        // While a request runs, the progress bar takes the place of the clear button.
        searchClearButton.setVisibility(View.INVISIBLE);
        //Load Search Communities
        RetrofitApiWrapper.getInstance().getSearchContainers(term, new RestCallback<List<Container>>() {
            @Override
            public void onSuccess(List<Container> container) {
                // The response can arrive after the view is gone. Views are touched only while
                // getView is non-null, but searchResults and the adapter are updated either way.
                if(getView() != null) {
                    searchLv.setVisibility(View.VISIBLE);
                    searchPb.setVisibility(View.GONE);
                    searchClearButton.setVisibility(View.VISIBLE);
                }

                //reset community array
                searchResults.clear();
                searchResults.addAll(container);
                searchAdapter.notifyDataSetChanged();

                // An empty result shows the not-found message.
                if (container.size() == 0 && notFoundFl != null)
                    notFoundFl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                Log.e(TAG, "Response:" + errorDescription);

            }

            @Override
            public void onNetworkError(Throwable t) {
            }
        });
        // The listener is set again on every search; it logs and passes the change on.
        joinedAdapter.setCommunityFilterChanged(new CommunityJoinedAdapter.CommunityFilterChangedListener() {
            @Override
            public void onCommunityFilterChanged() {
                Log.d(TAG, "CommunityFilterChanged");
                if (communityFilterChangedListener != null) {
                    communityFilterChangedListener.onCommunityFilterChanged();
                }
            }
        });
    }

    //move the community currently being swiped to the top
    private void sortCommunities() {
        Container container;
        // The matching object is looked up in the joined list, then removed from
        // App.data.getUserCommunities and reinserted there at index 0.
        List<Container> communitiesUser = App.data.getUserJoinedContainers();

        for (Container m : communitiesUser) {
            if (m.getId() == SwipeFragment.getCurrentSwipingId()){
                container = m;
                App.data.getUserCommunities().remove(container);
                App.data.getUserCommunities().add(0, container);
                // Only the first entry with a matching id is moved.
                break;
            }
        }
    }

    private void clearSearch(View v) {
        // Clearing the text fires afterTextChanged, which hides the search list and empties
        // searchResults.
        searchEt.getText().clear();
    }

    public void dismiss() {
        // hideKeyboard is skipped when the fragment is detached from an activity, but the back
        // stack is popped either way.
        if (getActivity() != null) {
            hideKeyboard();
        }
        getFragmentManager().popBackStack();
    }

    @Override
    protected void bindView(View v) {
        searchClearButton = v.findViewById(R.id.search_clear_button);
        // The clear button is wired here, apart from the views found in initResources.
        searchClearButton.setOnClickListener(v1 -> clearSearch(v1));
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view that is destroyed before initResources created the
        // receiver.
        if (LOCALBROADCAST_COMMUNITY != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_COMMUNITY);
        }
        super.onDestroyView();
    }

    public void setCommunityFilterClearListener(CommunityFilterClearListener clearListener) {
        this.mCommunityFilterClearListener = clearListener;
    }

    /**
     Show the joined button if we have at least one community
     */
    public void toggleJoinedList() {
        // Only ever shows the tab; hiding it is left to hideEmptyJoinedList.
        if (joinedAdapter.getCount() > 0) {
            joinedBtn.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmptyJoinedList() {
        // callOnClick runs the discover button's listener, so the tab state and the ViewSwitcher
        // change exactly as they would on a tap.
        joinedBtn.setVisibility(View.GONE);
        discoverBtn.callOnClick();
    }

    /**
     * The joined list tells this listener when another community is picked for swiping.
     */
    public void setCommunityFilterChanged(CommunityJoinedAdapter.CommunityFilterChangedListener listener) {
        // The joined adapter picks this up only in initResources, or through the wrapper installed
        // by searchCommunities, which reads the field each time it fires.
        communityFilterChangedListener = listener;
    }

    /**
     * Type of the callback stored by setCommunityFilterClearListener.
     */
    public interface CommunityFilterClearListener {
        void onCommunityFilterCleared();
    }
}
