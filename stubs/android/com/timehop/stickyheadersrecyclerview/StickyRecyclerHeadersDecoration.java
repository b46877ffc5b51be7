// Local replacement for the timehop sticky-headers library, which no registry serves for androidx: leaves room for a header above the first row of each group and draws the current group's header pinned at the top of the list.
package com.timehop.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    /** The header id of rows that have no header. */
    private static final long NO_HEADER = -1;

    private final StickyRecyclerHeadersAdapter<?> adapter;
    /** Header views by header id, measured and laid out. */
    private final Map<Long, View> headers = new HashMap<>();

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter<?> adapter) {
        this.adapter = adapter;
    }

    /** Drops the header views, so they are made and bound again (after the data changed). */
    public void invalidateHeaders() {
        headers.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        long headerId = headerIdAt(position);
        if (startsGroup(position, headerId)) {
            // Room is left only above the row. The library also places headers for horizontal and
            // reversed lists, which this replacement does not.
            outRect.set(0, getHeader(parent, position, headerId).getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean pinnedDrawn = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            long headerId = headerIdAt(position);
            if (headerId == NO_HEADER) {
                continue;
            }
            View header;
            int top;
            if (!pinnedDrawn) {
                // The first visible row's header stays at the top until the next group's header pushes it up.
                pinnedDrawn = true;
                header = getHeader(parent, position, headerId);
                top = Math.max(parent.getPaddingTop(), child.getTop() - header.getHeight());
                int nextHeaderTop = nextGroupHeaderTop(parent, i, headerId);
                top = Math.min(top, nextHeaderTop - header.getHeight());
            } else if (startsGroup(position, headerId)) {
                header = getHeader(parent, position, headerId);
                top = child.getTop() - header.getHeight();
            } else {
                continue;
            }
            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    /** Top of the header of the next visible group after child index i, or no limit. */
    private int nextGroupHeaderTop(RecyclerView parent, int i, long headerId) {
        for (int j = i + 1; j < parent.getChildCount(); j++) {
            View child = parent.getChildAt(j);
            int position = parent.getChildAdapterPosition(child);
            long nextId = headerIdAt(position);
            if (nextId != headerId && startsGroup(position, nextId)) {
                return child.getTop() - getHeader(parent, position, nextId).getHeight();
            }
        }
        return Integer.MAX_VALUE;
    }

    /** The header id of the row at position; NO_HEADER also when there is no such row (any more). */
    private long headerIdAt(int position) {
        if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
            return NO_HEADER;
        }
        return adapter.getHeaderId(position);
    }

    /** Whether the row at position, whose header id is headerId, is the first of its group. */
    private boolean startsGroup(int position, long headerId) {
        return headerId != NO_HEADER && (position == 0 || adapter.getHeaderId(position - 1) != headerId);
    }

    private View getHeader(RecyclerView parent, int position, long headerId) {
        View header = headers.get(headerId);
        if (header == null) {
            header = bind(adapter, parent, position);
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            header.measure(
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0, header.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED), 0, header.getLayoutParams().height));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(headerId, header);
        }
        return header;
    }

    private static <VH extends RecyclerView.ViewHolder> View bind(StickyRecyclerHeadersAdapter<VH> adapter, RecyclerView parent, int position) {
        VH holder = adapter.onCreateHeaderViewHolder(parent);
        adapter.onBindHeaderViewHolder(holder, position);
        return holder.itemView;
    }
}
