package at.intros.api.interceptors

import at.intros.api.RestDataProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Tells the data provider about 401 and 403 answers and passes every response on unchanged, so the
 * caller still gets its onError. A 401 means an obsolete token only when the call carried one: a
 * wrong password at login is a 401 too, and must not log anybody out.
 */
class ErrorCodeInterceptor(private val restDataProvider: RestDataProvider) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Runs after the chain returns, so it sees the final status code.
        val response = chain.proceed(chain.request())
        when (response.code) {
            // response.request is the request as sent, with the headers AuthInterceptor added
            401 -> if (response.request.header("X-Authorization") != null) {
                restDataProvider.onObsoleteToken()
            }
            // Every 403 is reported, whether or not a token was sent.
            403 -> restDataProvider.onForbiddenResponse()
        }
        // The body is left unread, so the callbacks can still read the error message.
        return response
    }
}
