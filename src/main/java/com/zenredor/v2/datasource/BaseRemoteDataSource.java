/*
 * Shared base for remote data sources that turns RestCallback outcomes into Result objects for a
 * RepositoryCallback. Subclasses pass the adapter from getcallback into each RestApi call. Network
 * failures, error responses and successes then reach the caller through the same onComplete
 * method. Both kinds of failure are first converted by the shared error handler.
 */
package com.zenredor.v2.datasource;

import at.intros.api.RestCallback;

import com.zenredor.v2.datasource.errors.IErrorHandler;
import com.zenredor.v2.repository.RepositoryCallback;
import com.zenredor.v2.repository.Result;

public abstract class BaseRemoteDataSource {

    protected final IErrorHandler errorHandler;

    public BaseRemoteDataSource(IErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }


    /**
     * Each outcome maps to one onComplete call. Failures are wrapped as the handler's BaseError,
     * so callers get neither the raw throwable nor the status code.
     */
    protected <T> RestCallback<T> getcallback(RepositoryCallback<T> callback) {
        return new RestCallback<T>() {
            @Override
            public void onNetworkError(Throwable throwable) {
                callback.onComplete(Result.error(errorHandler.processConnectionError(throwable)));
            }

            @Override
            public void onError(int i, String error) {
                callback.onComplete(Result.error(errorHandler.processResponseError(i, error)));
            }

            @Override
            public void onSuccess(T t) {
                callback.onComplete(Result.success(t));
            }
        };
    }
}
