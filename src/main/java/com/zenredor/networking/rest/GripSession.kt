package com.zenredor.networking.rest

import at.intros.api.Session
import com.zenredor.App

/**
 * Reads login state from shared preferences and keeps none of its own; the setters do nothing.
 */
class GripSession : Session {

    /**
     * Logged in means the token key exists, even when the user object holds no token.
     */
    override fun isLoggedIn(): Boolean {
        return App.getInstance().sharedPrefs.contains("ACCESS_TOKEN")
    }

    /**
     * The stored preference wins; the token on loggedUser is used only when the preference is absent.
     */
    override fun getAccessToken(): String? {
        return App.getInstance().sharedPrefs.getString(
            "ACCESS_TOKEN",
            null
        ) ?: App.getInstance().loggedUser?.accessToken
    }

    override fun setLoggedIn(value: Boolean) {}


    override fun setAccessToken(value: String?) {}


}
