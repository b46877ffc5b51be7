/*
 * Persists whether the tutorial cards have been seen, using a private preferences file and a
 * boolean entry that both share the name in USER_KEY. save copies the in-memory flag from App.data
 * to disk, load copies it back and defaults to false when nothing is stored, and reset clears both
 * copies. Each method does nothing when given a null context.
 */
package com.zenredor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenredor.App;

/**
 * Remembers whether the tutorial cards have been seen
 */
public class TutorialManager {

    private static final String USER_KEY = "tutorial";

    public static void save(Context context) {

        if (context == null) return;

        SharedPreferences preferences = context.getSharedPreferences(USER_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = preferences.edit();

        App.getInstance();
        prefsEditor.putBoolean(USER_KEY, App.data.isHasSeenTutorialCards()).apply();
        prefsEditor.commit();
    }

    public static void reset(Context context) {

        if (context == null) return;
        App.getInstance();
        App.data.setHasSeenTutorialCards(false);

        SharedPreferences.Editor preferences = context.getSharedPreferences(USER_KEY, Context.MODE_PRIVATE).edit();

        preferences.putBoolean(USER_KEY, false).apply();
        preferences.commit();
    }

    public static void load(Context context) {

        if (context == null) return;

        SharedPreferences preferences = context.getSharedPreferences(USER_KEY, Context.MODE_PRIVATE);

        boolean hasSeenTutorialCards = preferences.getBoolean(USER_KEY, false);

        App.getInstance();
        App.data.setHasSeenTutorialCards(hasSeenTutorialCards);
    }
}
