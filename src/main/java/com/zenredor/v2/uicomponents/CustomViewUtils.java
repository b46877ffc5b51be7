/*
 * Builds the state-dependent drawables and colour lists that the Grip custom views use to paint
 * themselves in one base colour. createBackground makes one shape per state through
 * createGradientDrawable and wraps them in a StateListDrawable. getGlobalColorTintList maps the
 * same states to colours for text, icons and images. Pressed states use a darkened colour, and
 * disabled states use the colour at half alpha.
 */
package com.zenredor.v2.uicomponents;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zenredor.R;
import com.zenredor.refactored.utils.Utils;

public class CustomViewUtils {

    public static StateListDrawable createBackground(Context context, int color, boolean withShadow, boolean roundCornered, boolean detailsContainer){
        final int dark = Utils.darkenColor(color);
        final int disabled = Utils.getColorWithAlpha(color, 0.5f);

        GradientDrawable backgroundNormal = createGradientDrawable(context,color,withShadow,roundCornered,detailsContainer);
        GradientDrawable backgroundPressed = createGradientDrawable(context,dark,withShadow,roundCornered,detailsContainer);
        GradientDrawable backgroundDisabled = createGradientDrawable(context,disabled,withShadow,roundCornered,detailsContainer);

        // A StateListDrawable picks the first entry whose states match, so the wildcard must come
        // last; if it were added first, it would match every state and hide the pressed and
        // disabled shapes.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
        states.addState(new int[] { -android.R.attr.state_enabled }, backgroundDisabled);
        states.addState(StateSet.WILD_CARD, backgroundNormal);

        return states;
    }

    public static GradientDrawable createGradientDrawable(Context context, int color, boolean withShadow, boolean roundCorners, boolean detailsContainer){
        GradientDrawable shape = new GradientDrawable();
        if (roundCorners) shape.setCornerRadius(context.getResources().getDimension(R.dimen.button_radius));

        // Runs after the uniform radius, so it replaces it: the radii array holds x,y pairs for
        // top-left, top-right, bottom-right and bottom-left, giving square top corners and rounded
        // bottom ones.
        if (detailsContainer){
            int radius = (int) context.getResources().getDimension(R.dimen.details_container_radius);
            shape.setCornerRadii(new float[] { 0, 0, 0, 0, radius, radius, radius, radius });
        }

        shape.setStroke((int) context.getResources().getDimension(R.dimen.button_stroke_width), color);
        // With a shadow the whole shape is tinted in the colour; without one the fill is
        // transparent and only the stroke shows.
        if (withShadow) DrawableCompat.setTint(shape, color);
        else shape.setColor(Color.TRANSPARENT);
        return shape;
    }

    public static ColorStateList getGlobalColorTintList(int color){
        final int dark = Utils.darkenColor(color);
        final int disabled = Utils.getColorWithAlpha(color, 0.5f);

        // The first matching row wins, so an enabled view that is being pressed gets the dark
        // colour because the pressed row comes before the enabled one.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] { android.R.attr.state_pressed},  // pressed
                new int[] { android.R.attr.state_enabled}   // enabled
        };

        int[] colors = new int[] {
                disabled,
                dark,
                color
        };

        return new ColorStateList(states, colors);
    }
}
