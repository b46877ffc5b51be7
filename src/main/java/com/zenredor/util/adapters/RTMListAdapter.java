/*
 * Feeds label and sentence pairs from Rtm entries into list rows. Entries build up through
 * addElements and are never removed here. The container string given at construction picks the
 * alignment: for "FullProfile" both texts are left-aligned. getView inflates a row once and stores
 * its views and fonts in a tag holder. On each call it then sets visibility from the row position
 * and fills the texts from the entry.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.intros.api.models.Rtm;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;

import java.util.ArrayList;
import java.util.List;

public class RTMListAdapter extends BaseAdapter{
    private Context mContext;
    /**
     * Compared with "FullProfile" only when a row is inflated; since it is fixed per adapter,
     * recycled rows always keep the right alignment.
     */
    private String mContainer;
    ArrayList<Rtm> rtmList = new ArrayList<>();

    public RTMListAdapter(Context context, String container) {
        this.mContext = context;
        this.mContainer = container;
    }

    @Override
    public int getCount() {
        // Returns 0 for a null list instead of throwing.
        return rtmList == null ? 0 : rtmList.size();
    }

    @Override
    public Rtm getItem(int position) {
        return rtmList.get(position);
    }

    public void addElements(List<Rtm> elements) {
        // Null or empty input is ignored; other entries are appended after the existing ones with
        // no duplicate check.
        if (elements != null && elements.size() > 0) {
            rtmList.addAll(elements);
        }
    }
    static class ViewHolder{
        TextView mLabel, mSentence;


    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;
        View rowView = null;
        if (convertView == null) {
            holder = new ViewHolder();
                    rowView = LayoutInflater.from(mContext).inflate(R.layout.list_rtm_item, parent, false);
                    holder.mLabel = rowView.findViewById(R.id.rtm_label_tv);
                    holder.mSentence = rowView.findViewById(R.id.rtm_sentence_tv);
                    if(mContainer != null && "FullProfile".equals(mContainer)) {
                        holder.mLabel.setGravity(Gravity.LEFT);
                        holder.mSentence.setGravity(Gravity.LEFT);
                    }

                    // Label in bold, sentence in regular weight, applied once per inflated row.
                    FontContainer.setFont(App.latoBold, holder.mLabel);
                    FontContainer.setFont(App.latoRegular, holder.mSentence);
                    rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows bound where position times 170 passes the parent's bottom have both texts hidden.
        // For example, position 10 gives 1700, which is hidden in a 1600-tall parent. This is
        // checked on every bind, so a recycled row takes the visibility of its new position.
        int visibility = position * 170 > parent.getBottom() ? View.GONE : View.VISIBLE;
        holder.mLabel.setVisibility(visibility);
        holder.mSentence.setVisibility(visibility);
        Rtm currentRTM  = getItem(position);
                holder.mLabel.setText(currentRTM.getLabel());
                holder.mSentence.setText(currentRTM.getValue());

        return rowView;
    }
}
