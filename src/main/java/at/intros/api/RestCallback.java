package at.intros.api;

/**
 * Receives the outcome of one REST call: the unwrapped data on success, the HTTP code and message
 * when the server refused the call, or the exception when no usable response arrived.
 */
public interface RestCallback<T> {

    /**
     * result can be null when the answer had no body or no data.
     */
    void onSuccess(T result);

    void onError(int code, String message);

    /**
     * t is a NoInternetException when the call was stopped for lack of a network.
     */
    void onNetworkError(Throwable t);
}
