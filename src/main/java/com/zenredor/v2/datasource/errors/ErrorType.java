package com.zenredor.v2.datasource.errors;

/**
 * Error kinds attached to BaseError by the error handler.
 */
public enum ErrorType {
    NETWORK_ERROR, //no internet
    HTTP_NOT_FOUND, // 404 error
    HTTP_ACCESS_DENIED, // 403 error
    HTTP_UNAVAILABLE, //503 error
    UNKNOWN, // default error
    PROCESSING_ERROR,
    RESPONSE_ERROR;
}
