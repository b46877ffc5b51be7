package at.intros.api

import at.intros.api.gson.GsonProvider
import at.intros.api.models.postmodels.PostHttpException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * For responses without the BaseModel wrapper: any 2xx body goes to onSuccess as it is, any other
 * code to onError, and a failed call to onNetworkError.
 */
class ResponseCallback<T>(private val restCallback: RestCallback<in T>) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            // A 2xx answer may have no body, as a 204 does, and onSuccess then gets null.
            restCallback.onSuccess(response.body())
        } else {
            restCallback.onError(response.code(), errorMessage(response))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        restCallback.onNetworkError(t)
    }
}

/**
 * The message of an error answer: the "data" text of a {"success":false,"data":"..."} body, else
 * the raw body, else the HTTP status message (a 2xx answer has no error body).
 */
internal fun errorMessage(response: Response<*>): String? {
    // string() reads the error body to the end and closes it, so it can be read only once per
    // response.
    val raw = response.errorBody()?.string()
    if (raw.isNullOrEmpty()) {
        // With no error body, the status line's message is all there is to show.
        return response.message()
    }
    return try {
        // Gson leaves message null when "data" is missing, whatever its declared type says
        val message: String? = GsonProvider.gson.fromJson(raw, PostHttpException::class.java)?.message
        // A body that parses but has no "data" text yields the raw text instead.
        message ?: raw
    } catch (e: Exception) {
        raw
    }
}
