/*
 * Static Android UI helpers that recolour views, drawables and scrollbars with the app-wide colour
 * from Properties.getInstance().getGlobalColor(). They also convert between dp and px using the
 * system display density, build ColorStateLists, load community icons, parse HTML text and show
 * balloon tooltips. Each global-tint helper reads the colour at call time, so a later change to it
 * shows only on views tinted afterwards. A private ColorStateListBuilder collects state and colour
 * pairs in order for several of the list factories. The screen size is cached in static fields
 * that read zero until updateScreenWidth has run with an Activity.
 */
package com.zenredor.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import at.intros.api.models.Container;
import at.intros.api.models.EventProgramItem;
import at.intros.api.models.userfeed.UserfeedItem;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UIUtils {

    /**
     * Prefers the container's thumbnail URL and falls back to its picture URL. When both are null
     * or empty, it loads defaultPictureId without transformation. Otherwise the URL is
     * percent-encoded with the same allowed set as encodeUrl and cropped to a circle.
     */
    public static void loadCommunityIcon(ImageView iconImageView, Container container, int defaultPictureId) {
        String iconUrl = container.getThumbnailUrl();
        if (TextUtils.isEmpty(iconUrl)) {
            iconUrl = container.getPictureUrl();
        }
        if (TextUtils.isEmpty(iconUrl)) {
            GlideUtils.loadImage(iconImageView, defaultPictureId, App.IMAGE_TRANSFORM_TYPE.NONE, true);
        } else {
            GlideUtils.loadImage(iconImageView, Uri.encode(iconUrl, "@#&=*+-_.,:!?()/~'%"), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        }
    }

    /**
     * Percent-encodes everything except letters, digits and the listed URL punctuation, so
     * separators and existing %-escapes survive while spaces and non-ASCII characters become
     * escapes. For example, "a b.png" becomes "a%20b.png". Null input returns null.
     */
    public static String encodeUrl(final String urlName) {
        if (urlName == null) return null;

        return Uri.encode(urlName, "@#&=*+-_.,:!?()/~'%");
    }

    /**
     * Uses the grey circle drawable as the placeholder when the container has no image URL.
     */
    public static void loadCommunityIcon(ImageView iconImageView, Container container) {
        loadCommunityIcon(iconImageView, container, R.drawable.shape_circle_grey);
    }
    /**
     * Converts the given dp value to an int pixel value
     */
    public static int dpToPx(int dp) {

        // Uses the system display density rather than a Context's and truncates toward zero: at
        // density 2.75, 10 dp gives 27.5 and returns 27.
        float val = dp * Resources.getSystem().getDisplayMetrics().density;

        return (int) val;
    }

    public static int dpToPx(float dp) {

        // Same rule as the int overload: 1.5 dp at density 2.0 gives 3.
        float val = dp * Resources.getSystem().getDisplayMetrics().density;

        return (int) val;
    }

    /**
     * converts a px-value to the corresponding dp value on the current screen.
     */
    public static int pxToDp(int px) {

        // Divides by the system density and truncates: 100 px at density 2.75 is 36.36 and returns
        // 36.
        float val = px / Resources.getSystem().getDisplayMetrics().density;

        return (int) val;
    }

    public static int  pxToDp(float px){

        float val = px / Resources.getSystem().getDisplayMetrics().density;

        return (int) val;
    }

    /**
     * Reads the default display's metrics afresh on each call, unlike the no-argument
     * getScreenWidth, which returns the cached value.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        return width;
    }

    /**
     * Maps every listed state to the same global colour, so the tint stays constant whatever state
     * the view is in.
     */
    public static ColorStateList getGlobalColorTintList() {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[] {
                Properties.getInstance().getGlobalColor(),
                Properties.getInstance().getGlobalColor(),
                Properties.getInstance().getGlobalColor(),
                Properties.getInstance().getGlobalColor()
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Builds the same table as getGlobalColorTintList, with each state mapped to the global
     * colour.
     */
    public static ColorStateList getGlobalColorEnabledTintList() {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[] {
                Properties.getInstance().getGlobalColor(),
                Properties.getInstance().getGlobalColor(),
                Properties.getInstance().getGlobalColor(),
                Properties.getInstance().getGlobalColor()
        };

        return new ColorStateList(states, colors);
    }

    /**
     * ColorStateList returns the colour of the first state set that matches, so an enabled view
     * gets text_dark and a disabled one gets the global colour.
     */
    public static ColorStateList getTextGlobalColorList() {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[] {
                App.getInstance().getResources().getColor(R.color.text_dark),
                Properties.getInstance().getGlobalColor(),
                App.getInstance().getResources().getColor(R.color.text_dark),
                App.getInstance().getResources().getColor(R.color.text_dark)
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Checked views get white and all others the global colour. The empty state set matches
     * anything, so it must stay last.
     */
    public static ColorStateList getTextGlobalAndWhiteColorList() {
        ColorStateListBuilder builder = new ColorStateListBuilder();

        builder
                .addState(new int[] {android.R.attr.state_checked}, Color.WHITE)
                .addState(new int[] { /* Default */ }, Properties.getInstance().getGlobalColor());

        return builder.build();
    }

    /**
     * Enabled views get the global colour; disabled ones fall through to theme_background.
     */
    public static ColorStateList getBackgroundGlobalColorList() {
        ColorStateListBuilder builder = new ColorStateListBuilder();

        builder
                .addState(new int[] {android.R.attr.state_enabled}, Properties.getInstance().getGlobalColor())
                .addState(new int[] { /* Default */ }, ContextCompat.getColor(App.getInstance(), R.color.theme_background));

        return builder.build();
    }

    /**
     * Same mapping as getTextGlobalAndWhiteColorList: white when checked, the global colour
     * otherwise.
     */
    public static ColorStateList getCommunityProfileTextColorList() {
        ColorStateListBuilder builder = new ColorStateListBuilder();

        builder
                .addState(new int[] {android.R.attr.state_checked}, Color.WHITE)
                .addState(new int[] { /* Default */ }, Properties.getInstance().getGlobalColor());

        return builder.build();
    }


    /**
     * The reverse of the community profile list: the global colour when checked, white otherwise.
     */
    public static ColorStateList getCommunityListToggleColorList() {
        ColorStateListBuilder builder = new ColorStateListBuilder();

        builder
                .addState(new int[] {android.R.attr.state_checked}, Properties.getInstance().getGlobalColor())
                .addState(new int[] { /* Default */ }, Color.WHITE);

        return builder.build();
    }


    /**
     * Enabled text gets the global colour, and disabled text falls back to text_grey.
     */
    public static ColorStateList getTextGlobalToGreyColorList() {
        ColorStateListBuilder builder = new ColorStateListBuilder();

        builder
                .addState(new int[] {android.R.attr.state_enabled}, Properties.getInstance().getGlobalColor())
                .addState(new int[] { /* Default */ }, ContextCompat.getColor(App.getInstance(), R.color.text_grey));

        return builder.build();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setCompoundDrawablesGlobalTint(TextView tv, boolean blend) {
        // getCompoundDrawables returns the left, top, right and bottom slots, and empty slots are
        // null and skipped. With blend, LIGHTEN mode keeps the lighter of tint and drawable in
        // each channel.
        for (Drawable d : tv.getCompoundDrawables()) {
            if (d==null) continue;
                d.setTint(Properties.getInstance().getGlobalColor());

                if (blend)
                    d.setTintMode(PorterDuff.Mode.LIGHTEN);
        }
    }

    public static void setCompoundDrawablesGlobalTint(TextView tv) {
        setCompoundDrawablesGlobalTint(tv, false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDrawableEnabledGlobalTint(View layoutItem) {
        layoutItem.setBackgroundTintList(getGlobalColorEnabledTintList());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDrawableGlobalTint(View layoutItem) {
        setDrawableGlobalTint(layoutItem, false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setImageGlobalTint(ImageView layoutItem) {
        layoutItem.setImageTintList(getGlobalColorTintList());
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setImageTint(ImageView layoutItem, int color) {

        // On API 21 and up, the drawable is mutated first so the colour filter stays on this
        // instance rather than on others loaded from the same resource. SRC_ATOP then paints the
        // colour over every opaque pixel, and the drawable is set back on the view.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Will change the icon color
            Drawable d = layoutItem.getDrawable().mutate();
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            layoutItem.setImageDrawable(d);
        } else {
            layoutItem.setImageTintList(ColorStateList.valueOf(color));
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void removeImageTint(ImageView layoutItem) {

        // Clears the colour filter on the mutated drawable; below API 21 it clears the image tint
        // list instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable d = layoutItem.getDrawable().mutate();
            d.setColorFilter(null);
            layoutItem.setImageDrawable(d);
        } else {
            layoutItem.setImageTintList(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDrawableGlobalTint(View layoutItem, boolean blend) {
        // Installs the constant global tint list on the background. When blend is false, the
        // view's current tint mode is left as it was.
        layoutItem.setBackgroundTintList(getGlobalColorTintList());

        if (blend)
            layoutItem.setBackgroundTintMode(PorterDuff.Mode.LIGHTEN);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setBackgroundDrawableGlobalTint(View v) {

        // A view without a background is left untouched. The mutated drawable is set back as the
        // background so the SRC_ATOP filter shows on this view only.
        Drawable bg = v.getBackground();

        if (bg == null) return;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Will change the background color
            bg = bg.mutate();
            bg.setColorFilter(Properties.getInstance().getGlobalColor(), PorterDuff.Mode.SRC_ATOP);
            v.setBackground(bg);
        } else {
            bg.setTint(Properties.getInstance().getGlobalColor());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setBackgroundDrawableTint(View v, int color) {

        // Same steps as setBackgroundDrawableGlobalTint, but with a colour given by the caller.
        Drawable bg = v.getBackground();

        if (bg == null) return;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Will change the background color
            bg = bg.mutate();
            bg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            v.setBackground(bg);
        } else {
            bg.setTint(color);
        }
    }


    /**
     * This does not clear the filter: it paints the background white through SRC_ATOP, so every
     * opaque pixel turns white.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void removeBackgroundDrawableGlobalTint(View v) {

        Drawable bg = v.getBackground();

        if (bg == null) return;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Will change the background color
            bg = bg.mutate();
            bg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            v.setBackground(bg);
        } else {
            bg.setTint(Color.WHITE);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setBackgroundDrawableSpecialGlobalTint(View v) {

        // Only a GradientDrawable background changes: its outline becomes a 1 dp stroke, converted
        // with dpToPx, in the global colour, and its fill is kept. Backgrounds of any other type,
        // or none, are left as they are.
        Drawable bg = v.getBackground();

        if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg).setStroke(UIUtils.dpToPx(1),Properties.getInstance().getGlobalColor());
        }

    }

    /**
     * Defaults the colour to the global one.
     */
    public static void setProgressBackgroundGlobalTintAPI21(ProgressBar pb) {
        setProgressBackgroundGlobalTintAPI21(pb, Properties.getInstance().getGlobalColor());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setProgressBackgroundGlobalTintAPI21(ProgressBar pb, int color) {

        Drawable pd = pb.getProgressDrawable();

        // Requires a LayerDrawable with at least three layers. Layers 0 and 2 get the SRC_ATOP
        // filter while layer 1 keeps its colours, and any other drawable is ignored.
        if (pd instanceof LayerDrawable && ((LayerDrawable) pd).getNumberOfLayers() >= 3) {

            Drawable bg = ((LayerDrawable) pd).getDrawable(0);

            if (bg != null)
                bg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            bg = ((LayerDrawable) pd).getDrawable(2);

            if (bg != null)
                bg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }


    /**
     * Filters only layer 1, and a null layer is skipped.
     */
    public static void setDrawableLayer1GlobalTint(LayerDrawable drawable) {
        Drawable progressDrawable = drawable.getDrawable(1);
        if (progressDrawable != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Will change the background color
                progressDrawable
                        .setColorFilter(Properties.getInstance().getGlobalColor(),
                                PorterDuff.Mode.SRC_ATOP);
            } else {
                progressDrawable.setTint(Properties.getInstance().getGlobalColor());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDrawableGlobalTint(Drawable drawable){
        setDrawableTint(drawable, Properties.getInstance().getGlobalColor());
    }

    /**
     * First applies the global tint through setDrawableGlobalTint. On API 21 and up it then adds a
     * SRC_ATOP colour filter in the given colour on top; below that, it sets the given colour as
     * the tint, replacing the global one.
     */
    public static void setDrawableTint(Drawable drawable, int color){
        setDrawableGlobalTint(drawable, false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }else {
            drawable.setTint(color);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setCheckboxGlobalTint(CheckBox checkBox) {
        setCheckboxTint(checkBox, Properties.getInstance().getGlobalColor());
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setCheckboxTint(CheckBox checkBox, int color) {
        // Replaces the checkbox button tint with a single-colour list, so every state shows the
        // given colour.
        checkBox.setButtonTintList(ColorStateList.valueOf(color));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDrawableGlobalTint(Drawable drawable, boolean blend) {
        // Tints with the global colour. blend switches the mode to LIGHTEN; otherwise the current
        // tint mode stays.
        drawable.setTint(Properties.getInstance().getGlobalColor());

        if (blend) {
            drawable.setTintMode(PorterDuff.Mode.LIGHTEN);
        }
    }

    /**
     * Reaches the vertical scrollbar thumb through reflection: View's private mScrollCache, its
     * scrollBar field and that object's setVerticalThumbDrawable. The scroll_tintable drawable is
     * tinted with the global colour and installed as the thumb. Any exception along the way, such
     * as a failed lookup or a null scroll cache, is printed and the thumb stays as it was.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setListGlobalTint(ListView listView) {
        try {
            //Modify thumb drawable
            Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
            scrollCacheField.setAccessible(true);
            Object scrollCache = scrollCacheField.get(listView);

            Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);
            Object scrollBar = scrollBarField.get(scrollCache);

            Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            method.setAccessible(true);

            Drawable drawable = App.getInstance().getResources().getDrawable(R.drawable.scroll_tintable);
            setDrawableGlobalTint(drawable);

            method.invoke(scrollBar, drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to setListTint with the global colour.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setListGlobalTint(ScrollView scrollView) {
        setListTint(scrollView, Properties.getInstance().getGlobalColor());
    }

    /**
     * Follows the same reflective path as the ListView overload, but tints the thumb with the
     * given colour.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setListTint(ScrollView scrollView, int color) {
        try {
            //Modify thumb drawable
            Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
            scrollCacheField.setAccessible(true);
            Object scrollCache = scrollCacheField.get(scrollView);

            Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);
            Object scrollBar = scrollBarField.get(scrollCache);

            Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            method.setAccessible(true);

            Drawable drawable = App.getInstance().getResources().getDrawable(R.drawable.scroll_tintable);
            setDrawableTint(drawable, color);

            method.invoke(scrollBar, drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the item's colour string as parsed by Color.parseColor, for example "#FF8800". An
     * empty value, or one that parseColor rejects, falls back to the global colour after the stack
     * trace is printed.
     */
    public static int getTrackColor(EventProgramItem eventProgramItem) {
        int eventBlockColor = Properties.getInstance().getGlobalColor();
        if(!TextUtils.isEmpty(eventProgramItem.getColor())) {
            try {
                eventBlockColor = Color.parseColor(eventProgramItem.getColor());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return eventBlockColor;
    }

    /**
     * Same fallback rule, reading the userfeed item's block colour.
     */
    public static int getTrackColor(UserfeedItem item) {
        int eventBlockColor = Properties.getInstance().getGlobalColor();
        if(!TextUtils.isEmpty(item.getBlockColor())) {
            try {
                eventBlockColor = Color.parseColor(item.getBlockColor());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return eventBlockColor;
    }

    /**
     * Scales red, green and blue by 1 + fraction and caps each at 255, keeping alpha. With
     * fraction 0.5, a channel of 100 becomes 150 and one of 200 becomes 255. A zero channel stays
     * zero, so black stays black.
     */
    public static int lighten(int color, double fraction) {
        int red   = Color.red(color);
        int green = Color.green(color);
        int blue  = Color.blue(color);
        red   = lightenColor(red,   fraction);
        green = lightenColor(green, fraction);
        blue  = lightenColor(blue,  fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    private static int lightenColor(int color, double fraction) {
        // The cast truncates: 101 with fraction 0.5 gives 151.5 and returns 151.
        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * Collects state sets and colours in two parallel lists in the order added, so index i of the
     * states pairs with index i of the colours. ColorStateList picks the first matching state set,
     * so a catch-all empty set belongs last.
     */
    private static class ColorStateListBuilder {
        private List<Integer> colors = new ArrayList<>();
        private List<int[]> states = new ArrayList<>();

        public ColorStateListBuilder addState(int[] state, int color) {
            states.add(state);
            colors.add(color);

            return this;
        }

        public ColorStateList build() {
            return new ColorStateList(convertToTwoDimensionalIntArray(states), convertToIntArray(colors));
        }

        /**
         * Each row of the pre-sized array is replaced by the caller's own array, so the initial
         * one-element rows are discarded and the state arrays are shared, not copied.
         */
        private int[][] convertToTwoDimensionalIntArray(List<int[]> list) {
            int[][] result = new int[list.size()][1];

            int i = 0;
            for (int[] arr : list) {
                result[i] = arr;
                i++;
            }

            return result;
        }

        private int[] convertToIntArray(List<Integer> list) {
            int[] result = new int[list.size()];

            int i = 0;
            for (int n : list) {
                result[i] = n;
                i++;
            }

            return result;
        }
    }

    /**
     * Treats null or empty input as an empty string. Each newline is turned into <br /> because
     * HTML parsing would otherwise collapse it into a space. API 24 and up use HtmlCompat in
     * legacy mode; older versions use the deprecated Html.fromHtml.
     */
    public static Spanned fromHtml(String html){

        if(TextUtils.isEmpty(html)) {
            html = "";
        }
        html = html.replace("\n", "<br />");

        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
        }else{
            //noinspection deprecation
            result = Html.fromHtml(html);
        }

        return result;
    }

    /**
     * Filled by updateScreenWidth; both fields read 0 until it has run once without failing.
     */
    private static int screenHeight;
    private static int screenWidth;

    /**
     * Fills both cached sizes from the default display. On failure the exception is printed and
     * the previous values stay.
     */
    public static void updateScreenWidth(Activity activity) {

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getScreenHeight(){
        return screenHeight;
    }

    public static int getScreenWidth(){
        return screenWidth;
    }

    /**
     * Passes -1 so that no width ratio is set.
     */
    public static void showBalloonPopup(String balloonText, View balloonView, Context context){
        showBalloonPopup(balloonText, balloonView, context, -1);
    }

    /**
     * Builds a translucent tooltip with a top arrow centred on the anchor and shows it below
     * balloonView, rendering balloonText as HTML. widthRatio is applied only when it is above
     * zero.
     */
    public static void showBalloonPopup(String balloonText, View balloonView, Context context, float widthRatio) {

        Balloon.Builder builder = new Balloon.Builder(context)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setTextGravity(Gravity.LEFT)
                .setTextTypeface(App.latoRegular)
                .setHeight(Integer.MIN_VALUE)
                .setTextSize(15f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setText(balloonText)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
                .setTextIsHtml(true)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.greyish_purple))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setPadding(12);

        if (widthRatio > 0.0f) {
            builder.setWidthRatio(widthRatio);
        }

        Balloon balloon = builder.build();
        balloon.showAlignBottom(balloonView);
    }

    /**
     * A case-insensitive suffix check: "Guide.PDF" is true but "file.pdf?x=1" is false. Null or
     * empty input gives false.
     */
    public static boolean isPdf(String url) {
        if(TextUtils.isEmpty(url)) {
            return false;
        }
        return url.toLowerCase().endsWith("pdf");
    }

    /**
     * True only for mailto: links, in any letter case; null or empty input gives false.
     */
    public static boolean isEmailLink(String url) {
        if(TextUtils.isEmpty(url)) {
            return false;
        }
        return url.toLowerCase().startsWith("mailto:");
    }


}
