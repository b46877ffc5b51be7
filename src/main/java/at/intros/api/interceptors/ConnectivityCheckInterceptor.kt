package at.intros.api.interceptors

import at.intros.api.NetworkInfo
import at.intros.api.RestDataProvider
import at.intros.api.exception.NoInternetException
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Stops a call before it goes out when the device has no network (NoInternetException, with a
 * message for the user), reports a call that fails on the way (without one), and reports every
 * answer as the network being available again.
 */
class ConnectivityCheckInterceptor(private val restDataProvider: RestDataProvider,
                                   private val networkInfo: NetworkInfo) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!networkInfo.isNetworkAvailable()) {
            restDataProvider.onNetworkNotAvailable(true)
            // NoInternetException is an IOException, so OkHttp fails the call and Retrofit hands
            // it to onFailure.
            throw NoInternetException()
        }
        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            restDataProvider.onNetworkNotAvailable(false)
            throw e
        }
        // Any response, even an error code, shows that the network works.
        restDataProvider.onNetworkAvailable()
        return response
    }
}
