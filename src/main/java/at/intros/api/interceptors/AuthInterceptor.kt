package at.intros.api.interceptors

import at.intros.api.RestDataProvider
import at.intros.api.Session
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app's headers to every call: the app authorization as Authorization unless the call
 * brings its own (login and config do), the user's access token as X-Authorization while the
 * session has one, and the app version and language.
 */
class AuthInterceptor(private val session: Session, private val restDataProvider: RestDataProvider) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any value of the same name instead of adding a second one.
        val builder = request.newBuilder()
            .header("User-Agent", restDataProvider.gripVersion)
            .header("Accept-Language", restDataProvider.language)
        // A header the caller set is kept, so login and config send their own Authorization.
        if (request.header("Authorization") == null) {
            builder.header("Authorization", restDataProvider.appAuthorization)
        }
        val accessToken = session.accessToken
        // An empty token counts as none, so a logged-out session sends no X-Authorization and
        // ErrorCodeInterceptor reads its 401 as no obsolete token.
        if (!accessToken.isNullOrEmpty()) {
            builder.header("X-Authorization", accessToken)
        }
        return chain.proceed(builder.build())
    }
}
