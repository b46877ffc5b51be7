/*
 * Adapts a list of users to list rows that show the name, job title and a circular picture, with a
 * dark circle drawn when there is no picture. setList replaces the whole list. addItems appends
 * only users whose id is not already listed, which lets paged results be merged.
 */
package com.zenredor.util.communities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.legacy.BaseAdapterNew;

import java.util.ArrayList;
import java.util.Collection;

public class TileButtonMemberListAdapter extends BaseAdapterNew {

  /**
   * Owned by the adapter; callers change it only through setList, addItem and addItems.
   */
  ArrayList<User> mList = new ArrayList<>();

  public TileButtonMemberListAdapter(Context ctx) {
    super(ctx);
  }

  protected void setList(){}

  /**
   * Copies the given users into mList. Later changes to the caller's collection do not show until
   * setList is called again.
   */
  public void setList(Collection<User> list) {
    mList.clear();
    mList.addAll(list);
  }

  @Override
  public int getCount() {
    return mList.size();
  }

  @Override
  public User getItem(int position) {
    return mList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position serves as the id, so ids are not stable across list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // A row is inflated and its views are looked up only once; recycled rows reuse the holder
    // stored in the tag. Fonts are set only at creation for this reason.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_nlistview, null);
      holder = new ViewHolder();

      holder.mImage = convertView.findViewById(R.id.list_item_image_iv);
      holder.mTopText = convertView.findViewById(R.id.list_item_top_tv);
      holder.mBottomText = convertView.findViewById(R.id.list_item_bottom_tv);
      FontContainer.setFont(App.latoRegular, holder.mTopText, holder.mBottomText);

      convertView.setTag(holder);

    } else { holder = (ViewHolder) convertView.getTag(); }

    if (getItem(position) != null) {
      holder.mTopText.setText(getItem(position).getName());
      holder.mBottomText.setText(getItem(position).getJobTitle());
    }

    // The placeholder is used for a null user, a null URL, or a URL equal to a single space; any
    // other string is loaded as an image.
    if (getItem(position) == null || getItem(position).getPictureUrl() == null || getItem(position).getPictureUrl().equalsIgnoreCase(" ")) {
      GlideUtils.loadImage(holder.mImage, R.drawable.shape_dark_circle, App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
    } else {
      GlideUtils.loadImage(holder.mImage, getItem(position).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
    }

    return convertView;
  }

  private class ViewHolder {
    ImageView mImage;
    TextView mTopText, mBottomText;
  }

  /**
   * Null or empty input is ignored. Each user goes through addItem, so duplicates are dropped.
   */
  public void addItems(Collection<User> items) {
    if (items != null && items.size() > 0) {
      for (User member : items) {
        this.addItem(member);
      }
    }
  }

  /**
   * Null users and users whose id is already listed are skipped.
   */
  public void addItem(User member) {
    if (member != null && !hasItem(member)) {
      mList.add(member);
    }
  }

  /**
   * Does a linear scan comparing ids with equals, and two null ids count as a match. Adding m
   * users to a list of n therefore costs about n times m comparisons.
   */
  public boolean hasItem(User member) {
    for (User listed : mList) {
      if (member.getId() == null ? listed.getId() == null : member.getId().equals(listed.getId())) {
        return true;
      }
    }
    return false;
  }

}
