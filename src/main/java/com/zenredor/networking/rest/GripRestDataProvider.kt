/*
 * Gives the shared REST layer its app-specific values: a client name and version string, the
 * locale, and the app authorization from resources. It also turns network callbacks into EventBus
 * events for the UI. A flag kept in the companion object remembers whether a call failed, so that
 * a connection-restored event is posted only on the first success after a failure.
 */
package com.zenredor.networking.rest

import at.intros.api.RestDataProvider
import com.zenredor.App
import com.zenredor.R
import com.zenredor.eventbus.ConnectivityEvent
import com.zenredor.eventbus.ForbiddenEvent
import com.zenredor.eventbus.ObsoleteTokenEvent
import org.greenrobot.eventbus.EventBus

class GripRestDataProvider : RestDataProvider{
    override fun getGripVersion(): String {
        return App.getInstance().getString(R.string.grip_app_name) + "/10.0.16/502"
    }

    override fun getLanguage(): String {
        // Joins language and country with a hyphen, for example "de-AT"; a locale without a
        // country gives "de-".
        return App.getInstance().resources.configuration.locale.language + "-" + App.getInstance().resources.configuration.locale.country
    }

    /**
     * Reads the app authorization value from string resources on every call, without caching it.
     */
    override fun getAppAuthorization(): String {
        return App.getInstance().resources.getString(R.string.app_authorization)
    }

    override fun onForbiddenResponse() {
        EventBus.getDefault().post(ForbiddenEvent())
    }

    /**
     * The offline flag is set before posting, and both branches signal an API call failure.
     * showMessage only decides whether the event carries the translated connection error text.
     */
    override fun onNetworkNotAvailable(showMessage: Boolean) {
        isOffline = true
        if (showMessage) {
            EventBus.getDefault().post(
                ConnectivityEvent(
                    ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED,
                    App.data.translation.connectionError
                )
            )
        } else {
            EventBus.getDefault().post(ConnectivityEvent.API_CALL_FAILED_EVENT)
        }
    }

    override fun onObsoleteToken() {
        EventBus.getDefault().post(ObsoleteTokenEvent())
    }

    override fun onNetworkAvailable() {
        if (isOffline) {
            EventBus.getDefault().post(ConnectivityEvent.CONNECTION_RESTORED_EVENT)
        }
        // The flag is cleared after the check, so later successes while online post nothing.
        isOffline = false
    }

    /**
     * The flag lives in the companion object, so every instance shares one offline state.
     */
    companion object {
        /* just prevents pingponging of connectivity events */
        private var isOffline = false
    }
}
