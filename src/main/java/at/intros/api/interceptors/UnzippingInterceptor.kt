package at.intros.api.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.GzipSource
import okio.buffer

/**
 * Unpacks a gzip body that OkHttp left packed (it unpacks only what it asked for itself), and drops
 * the headers that described the packed body.
 */
class UnzippingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body
        // Any other encoding, or no body, passes through untouched.
        if (body == null || !"gzip".equals(response.header("Content-Encoding"), ignoreCase = true)) {
            return response
        }
        // Content-Length counted the packed bytes, and Content-Encoding would ask for a second
        // unpacking, so both go.
        val headers = response.headers.newBuilder()
            .removeAll("Content-Encoding")
            .removeAll("Content-Length")
            .build()
        // The unpacked length is unknown until the body is read, hence -1.
        return response.newBuilder()
            .headers(headers)
            .body(GzipSource(body.source()).buffer().asResponseBody(body.contentType(), -1L))
            .build()
    }
}
