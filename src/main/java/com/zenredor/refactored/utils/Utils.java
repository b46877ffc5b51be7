/*
 * Static helpers for links and colors. checkIsGoogleUrl and checkIsPdfUrl accept only strings that
 * URLUtil considers valid URLs, then test their text. openUrlExternally hands a URL to whatever
 * app handles a VIEW intent. openPageInFragment (and handleLinkClicks, which calls it) shows a URL
 * and title in a fragment pushed through MainFragmentActivity. The color helpers rescale or blend
 * ARGB ints.
 */
package com.zenredor.refactored.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

import com.zenredor.MainFragmentActivity;
import com.zenredor.refactored.ui.ExpoFPFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;

public class Utils {

    /**
     * True only for a valid URL whose text contains "google" or "goo.gl" anywhere, so a path or
     * query that merely mentions either also matches.
     */
    private static boolean checkIsGoogleUrl(String url) {
        return !(url == null || !URLUtil.isValidUrl(url)) && (url.contains("google") || url.contains("goo.gl"));
    }

    public static boolean checkIsPdfUrl(String url) {
        if (url == null || !URLUtil.isValidUrl(url)) {
            return false;
        }
        int lastDotPosition = url.lastIndexOf(".");
        if (lastDotPosition >= 0) {
            return TextUtils.equals(url.substring(lastDotPosition).toLowerCase(), ".pdf");
        }
        return false;
    }

    public static void openUrlExternally(Context context, String url) {
        try {
            // If no installed app handles the VIEW intent, the exception is caught and a short
            // toast is shown instead of letting the caller crash.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Sorry...There is no application that could open this link!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public static void handleLinkClicks(String url, String title, String type, boolean isGlobalNavMenu) {
        openPageInFragment(url, title, type, isGlobalNavMenu);
    }

    /**
     * The URL and title go into the bundle under the keys "url" and "title". isGlobalNavMenu
     * chooses between an ExpoFPFragment and a TileButtonWebViewFragment. Both are added through
     * the shared MainFragmentActivity instance with the caller's type and the two "Right" strings.
     */
    public static void openPageInFragment(String url, String title, String type, boolean isGlobalNavMenu) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        if (isGlobalNavMenu) {
            ExpoFPFragment fragment = new ExpoFPFragment();
            MainFragmentActivity.getInstance().addFragment(fragment, bundle, type, "Right", "Right");
        } else {
            TileButtonWebViewFragment fragment = new TileButtonWebViewFragment();
            MainFragmentActivity.getInstance().addFragment(fragment, bundle, type, "Right", "Right");
        }
    }

    public static int getColorWithAlpha(int color, float ratio) {
        // Only alpha is scaled and rounded; RGB is kept. For example, alpha 255 with ratio 0.5
        // gives round(127.5) = 128.
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    public static int darkenColor(int color) {
        // Blends each channel halfway toward black. Opaque red 0xFFFF0000 becomes about
        // 0xFF7F0000.
        return ColorUtils.blendARGB(color, Color.BLACK, 0.5f);
    }

    /**
     * Blends each channel halfway toward white. Opaque red 0xFFFF0000 becomes about 0xFFFF7F7F.
     */
    public static int lightenColor(int color) {
        return ColorUtils.blendARGB(color, Color.WHITE, 0.5f);
    }
}
