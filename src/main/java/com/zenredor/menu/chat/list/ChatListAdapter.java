package com.zenredor.menu.chat.list;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.ChatItem;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    private List<ChatItem> chatItems = new ArrayList<>();
    private OnChatItemListListener onChatItemListListener;

    public ChatListAdapter(ArrayList<ChatItem> chatItems, OnChatItemListListener onChatItemListListener) {
        this.chatItems = chatItems;
        this.onChatItemListListener = onChatItemListListener;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView listItemChatListNnetworkIv;
        public ImageView listItemChatListNewMessageIndicatorIv;
        public TextView listItemChatListNameTv;
        public TextView listItemChatListPeekTv;
        public TextView listItemChatListDateTv;
        public TextView listItemChatListCountTv;
        public FrameLayout listItemChatListFl;

        public ViewHolder(View v) {
            super(v);
            bindView(v);
        }


        protected void bindView(View v) {
            listItemChatListNnetworkIv = v.findViewById(R.id.list_item_chat_list_nnetwork_iv);
            listItemChatListNewMessageIndicatorIv = v.findViewById(R.id.list_item_chat_list_new_message_indicator_iv);
            listItemChatListNameTv = v.findViewById(R.id.list_item_chat_list_name_tv);
            listItemChatListPeekTv = v.findViewById(R.id.list_item_chat_list_peek_tv);
            listItemChatListDateTv = v.findViewById(R.id.list_item_chat_list_date_tv);
            listItemChatListCountTv = v.findViewById(R.id.list_item_chat_list_count_tv);
            listItemChatListFl = v.findViewById(R.id.list_item_chat_list_fl);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_list, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return this.chatItems.size();
    }


    public ChatItem getItem(int position) {
        return chatItems.get(position);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final ChatItem chatItem = chatItems.get(position);

        holder.listItemChatListNameTv.setText(chatItem.getName());

        if (chatItem.getLastMessage() != null) {
            if (!chatItem.getLastMessage().equalsIgnoreCase("") || (!(chatItem.getLastMessage().length() == 0))) {
                holder.listItemChatListDateTv.setVisibility(View.VISIBLE);
                holder.listItemChatListDateTv.setText(NewDateUtils.getInstance().formatChatTime(chatItem.getLastMessageDate(), DateUtils.isToday(Long.valueOf(chatItem.getLastMessageDate()) * 1000)));
            } else holder.listItemChatListDateTv.setVisibility(View.GONE);
        } else holder.listItemChatListDateTv.setVisibility(View.GONE);

        holder.listItemChatListCountTv.setVisibility(View.VISIBLE);
        holder.listItemChatListNewMessageIndicatorIv.setVisibility(View.VISIBLE);
        UIUtils.setDrawableGlobalTint(holder.listItemChatListNewMessageIndicatorIv);
        UIUtils.setBackgroundDrawableGlobalTint(holder.listItemChatListCountTv);

        holder.listItemChatListCountTv.setText(String.valueOf(chatItem.getNewMessagesCount()));

        if (chatItem.getLastMessage() != null) {
            holder.listItemChatListPeekTv.setVisibility(View.VISIBLE);
            holder.listItemChatListPeekTv.setText(chatItem.getLastMessage());
        } else holder.listItemChatListPeekTv.setVisibility(View.GONE);


        if (chatItem.getNewMessagesCount() > 0) {
            holder.listItemChatListCountTv.setVisibility(View.VISIBLE);
            holder.listItemChatListNewMessageIndicatorIv.setVisibility(View.VISIBLE);

            holder.listItemChatListNameTv.setTextColor(Properties.getInstance().getGlobalColor());
            FontContainer.setFont(App.latoBold, holder.listItemChatListNameTv);
        } else {
            // no unread messages
            holder.listItemChatListCountTv.setVisibility(View.GONE);
            holder.listItemChatListNewMessageIndicatorIv.setVisibility(View.GONE);

            holder.listItemChatListNameTv.setTextColor(holder.listItemChatListNameTv.getContext().getResources().getColor(R.color.text_dark));
            FontContainer.setFont(App.latoRegular, holder.listItemChatListNameTv);

        }

        holder.listItemChatListFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatItemListListener.onChatItemPressed(position);
            }
        });

        if (!TextUtils.isEmpty(chatItem.getPictureUrl())) {
            GlideUtils.loadImage(holder.listItemChatListNnetworkIv, chatItem.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
        } else {
            GlideUtils.loadImage(holder.listItemChatListNnetworkIv, R.drawable.shape_dark_circle, App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
    }


    public interface OnChatItemListListener {
        void onChatItemPressed(int position);
    }

    public void setChatItems(List<ChatItem> chatItems) {
        this.chatItems = chatItems;
    }

    public List<ChatItem> getChatItems() {
        return chatItems;
    }


}
