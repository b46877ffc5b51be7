/*
 * Contract for turning connection failures and error responses into BaseError objects.
 */
package com.zenredor.v2.datasource.errors;

public interface IErrorHandler {

    BaseError processConnectionError(Throwable throwable);
    BaseError processResponseError(int code, String message);
}
