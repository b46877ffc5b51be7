/*
 * Shows a searchable, paged list of members for the community whose id arrives in the
 * "community_id" argument. Tapping a member fetches that user and opens their profile.
 * initResources requests the joined container and page 1 of the members. Typing triggers a search
 * only after a 400 ms pause, and clearing the box restores the first-page list. The scroll
 * listener uses mLastSearchedText to choose between paging the current search and paging all
 * members. The two lists, the page counters and mLastSearchedText are shared across these
 * callbacks.
 */
package com.zenredor.util.communities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import at.intros.api.models.Container;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.InfiniteScrollListener;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TileButtonMemberListFragment extends BaseFragmentNew {

  private TileButtonMemberListAdapter mAdapter;
  /**
   * Set when getContainerJoined succeeds.
   */
  private Container community;

  private TextView mTitleTv;
  private LinearLayout mBackArrowLl;
  private FrameLayout mAnimationFl;
  ArrayList<User> searchResults = new ArrayList<>();
  ArrayList<User> attendees = new ArrayList<>();
  private String mLastSearchedText = "";
  private ListView mAttendeeListLv;
  private EditText mSearchEt;

  private int mCurrentPageNumber, mSearchPageNumber;
  /**
   * Stays 0 when the argument has no "community_id" entry.
   */
  private int mCommunityId;
  private ImageView loadingEdgeIv;
  private Animation pulse;
  private String mURL;

  @Override
  public void setFragment() {}

  @Override
  public void initResources(View view) {
    Bundle arguments = getArguments();

    // getInt is read only when the key holds a value, so a missing key keeps the default of 0.
    if (arguments.get("community_id") != null) { mCommunityId = arguments.getInt("community_id"); }

    mTitleTv = view.findViewById(R.id.toolbar_title);
    mBackArrowLl = view.findViewById(R.id.toolbar_back_arrow_ll);
    mAttendeeListLv = view.findViewById(R.id.attendee_list_lv);
    mSearchEt = view.findViewById(R.id.attendee_list_search_et);
    loadingEdgeIv = view.findViewById(R.id.activity_main_loading_edge_iv);
    mAnimationFl = view.findViewById(R.id.loading_animation_fl);
    pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
    // The loader is hidden by any outcome of the container request or by a successful first page
    // of members, whichever arrives first.
    setProgressVisible(true);
    mCurrentPageNumber = 1;
    mSearchPageNumber = 0;

    mTitleTv.setText(App.data.getTranslation().attendeeListTitle);
    FontContainer.setFont(App.latoBold, mTitleTv);

    mBackArrowLl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getMainFragmentActivity().popBackStack();
      }
    });

    mAdapter = new TileButtonMemberListAdapter(getActivity());
    mAttendeeListLv.setAdapter(mAdapter);

    RetrofitApiWrapper.getInstance().getContainerJoined(mCommunityId, new RestCallback<Container>() {
      @Override
      public void onSuccess(Container container) {
        setProgressVisible(false);
        community = container;
      }

      @Override
      public void onError(int i, String s) {
        setProgressVisible(false);
      }

      @Override
      public void onNetworkError(Throwable throwable) {
        setProgressVisible(false);
      }
    });

    mAttendeeListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Looks the user up again in the current container. The profile opens with the id returned
        // by the server, and failures do nothing.
        RetrofitApiWrapper.getInstance().getUser(App.getCurrentContainerId(), mAdapter.getItem(position).getId(), new RestCallback<User>() {
          @Override
          public void onSuccess(User user) {
            hideKeyboard();
            MainFragmentActivity.showNewProfileScreenFromBottom(user.getId());
          }

          @Override
          public void onError(int i, String s) {

          }

          @Override
          public void onNetworkError(Throwable throwable) {

          }
        });

      }
    });

    mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
          hideKeyboard();
          searchAttendees(v.getText().toString().trim());
          return true;
        }
        return false;
      }
    });

    mSearchEt.addTextChangedListener(new TextWatcher() {
      // Debounces edits. Every non-empty edit cancels the pending task and schedules a new one, so
      // only input left unchanged for DELAY is searched. A cancelled Timer cannot schedule again,
      // which is why a new one is created each time.
      private Timer timer = new Timer();
      private final long DELAY = 400; // delay in milliseconds

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { mSearchPageNumber = 0; }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void afterTextChanged(final Editable s) {
        // Resetting here as well as in onTextChanged means the next search or scroll starts from a
        // clean counter.
        mSearchPageNumber = 0;
        if (s.toString().trim().length() == 0) {
          // Cancelling first keeps a pending delayed search from later overwriting the restored
          // list.
          timer.cancel();
          mCurrentPageNumber = 1;
          // A shallow clone, so searchAttendees clearing searchResults leaves attendees intact.
          searchResults = (ArrayList<User>) attendees.clone();
          mLastSearchedText = "";
          mAdapter.setList(searchResults);
          mAdapter.notifyDataSetChanged();
        } else {
          timer.cancel(); // drop the pending search, only the latest input is searched
          timer = new Timer();
          // The task runs on the Timer's own thread after the delay. For example, typing "ab"
          // within 400 ms produces one search, for "ab". mLastSearchedText changes only when the
          // task runs, so scrolling before then still pages the plain list.
          timer.schedule(
            new TimerTask() {
              @Override
              public void run() {
                searchAttendees(s.toString().trim());
                mLastSearchedText = s.toString().trim();
              }
            },
            DELAY
          );
        }
      }
    });

    mAttendeeListLv.setOnScrollListener(new InfiniteScrollListener(20) {
      @Override
      public void loadMore(int page, int totalItemsCount) {

        if (mLastSearchedText != null && !mLastSearchedText.equals("")) {
          // After searchAttendees has set the counter to 1, the first scroll asks for search page
          // 2 and appends it to searchResults.
          ++mSearchPageNumber;
          RetrofitApiWrapper.getInstance().getContainerMembers(mCommunityId, mLastSearchedText, mSearchPageNumber, new RestCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
              searchResults.addAll(users);

              if (searchResults == null) { return; }
              {
                mAdapter.setList(searchResults);
                mAdapter.notifyDataSetChanged();
              }
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onNetworkError(Throwable throwable) {

            }
          });

        } else {
          // Starting from 1, the first scroll asks for page 2. addItems drops any user already
          // shown with the same id.
          ++mCurrentPageNumber;
          RetrofitApiWrapper.getInstance().getContainerMembers(mCommunityId, mCurrentPageNumber, new RestCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
              mAdapter.addItems(users);
              mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onNetworkError(Throwable throwable) {

            }
          });
        }
      }
    });

    // Page 1 fills attendees, which is later cloned when the search box is cleared. Failures leave
    // the list empty.
    RetrofitApiWrapper.getInstance().getContainerMembers(mCommunityId, mCurrentPageNumber, new RestCallback<List<User>>() {
      @Override
      public void onSuccess(List<User> users) {
        attendees.addAll(users);
        mAdapter.setList(attendees);
        mAdapter.notifyDataSetChanged();
        setProgressVisible(false);
      }

      @Override
      public void onError(int i, String s) {

      }

      @Override
      public void onNetworkError(Throwable throwable) {

      }
    });


  }

  @Override
  public int getLayoutResource() { return R.layout.tilebutton_listview_fragment; }

  @Override
  protected void bindView(View inflateView) {}

  /**
   * Fetches page 1 of members matching searchTerm and, on success, replaces the shown list with
   * it. The counter is set straight to 1, so the next loadMore asks for page 2.
   */
  private void searchAttendees(String searchTerm) {
    // Every new search starts again from the first page; loadMore pages on from there.
    mSearchPageNumber = 1;
    RetrofitApiWrapper.getInstance().getContainerMembers(mCommunityId, searchTerm, mSearchPageNumber, new RestCallback<List<User>>() {
      @Override
      public void onSuccess(List<User> users) {
        // Clearing before adding makes each search replace the earlier results instead of
        // appending to them.
        searchResults.clear();
        searchResults.addAll(users);

        if (searchResults == null) { return; }
        {
          mAdapter.setList(searchResults);
          mAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onError(int i, String s) {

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
