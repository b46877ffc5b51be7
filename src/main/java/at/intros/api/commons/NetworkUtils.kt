package at.intros.api.commons

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * True when the device has a connected network. A detached screen passes a null context and
     * gets false.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork = connectivityManager?.activeNetworkInfo
        // isConnected rules out a network that is still connecting.
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Profile links are often typed without a scheme ("example.org"); a browser needs one.
     */
    @JvmStatic
    fun addProtocolToUrlIfNeeded(url: String?): String? {
        if (url == null || url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
            return url
        }
        return "http://$url"
    }
}
