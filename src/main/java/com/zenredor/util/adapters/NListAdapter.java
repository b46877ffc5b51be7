/*
 * Shows GenericModel entries as list rows, each with an image and two lines of text. The rows come
 * from an in-memory list that callers fill through setList, addItems or addItem. setList replaces
 * the whole content, while the add methods append only entries whose user id is not already
 * present, found by a linear scan in hasItem. getView inflates each row once, caches its views in
 * a tag holder, and rebinds the image and texts on every call.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.intros.api.models.GenericModel;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.legacy.BaseAdapterNew;

import java.util.ArrayList;
import java.util.Collection;

public class NListAdapter extends BaseAdapterNew {

    /**
     * Backing list read by getCount, getItem and getView, kept in insertion order.
     */
    ArrayList<GenericModel> mList = new ArrayList<>();


    public NListAdapter(Context context) {
        super(context);

    }

    public void setList(Collection<GenericModel> users) {
        mList.clear();
        mList.addAll(users);
    }




    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public GenericModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it changes when rows shift.
        return position;
    }

    protected void setList() {

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {


        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_nlistview, null);

            holder = new ViewHolder();
            holder.mImage = view.findViewById(R.id.list_item_image_iv);
            holder.mTopText = view.findViewById(R.id.list_item_top_tv);
            holder.mBottomText = view.findViewById(R.id.list_item_bottom_tv);

            FontContainer.setFont(App.latoRegular, holder.mTopText, holder.mBottomText);

            view.setTag(holder);
        } else  {
            holder = (ViewHolder) view.getTag();
        }

        // A URL that is null, empty or only whitespace, such as "  ", falls to the dark circle
        // placeholder with no transform; any other URL is loaded and cropped to a circle.
        if (!TextUtils.isEmpty(getItem(position).getmImageUrl()) && !TextUtils.isEmpty(getItem(position).getmImageUrl().trim())) {
            GlideUtils.loadImage(holder.mImage, getItem(position).getmImageUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        } else {
            GlideUtils.loadImage(holder.mImage, R.drawable.shape_dark_circle, App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }

        holder.mTopText.setText(getItem(position).getmTopTextView());
        holder.mBottomText.setText(getItem(position).getmBottomTextView());

        return view;
    }
    private class ViewHolder {

        ImageView mImage;
        TextView mTopText, mBottomText;


    }


    /**
     * Null or empty input is ignored; each element goes through addItem, so duplicates inside the
     * input are dropped as well.
     */
    public void addItems(Collection<GenericModel> GenericModel) {
        if (GenericModel != null && GenericModel.size() > 0) {
            for (GenericModel GenericModelItem : GenericModel) {
                addItem(GenericModelItem);
            }
        }
    }


    public void addItem(GenericModel user) {
        // Null entries, and entries whose user id matches one already held, are skipped.
        if (user != null && !hasItem(user)) {
            mList.add(user);
        }
    }

    public boolean hasItem(GenericModel user) {
        for (GenericModel existingUser : mList) {
            // Ids are compared with ==, and the first match ends the scan.
            if (user.getmUserId() == existingUser.getmUserId()) {
                return true;
            }
        }
        return false;
    }
}
