package com.zenredor.menu.chat.list;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.intros.api.RestCallback;
import at.intros.api.models.ChatItem;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.eventbus.ChatSearchEvent;
import com.zenredor.eventbus.ConnectionToUserChangedEvent;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.chat.ChatItemHelper;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

public class ChatListFragment extends BasePagerFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static ChatListFragment instance;
    private String TAG = "ChatListFragment";

    private SwipeRefreshLayout srl;
    private LinearLayout mEmptyChatsLl;
    private TextView mEmptyChatsTv;
    private EditText mSearchEt;

    private ProgressBar fragmentChatListPb;
    private RecyclerView fragmentChatListRv;
    private ChatListAdapter chatListAdapter;

    private TextView toolbarTitle;

    private RecyclerView fragmentNearByRv;

    private LinearLayoutManager layoutManager;
    private int visibleItemCount, totalItemCount, pastVisiblesItems;

    private int searchPage = 1;
    private Integer page = 1;

    private ImageButton clearSearchButton;

    public static ChatListFragment getInstance() {
        if (instance == null) {
            instance = new ChatListFragment();
        }
        return instance;
    }


    @Override
    protected void bindView(View v) {
        fragmentChatListPb = v.findViewById(R.id.fragment_chat_list_pb);
        fragmentChatListRv = v.findViewById(R.id.fragment_chat_list_rv);

        fragmentNearByRv = v.findViewById(R.id.fragment_near_by_rv);

        toolbarTitle = v.findViewById(R.id.toolbar_title);

        clearSearchButton = v.findViewById(R.id.search_clear_button);
        clearSearchButton.setOnClickListener(clickedView -> clearSearch(clickedView));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_chat_list;
    }

    @Override
    public void initResources(View v) {
        layoutManager = new LinearLayoutManager(getActivity());
        fragmentChatListRv.setLayoutManager(layoutManager);

        chatListAdapter = new ChatListAdapter(App.data.getChatItems(), new ChatListAdapter.OnChatItemListListener() {
            @Override
            public void onChatItemPressed(int position) {

                // the list shown: the search results while searching
                List<ChatItem> shownItems = chatListAdapter.getChatItems();
                App.getInstance().getLoggedUser().setUnreadMessagesCount(App.getInstance().getLoggedUser().getUnreadMessagesCount() - shownItems.get(position).getNewMessagesCount());
                if(App.getInstance().getLoggedUser().getUnreadMessagesCount()==0)
                    MenuFragment.toggleUnreadIndicator(false);

                List<ChatItem> readItems = ChatItemHelper.INSTANCE.setRead(shownItems, position);
                shownItems.clear();
                shownItems.addAll(readItems);

                getMainFragmentActivity().showChatDialog(chatListAdapter.getItem(position), false);
                chatListAdapter.notifyDataSetChanged();
            }
        });
        fragmentChatListRv.setAdapter(chatListAdapter);

        fragmentChatListRv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!listEmpty && !isLoading) {
                            fragmentChatListPb.setVisibility(View.VISIBLE);
                            // Do pagination.. i.e. fetch new data
                            page++;
                            searchPage++;

                            if (mSearchEt.getText().length() == 0)
                                getData();
                            else
                                getSearchData();
                        }
                    }
                }
            }
        });


        srl = v.findViewById(R.id.srl);
        srl.setOnRefreshListener(this);
        srl.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryLight, R.color.theme_yellow);

        mEmptyChatsLl = v.findViewById(R.id.chats_empty_view);
        mEmptyChatsTv = v.findViewById(R.id.chats_empty_view_tv);
        mSearchEt = v.findViewById(R.id.chat_list_search_et);

        mSearchEt.setHint(App.data.getTranslation().chatListSearchHint);
        mEmptyChatsTv.setText(App.data.getTranslation().emptyChatListDescription);

        toolbarTitle.setText(App.data.getTranslation().conversationTitle);

        FontContainer.setFont(App.latoRegular, mEmptyChatsTv);
        FontContainer.setFont(App.latoBold, toolbarTitle);


        mSearchEt.addTextChangedListener(new TextWatcher() {

            private Timer timer = new Timer();
            private final long DELAY = 400; // milliseconds

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchPage = 1;
                clearSearchButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s.toString().trim().length() == 0) {
                    timer.cancel();
                    page = 1;
                    getData();
                } else {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            searchText = s.toString().trim();
                            searchPage = 1;
                            getSearchData();
                        }
                    }, DELAY);
                }
            }
        });

        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "actionId: " + actionId);

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = mSearchEt.getText().toString().trim();
                    searchPage = 1;
                    getSearchData();
                    return true;
                }
                return false;
            }
        });
    }

    private void clearSearch(View clickedView) {
        mSearchEt.getText().clear();
    }

    @Override
    public void setFragment() {
        page = 1;
        searchPage = 1;
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateChatsReceiver,
                new IntentFilter("UPDATE_CHAT_LIST"));
        getData();
    }

    private String searchText = "";

    private boolean isLoading = false;

    private boolean listEmpty = false;

    public void getData() {
        if (isLoading) {
            srl.setRefreshing(false);
            return;
        }
        isLoading = true;

        if (srl != null) {
            srl.setRefreshing(true);
        }

        RetrofitApiWrapper.getInstance().getChatList(page, new RestCallback<List<ChatItem>>() {
            @Override
            public void onError(int status_code, String message) {
                onComplete();
            }

            @Override
            public void onSuccess(List<ChatItem> chatItems) {
                if (getActivity() == null) return;

                mEmptyChatsLl.setVisibility(View.VISIBLE);

                if (page == 1) {
                    App.data.getChatItems().clear();
                }
                listEmpty = chatItems.isEmpty();
                App.data.getChatItems().addAll(chatItems);

                int unreads = 0;
                for (ChatItem item : App.data.getChatItems()) {
                    unreads = unreads+item.getNewMessagesCount();
                }
                if(App.data!=null && App.getInstance().getLoggedUser()!=null)
                    App.getInstance().getLoggedUser().setUnreadMessagesCount(unreads);

                MenuFragment.toggleUnreadIndicator(unreads != 0);

                if (getActivity() != null && mEmptyChatsLl != null) {
                    if (App.data.getChatItems().size() != 0)
                        mEmptyChatsLl.setVisibility(View.GONE);
                    else
                        mEmptyChatsLl.setVisibility(View.VISIBLE);

                    chatListAdapter.setChatItems(App.data.getChatItems());
                    chatListAdapter.notifyDataSetChanged();
                }
                onComplete();
            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));

                isLoading = false;

                if (getActivity() != null && srl != null && fragmentChatListPb != null) {
                    getActivity().runOnUiThread(() -> {
                        if (getActivity() != null) {
                            srl.setRefreshing(false);
                            fragmentChatListPb.setVisibility(View.GONE);
                        }
                    });
                }

                if (getActivity() != null && mEmptyChatsLl != null) {
                    if (App.data.getChatItems().size() != 0)
                        mEmptyChatsLl.setVisibility(View.GONE);
                    else
                        mEmptyChatsLl.setVisibility(View.VISIBLE);
                }
            }

            private void onComplete() {
                if (getActivity() != null && srl != null && fragmentChatListPb != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            srl.setRefreshing(false);
                            fragmentChatListPb.setVisibility(View.GONE);
                        }
                    });
                }

                isLoading = false;
            }
        });
    }

    /**
     * Events
     */
    @Override
    public void onRefresh() {
        page = 1;
        searchPage = 1;
        getData();
    }

    @Override
    public void onPageSelected() {
        MenuFragment.toggleUnreadIndicator(false);
        onRefresh();
    }

    /**
     * Broadcast receiver
     */
    private BroadcastReceiver mUpdateChatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };

    /**
     * Activity events
     */
    @Override
    public void onPause() {
        if (mUpdateChatsReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateChatsReceiver);

        super.onPause();
    }


    /**
     * EventBus events
     */
    @Subscribe
    public void onChatSearch(ChatSearchEvent event) {
        if (TextUtils.isEmpty(event.getText())) {
            chatListAdapter.setChatItems(App.data.getChatItems());
            chatListAdapter.notifyDataSetChanged();
            return;
        }
        searchPage = 1;
        searchText = event.getText();
        getSearchData();
    }

    public void getSearchData() {
        if (isLoading) {
            return;
        }
        isLoading = true;

        RetrofitApiWrapper.getInstance().getChatSearchList(searchText, searchPage, new RestCallback<List<ChatItem>>() {
            @Override
            public void onError(int status_code, String message) {
                Log.e(TAG, String.valueOf(message));
                isLoading = false;
            }

            @Override
            public void onSuccess(List<ChatItem> chatItems) {
                if (searchPage == 1)
                    chatListAdapter.setChatItems(chatItems);
                else
                    chatListAdapter.getChatItems().addAll(chatItems);
                chatListAdapter.notifyDataSetChanged();

                if (srl != null)
                    srl.setRefreshing(false);

                isLoading = false;
            }

            @Override
            public void onNetworkError(Throwable t) {
                onError(100, t.getMessage());
            }
        });
    }

    @Subscribe
    public void onUserConnectionsChanged(ConnectionToUserChangedEvent event) {
        onRefresh();
    }
}
