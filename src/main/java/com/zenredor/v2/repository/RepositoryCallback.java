/*
 * Single-method listener that receives the Result of an asynchronous repository call.
 */
package com.zenredor.v2.repository;

public interface RepositoryCallback<T>{
    void onComplete(Result<T> result);
}
