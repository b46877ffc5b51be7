/*
 * Fills a notification view with an icon, a header and a detail text chosen by an integer kind,
 * then turns touches on its frame into tap and fling callbacks. The constructor looks up the child
 * views and sets their content. setGesture must run afterwards: it creates the gesture detector
 * and attaches a touch listener that feeds every event to it. Taps report position 0 and flings
 * report the id "a" to the OnGestureListener given at construction, whenever that listener is not
 * null.
 */
package com.zenredor.scan;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;

public class NotificationViewHolder {

    public static final String TAG = NotificationViewHolder.class.getCanonicalName();

    /**
     * Holds the X of the most recent ACTION_DOWN, relative to the frame; only the touch listener
     * writes it.
     */
    private float mPrevX;
    private ImageView itemNotificationIv;
    private TextView itemNotificationTv;
    private TextView itemNotificationPressTv;
    private FrameLayout itemNotificationFl;
    OnGestureListener mOnGestureListener;
    GestureDetectorCompat gestureDetector;

    int type = 0;

    /**
     * bindView must run first because every branch writes the looked-up views. Kind 1 shows the
     * error texts, 2 the saved texts, and 3 the badge header with the error text. Any other value,
     * 0 included, shows the handshake icon. In that case "[user_name]" in the translation is
     * replaced, so "You scanned [user_name]" with "Sam" becomes "You scanned Sam". A null
     * user_name there makes String.replace throw.
     */
    public NotificationViewHolder(View view, String user_name, int type, OnGestureListener onGestureListener) {
        this.bindView(view);
        this.mOnGestureListener = onGestureListener;
        if(type == 1) {
            GlideUtils.loadImage(this.itemNotificationIv, R.drawable.ic_error, App.IMAGE_TRANSFORM_TYPE.NONE, false);
            this.itemNotificationTv.setText(App.data.getTranslation().scanErrorHeader);
            this.itemNotificationPressTv.setText(App.data.getTranslation().scanErrorText);
        } else if(type == 2) {
            GlideUtils.loadImage(this.itemNotificationIv, R.drawable.ic_notification_success, App.IMAGE_TRANSFORM_TYPE.NONE, false);
            this.itemNotificationTv.setText(App.data.getTranslation().scanSavedHeader);
            this.itemNotificationPressTv.setText(App.data.getTranslation().scanSavedText);
        } else if(type == 3) {
            GlideUtils.loadImage(this.itemNotificationIv, R.drawable.ic_error, App.IMAGE_TRANSFORM_TYPE.NONE, false);
            this.itemNotificationTv.setText(App.data.getTranslation().scanBadgeNotRecognized);
            this.itemNotificationPressTv.setText(App.data.getTranslation().scanErrorText);
        } else {
            GlideUtils.loadImage(this.itemNotificationIv, R.drawable.ic_handshake, App.IMAGE_TRANSFORM_TYPE.NONE, false);
            this.itemNotificationTv.setText(App.data.getTranslation().scanYouScanned.replace("[user_name]", user_name));
            this.itemNotificationPressTv.setText(App.data.getTranslation().scanPressToSeeMore);
        }
    }

    /**
     * Call this after the constructor. Until it runs no touch handling is attached, and the touch
     * listener relies on gestureDetector being set here.
     */
    public void setGesture() {
        // The detector takes the frame's context and sees only the events the touch listener
        // passes to it.
        this.gestureDetector = new GestureDetectorCompat(this.itemNotificationFl.getContext(), new GestureDetector.OnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent motionEvent)
            {
                return false;
            }
            @Override
            public void onShowPress(MotionEvent motionEvent)
            {
            }
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent)
            {
                Log.d("NotificationViewHolder", "onSingleTapUp");
                // The null check lets the holder work without a listener; taps are then only
                // logged.
                if(mOnGestureListener != null)
                    mOnGestureListener.onGesturePressed(0);
                return false;
            }
            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
            {
                return false;
            }
            @Override
            public void onLongPress(MotionEvent motionEvent)
            {
            }
            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
            {
                Log.d("NotificationViewHolder", "onFling");
                // Every fling reports the same fixed id, whatever its direction or speed.
                if(mOnGestureListener != null)
                    mOnGestureListener.onGestureSwiped("a");
                return false;
            }
        });

        this.itemNotificationFl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // getActionMasked drops the pointer-index bits, so a down or move from any pointer
                // still matches these cases.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.d(TAG, "ACITON DOWN");
                        mPrevX = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        Log.d(TAG, "ACITON MOVE");
                        event.getRawX();
                        break;
                }

                // This runs after the switch for every event, including UP and CANCEL, which the
                // detector needs to recognise taps and flings.
                gestureDetector.onTouchEvent(event);
                // Returning true claims the whole gesture, so the frame keeps receiving the MOVE
                // and UP events whatever the detector returns.
                return true;
            }
        });
    }

    /**
     * findViewById returns null for an id not in this layout, and later calls on that field would
     * then throw.
     */
    private void bindView(View view) {
        this.itemNotificationIv = view.findViewById(R.id.item_notification_iv);
        this.itemNotificationTv = view.findViewById(R.id.item_notification_tv);
        this.itemNotificationPressTv = view.findViewById(R.id.item_notification_press_tv);

        this.itemNotificationFl = view.findViewById(R.id.item_notification_fl);
    }

    public interface OnGestureListener {
        void onGestureSwiped (String id);
        void onGesturePressed (int position);
    }
}
