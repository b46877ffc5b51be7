/*
 * Keeps one RestApi, built when the object is first used, with the app base URL, a GripSession, a
 * GripRestDataProvider and a network check against the application context. Request logging is
 * turned off through isDebug. getInstance hands that same object to every caller, and @JvmStatic
 * lets Java call it without going through INSTANCE.
 */
package com.zenredor.util.retrofit

import at.intros.api.NetworkInfo
import at.intros.api.RestApi
import at.intros.api.RestApiImpl
import at.intros.api.commons.NetworkUtils
import com.zenredor.App
import com.zenredor.networking.rest.GripRestDataProvider
import com.zenredor.networking.rest.GripSession

object RetrofitApiWrapper {
    /**
     * Without request logging; it uses the app base URL and the app's session and provider.
     */
    private val instance: RestApi=RestApiImpl(
        baseUrl = App.API_BASEURL,
        session = GripSession(),
        restDataProvider = GripRestDataProvider(),
        networkInfo = object : NetworkInfo {
            override fun isNetworkAvailable(): Boolean {
                return NetworkUtils.isNetworkAvailable(App.getInstance().applicationContext)
            }
        },
        isDebug = false,
    )

    @JvmStatic
    fun getInstance(): RestApi {
        return instance
    }
}
