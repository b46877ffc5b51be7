/*
 * Shows a searchable, paged list of generic items loaded from the URL passed in the "url"
 * argument, and opens a summary screen when an item is tapped. initResources wires the views and
 * listeners, then requests page 1, which fills attendees and the adapter. The search box either
 * restores the unfiltered list when it is cleared or runs searchAttendees on each edit. The scroll
 * listener uses mLastSearchedText to choose between paging the current search and paging the plain
 * list. Two page counters and the two lists are shared state among these callbacks.
 */
package com.zenredor.util.communities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.models.GenericModel;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.InfiniteScrollListener;
import com.zenredor.util.adapters.NListAdapter;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

public class TileButtonListViewFragment extends BaseFragmentNew {

  public static final String TAG = TileButtonListViewFragment.class.getName();

  private TextView mTitleTv;
  private LinearLayout mBackArrowLl;
  private FrameLayout mAnimationFl;
  /**
   * Holds the items of the current search; clearing the search box replaces it with a copy of
   * attendees.
   */
  ArrayList<GenericModel> searchResults = new ArrayList<>();
  /**
   * Filled only by the first-page request in initResources and used as the unfiltered list when
   * the search box is emptied.
   */
  ArrayList<GenericModel> attendees = new ArrayList<>();
  /**
   * Empty means loadMore pages the plain list; any other value means it pages the search for this
   * text.
   */
  private String mLastSearchedText = "";
  private ListView mAttendeeListLv;
  private EditText mSearchEt;
  private NListAdapter mAdapter;
  /**
   * mCurrentPageNumber is the last plain page requested and starts at 1; mSearchPageNumber is the
   * last search page requested, with 0 meaning none yet. Both are pre-incremented just before a
   * request.
   */
  private int mCurrentPageNumber, mSearchPageNumber;
  private ImageView loadingEdgeIv;
  private Animation pulse;
  /**
   * Passed unchanged to every request; it stays null when the fragment has no arguments.
   */
  private String mURL;

  @Override
  public void setFragment() {}

  @Override
  public void initResources(View view) {
    Bundle arguments = getArguments();
    if (arguments != null) { mURL = arguments.getString("url"); }
    mTitleTv = view.findViewById(R.id.toolbar_title);
    mBackArrowLl = view.findViewById(R.id.toolbar_back_arrow_ll);
    mAttendeeListLv = view.findViewById(R.id.attendee_list_lv);
    mSearchEt = view.findViewById(R.id.attendee_list_search_et);
    loadingEdgeIv = view.findViewById(R.id.activity_main_loading_edge_iv);
    mAnimationFl = view.findViewById(R.id.loading_animation_fl);
    pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
    // The list stays hidden behind the pulse animation until the first page arrives or fails.
    setProgressVisible(true);
    mCurrentPageNumber = 1;
    mSearchPageNumber = 0;

    mTitleTv.setText(App.data.getTranslation().attendeeListTitle);
    FontContainer.setFont(App.latoBold, mTitleTv);

    mBackArrowLl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        MainFragmentActivity.getInstance().popBackStack();
      }
    });

    mAdapter = new NListAdapter(getContext());
    mAttendeeListLv.setAdapter(mAdapter);

    mAttendeeListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only the tapped item's summary and title are handed to AttendeeSummaryActivity, as
        // extras.
        Intent intent = new Intent(TileButtonListViewFragment.this.getContext(), AttendeeSummaryActivity.class);
        Bundle b = new Bundle();

        b.putString("summary", mAdapter.getItem(position).getSummary());
        b.putString("title", mAdapter.getItem(position).getTitle());
        intent.putExtras(b);

        startActivity(intent);
      }
    });

    mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is consumed; returning false for other actions leaves
        // them to the default handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
          hideKeyboard();
          searchAttendees(v.getText().toString().trim());
          return true;
        }
        return false;
      }
    });

    mSearchEt.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { mSearchPageNumber = 0; }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void afterTextChanged(Editable s) {
        // The list is cloned so that searchAttendees, which clears searchResults, cannot empty
        // attendees. The clone is shallow, so the items themselves are shared.
        if (s.toString().trim().length() == 0) {
          mCurrentPageNumber = 1;
          searchResults = (ArrayList<GenericModel>) attendees.clone();
          mLastSearchedText = "";
          mAdapter.setList(searchResults);
          mAdapter.notifyDataSetChanged();
        } else {
          // Each non-empty edit sends a request at once. mLastSearchedText is set right after the
          // call so later scrolling pages this term.
          searchAttendees(s.toString().trim());
          mLastSearchedText = s.toString().trim();
        }
      }
    });

    mAttendeeListLv.setOnScrollListener(new InfiniteScrollListener(20) {
      @Override
      public void loadMore(int page, int totalItemsCount) {

        // A null or empty last search means no search is active, so the plain list is paged
        // instead.
        if (mLastSearchedText != null && !mLastSearchedText.equals("")) {
          // Pre-incrementing continues from the last page. For example, after searchAttendees has
          // set the counter to 1, this asks for page 2 and appends it to searchResults.
          RetrofitApiWrapper.getInstance().getGenericSearchUrl(mURL, ++mSearchPageNumber, mLastSearchedText, new RestCallback<List<GenericModel>>() {
            @Override
            public void onSuccess(List<GenericModel> genericModels) {
              searchResults.addAll(genericModels);

              if (searchResults == null) { return; }
              {
                mAdapter.setList(searchResults);
                mAdapter.notifyDataSetChanged();
              }
            }

            @Override
            public void onError(int i, String s) {
              Log.e("TileButtonListViewFragment", s);
            }

            @Override
            public void onNetworkError(Throwable throwable) {
              throwable.printStackTrace();
            }
          });
        } else {
          // Starting from 1, the first scroll asks for page 2. Results go to the adapter through
          // addItems and are not added to attendees.
          RetrofitApiWrapper.getInstance().getGenericUrl(mURL, ++mCurrentPageNumber, new RestCallback<List<GenericModel>>() {
            @Override
            public void onSuccess(List<GenericModel> genericModels) {
              mAdapter.addItems(genericModels);
              mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onNetworkError(Throwable throwable) {
              Log.e(TAG, String.valueOf(throwable.getMessage()));
            }
          });
        }
      }
    });

    // Page 1 is requested with mCurrentPageNumber still 1. Success, error and network failure all
    // hide the loading animation, so the list is never left hidden.
    RetrofitApiWrapper.getInstance().getGenericUrl(mURL, mCurrentPageNumber, new RestCallback<List<GenericModel>>() {
      @Override
      public void onSuccess(List<GenericModel> genericModels) {
        attendees.addAll(genericModels);
        mAdapter.setList(attendees);
        mAdapter.notifyDataSetChanged();
        setProgressVisible(false);
      }

      @Override
      public void onError(int i, String s) {
        setProgressVisible(false);
        Log.e("TileButtonListViewFragment", s);
      }

      @Override
      public void onNetworkError(Throwable throwable) {
        setProgressVisible(false);
        Log.e(TAG, String.valueOf(throwable.getMessage()));
      }
    });


  }

  @Override
  public int getLayoutResource() { return R.layout.tilebutton_listview_fragment; }

  @Override
  protected void bindView(View inflateView) {}

  /**
   * Fetches the first search page for searchTerm and, on success, replaces the shown list with it.
   */
  private void searchAttendees(String searchTerm) {
    // Every new search starts again from the first page; loadMore pages on from there.
    mSearchPageNumber = 0;
    // The counter was just reset to 0, so the pre-increment requests page 1 and leaves the counter
    // at 1 for loadMore.
    RetrofitApiWrapper.getInstance().getGenericSearchUrl(mURL, ++mSearchPageNumber, searchTerm, new RestCallback<List<GenericModel>>() {
      @Override
      public void onSuccess(List<GenericModel> genericModels) {
        // Clearing before adding makes a new search replace the earlier results instead of
        // appending to them.
        searchResults.clear();
        searchResults.addAll(genericModels);

        if (searchResults == null) { return; }
        {
          mAdapter.setList(searchResults);
          mAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onError(int i, String s) {
        Log.e("ERROR", s);
      }

      @Override
      public void onNetworkError(Throwable throwable) {

      }
    });
  }

  /**
   * Switches between two states: the pulsing loader shown with the list gone, or the loader
   * stopped and hidden with the list shown.
   */
  private void setProgressVisible(boolean visible) {
    if (visible) {
      mAnimationFl.setVisibility(View.VISIBLE);
      loadingEdgeIv.startAnimation(pulse);
      mAttendeeListLv.setVisibility(View.GONE);
    } else {
      mAnimationFl.setVisibility(View.GONE);
      loadingEdgeIv.clearAnimation();
      mAttendeeListLv.setVisibility(View.VISIBLE);
    }
  }


}
