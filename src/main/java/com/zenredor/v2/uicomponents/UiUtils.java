/*
 * Screen geometry helpers for placing popups under a view and for converting between dp and pixels
 * using the system display density.
 */
package com.zenredor.v2.uicomponents;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

public class UiUtils {

    public static Rect locateView(View view){
        int[] loc_int = new int[2];
        // Returns null for a null view, or if reading its screen position throws a
        // NullPointerException; callers must handle the null.
        if (view == null) return null;
        try {
            view.getLocationOnScreen(loc_int);
        } catch (NullPointerException ex) {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + view.getWidth();
        location.bottom = location.top + view.getHeight();
        return location;
    }

    public static Pair<Integer,Integer> calculatePopupPositionRightAlign(View itemView, int popUpWidth) {

        Rect location = locateView(itemView);
        if (location == null) return new Pair<>(0, 0);

        int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int finalPopUpX;
        int paddingX = 12;
        int popUpY = 20;

        // Wider popups end at the view's right edge, and narrower ones start 12 px inside its left
        // edge. Example: on a 1080 px screen, a view from 1000 to 1080 with a 75 px popup gives x
        // = 1012; since 1087 exceeds 1080, x becomes 990.
        if (popUpWidth > (location.right - location.left)) {
            finalPopUpX = location.right - popUpWidth;
        } else {
            finalPopUpX = location.left + paddingX;
        }
        if (finalPopUpX + popUpWidth > deviceWidth) {
            finalPopUpX = deviceWidth - popUpWidth - 15;
        }

        int ypos = location.bottom + popUpY ;
        return new Pair<>(finalPopUpX,ypos);
    }

    public static int convertDpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Truncates, so a round trip can lose a unit: at density 2.75, 10 dp gives 27 px, and 27 px
     * gives 9 dp.
     */
    public static int convertPxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
}
