/*
 * Renders rows of a label and a value, making the value clickable in one of two ways. A website
 * entry with a non-empty value becomes a single colored span that opens the value as a web page.
 * Any other value is scanned for links, which are colored and routed to Utils.handleLinkClicks
 * along with the row label.
 */
package com.zenredor.v2.listadapters;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.commons.NetworkUtils;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.Properties;
import com.zenredor.v2.model.RtmNew;

import java.util.List;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class RtmOnProfileAdapter extends RecyclerView.Adapter<RtmOnProfileAdapter.RtmOnProfileViewHolder> {

    private List<RtmNew> rtmListDataSet = null;

    public RtmOnProfileAdapter(List<RtmNew> rtmListDataSet) {
        this.rtmListDataSet = rtmListDataSet;
    }



    @Override
    public RtmOnProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rtmListItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_rtm, parent, false);
        return new RtmOnProfileViewHolder(rtmListItem);
    }

    @Override
    public void onBindViewHolder(RtmOnProfileViewHolder holder, int position) {
        RtmNew rtm = rtmListDataSet.get(position);

        holder.rtmLabel.setText(rtm.getLabel());

        // A website entry with an empty value falls through to the else branch, which sets empty
        // text.
        if (rtm.isWebsite() && !TextUtils.isEmpty(rtm.getValue())) {
            SpannableStringBuilder spann = new SpannableStringBuilder(rtm.getValue());
            // The span runs from 0 to the value's length, so a tap anywhere on the text opens the
            // site.
            spann.setSpan(new ForegroundColorSpan(Properties.getInstance().getGlobalColor()), 0, rtm.getValue().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spann.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    try {
                        // The value may lack a scheme, so one is added when needed. Any exception
                        // from opening the page is printed, and the tap otherwise does nothing.
                        MainFragmentActivity.openWebPage(NetworkUtils.addProtocolToUrlIfNeeded(rtm.getValue()), "Website", "RTM_Website", false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Leaving this empty stops the span from applying the default link color and
                // underline, so only the ForegroundColorSpan color shows.
                @Override
                public void updateDrawState(TextPaint paint) {
                    //empty method so we don't have underlines etc.
                }
            }, 0, rtm.getValue().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.rtmValue.setText(spann);
            // Without a LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
            holder.rtmValue.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.rtmValue.setText(rtm.getValue());
            // Only web URLs are linkified here. The linkify call below then passes Linkify.ALL,
            // which also covers email addresses and phone numbers.
            Linkify.addLinks(holder.rtmValue, Linkify.WEB_URLS);
            holder.rtmValue.setLinksClickable(true);
            holder.rtmValue.setLinkTextColor(Properties.getInstance().getGlobalColor());

            //route link clicks through the app's link handler
            BetterLinkMovementMethod linkMovementMethod = BetterLinkMovementMethod.linkify(Linkify.ALL, holder.rtmValue);
            // Returning true marks the click as handled, so the default opening of the URL does
            // not run. The row label is passed as both of the two text arguments.
            linkMovementMethod.setOnLinkClickListener((textView, url) -> {
                Utils.handleLinkClicks(url, rtm.getLabel(), rtm.getLabel(), false);
                return true;
            });
        }
    }


    @Override
    public int getItemCount() {
        return rtmListDataSet.size();
    }


    // VIEWHOLDER ITEM
    public class RtmOnProfileViewHolder extends RecyclerView.ViewHolder {

        private final TextView rtmLabel;
        private final TextView rtmValue;


        public RtmOnProfileViewHolder(View itemView) {
            super(itemView);
            rtmLabel = itemView.findViewById(R.id.item_rtm_label_tv);
            rtmValue = itemView.findViewById(R.id.item_rtm_value_tv);
        }
    }
}
