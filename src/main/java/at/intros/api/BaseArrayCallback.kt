package at.intros.api

import at.intros.api.models.BaseArrayModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The list twin of BaseCallback: a 2xx answer with success true hands the data list to onSuccess;
 * everything else is routed as in BaseCallback.
 */
class BaseArrayCallback<T>(private val restCallback: RestCallback<in MutableList<T>>) : Callback<BaseArrayModel<T>> {

    /**
     * Retrofit calls onFailure when no response arrived or the body could not be parsed; a parse
     * failure lands here too, not in onError.
     */
    override fun onResponse(call: Call<BaseArrayModel<T>>, response: Response<BaseArrayModel<T>>) {
        val body = response.body()
        // success must be exactly true: a missing body, or success false or absent, sends even a
        // 2xx answer to onError with its code.
        if (response.isSuccessful && body != null && body.success == true) {
            restCallback.onSuccess(body.data)
        } else {
            restCallback.onError(response.code(), errorMessage(response))
        }
    }

    override fun onFailure(call: Call<BaseArrayModel<T>>, t: Throwable) {
        restCallback.onNetworkError(t)
    }
}
