package at.intros.api

import at.intros.api.models.BaseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Unwraps a BaseModel response: a 2xx answer with success true hands its data to onSuccess. A 2xx
 * answer without success true goes to onError with its HTTP code, any other code to onError with
 * the server's message, and a failed call to onNetworkError.
 */
class BaseCallback<T>(private val restCallback: RestCallback<in T>) : Callback<BaseModel<T>> {

    /**
     * Error answers get their message from errorMessage, which reads the error body once.
     */
    override fun onResponse(call: Call<BaseModel<T>>, response: Response<BaseModel<T>>) {
        val body = response.body()
        // A 2xx answer with no body, or with success false or absent, still counts as an error and
        // goes to onError with its HTTP code.
        if (response.isSuccessful && body != null && body.success == true) {
            restCallback.onSuccess(body.data)
        } else {
            restCallback.onError(response.code(), errorMessage(response))
        }
    }

    override fun onFailure(call: Call<BaseModel<T>>, t: Throwable) {
        restCallback.onNetworkError(t)
    }
}
