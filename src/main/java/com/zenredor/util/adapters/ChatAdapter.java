/*
 * Feeds a list view with the messages of one chat, asking App.data for the current message list on
 * every count and item lookup. getView inflates or reuses a row and shows the right-hand frame
 * when the sender id equals the logged-in user's id, and the left-hand frame otherwise. The
 * message text is converted to styled text with UIUtils.fromHtml. formatBasedOnNextItem then
 * compares the row with the next message to choose full bubble or compact styling. The reused
 * ViewHolder keeps the raw message string so that a long press copies it to the clipboard.
 */
package com.zenredor.util.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.intros.api.models.ChatMessage;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.legacy.BaseAdapterNew;

public class ChatAdapter extends BaseAdapterNew {

    /**
     * Key passed to App.data.getChatMessages on every call; no list is held here, so each count
     * and item reflect the stored messages at the moment of the call.
     */
    private final long chatId;

    public ChatAdapter(Context context, long chatId){
        super(context);
        this.chatId = chatId;
    }

    @Override
    public int getCount() {
        return App.data.getChatMessages(chatId).size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return App.data.getChatMessages(chatId).get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever messages are inserted before a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder = null;
        if (view == null) {

            view = inflater.inflate(R.layout.list_item_chat_message, null , false);
            holder = new ViewHolder();
            // The row root must be a ViewGroup; its bottom padding is changed later to space rows
            // apart.
            holder.itemView = (ViewGroup) view;
            holder.leftFl = view.findViewById(R.id.list_item_chat_message_left_fl);
            holder.leftMessageTv = view.findViewById(R.id.list_item_chat_message_left_message_tv);
            holder.rightFl = view.findViewById(R.id.list_item_chat_message_right_fl);
            holder.rightMessageTv = view.findViewById(R.id.list_item_chat_message_right_message_tv);
            FontContainer.setFont(App.latoRegular, holder.leftMessageTv, holder.rightMessageTv);

            // The holder travels with the view on reuse and also serves as its long-click
            // listener.
            view.setTag(holder);
            view.setOnLongClickListener(holder);
        } else {

            holder = (ViewHolder) view.getTag();
        }
        // check if its me
        if (getItem(position).getSenderId() == App.getInstance().getLoggedUser().getId()){

            // Both frames are set on every bind because a reused row may still have the other side
            // visible.
            holder.leftFl.setVisibility(View.GONE);
            holder.rightFl.setVisibility(View.VISIBLE);

            Spanned message = UIUtils.fromHtml(getItem(position).getMessage());
            holder.rightMessageTv.setText(message);

        } else {

            // Messages from anyone else go in the left frame.
            holder.leftFl.setVisibility(View.VISIBLE);
            holder.rightFl.setVisibility(View.GONE);

            Spanned message = UIUtils.fromHtml(getItem(position).getMessage());
            holder.leftMessageTv.setText(message);
        }

        // The unconverted string is stored for copying, and is refreshed on each bind so a reused
        // row copies its current message.
        holder.setMessage(getItem(position).getMessage());
        // Styling depends on the next message, so it runs after the content is set.
        formatBasedOnNextItem(position, holder);
        return view;
    }

    /**
     - Add some padding to bottom of message
     - If next message from the same user, don't show the bubbles
     */
    private void formatBasedOnNextItem(int position, ViewHolder holder){

        // no or last items
        if (position >= App.data.getChatMessages(chatId).size() - 1){

            // Also covers an empty list: size 0 gives a limit of -1, which every position meets.
            // With 5 messages, position 4 meets the limit of 4 and gets the bubble.
            holder.setupItemAsBubble();

        } else {

            ChatMessage item = getItem(position);
            ChatMessage nextItem = getItem(position + 1);

            // Senders A, A, B give compact, bubble, bubble, so only the last message in a run by
            // one sender shows the bubble.
            if (item.getSenderId() == nextItem.getSenderId()){

                holder.setupItemAsNonBubble();

            } else {

                holder.setupItemAsBubble();
            }
        }
    }


    /**
     * Kept non-static so onLongClick can reach the adapter's getContext.
     */
    class ViewHolder implements View.OnLongClickListener{

        private ViewGroup itemView;
        private FrameLayout leftFl;
        private TextView leftMessageTv;
        private FrameLayout rightFl;
        private TextView rightMessageTv;

        private String message;

        public void setMessage(String message){
            this.message = message;

            // Only the right-hand text view gets web links turned into clickable spans.
            Linkify.addLinks(rightMessageTv, Linkify.WEB_URLS);
        }

        private void setupItemAsBubble(){

            // A bubble row gets 12dp of bottom padding, while a compact row gets 2dp.
            itemView.setPadding(0, 0, 0, UIUtils.dpToPx(12));
            leftFl.setBackgroundResource(R.drawable.chat_item_white_with_bubble_short);
            rightFl.setBackgroundResource(R.drawable.chat_item_purple_with_bubble_short);
            UIUtils.setDrawableGlobalTint(rightFl, false);
        }

        private void setupItemAsNonBubble(){

            itemView.setPadding(0, 0, 0, UIUtils.dpToPx(2));
            leftFl.setBackgroundResource(R.drawable.chat_item_white_no_bubble_short);
            rightFl.setBackgroundResource(R.drawable.chat_item_purple_no_bubble_short);
            UIUtils.setDrawableGlobalTint(rightFl, false);
        }

        @Override
        public boolean onLongClick(View view) {

            // copy to clipboard current person text
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the raw stored string, not the styled text that is shown.
            ClipData clip = ClipData.newPlainText("text", this.message);
            clipboard.setPrimaryClip(clip);

            // show small toast
            Toast.makeText(getContext(), App.data.getTranslation().copiedToClipboard, Toast.LENGTH_SHORT).show();

            // Returning true consumes the long press so no further click handling follows.
            return true;
        }
    }

}
