/*
 * Holds a call's outcome as one of the two nested subclasses, Success with data or Error with a
 * BaseError. The private constructor keeps other subclasses out, so callers check succeeded() and
 * then cast to the matching subclass.
 */
package com.zenredor.v2.repository;

import com.zenredor.v2.datasource.errors.BaseError;

/**
 * Outcome of a repository call: either the loaded data or an error.
 */
public abstract class Result<T> {

    private Result() {}

    public static <T> Result<T> success(T data) {
        return new Result.Success<>(data);
    }

    public static <T> Result<T> error(BaseError error) {
        return new Result.Error<>(error);
    }

    public boolean succeeded(){
        // A Success holding null counts as not succeeded: Result.success(null).succeeded() is
        // false, while an empty list succeeds.
        return this instanceof Result.Success && ((Result.Success)this).data != null;
    }

    public static class Success<T> extends Result<T> {
        public T data;

        public Success(T data) {
            this.data = data;
        }
    }

    public static class Error<T> extends Result<T> {
        public BaseError error;

        public Error(BaseError error) {
            this.error = error;
        }
    }
}
