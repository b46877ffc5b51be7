/*
 * Concrete BaseError carrying an ErrorType, built by the error handler.
 */
package com.zenredor.v2.datasource.errors;

public class ErrorData extends BaseError {

    public ErrorData(ErrorType type) {
        super(type);
    }
}
