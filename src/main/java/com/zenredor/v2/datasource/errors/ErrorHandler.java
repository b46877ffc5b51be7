/*
 * Converts failures into ErrorData with an ErrorType and a translated message from App.data.
 * Connection failures are classified by exception type and HTTP status. Error responses always
 * become RESPONSE_ERROR with one fixed alert text.
 */
package com.zenredor.v2.datasource.errors;

import com.zenredor.App;

import java.io.IOException;

import retrofit2.HttpException;

public class ErrorHandler implements IErrorHandler{

    @Override
    public synchronized BaseError processConnectionError(Throwable throwable) {
        ErrorType type = ErrorType.UNKNOWN;
        String description = App.data.getTranslation().errorDefault;
        if (throwable instanceof IOException) {
            type = ErrorType.NETWORK_ERROR;
            description = App.data.getTranslation().connectionError;
        } else if (throwable instanceof HttpException) {
            // Only 503, 404 and 403 get their own types, and any other status, for example 500,
            // stays UNKNOWN. All HTTP cases keep errorDefault as the message.
            switch (((HttpException) throwable).code()) {
                case 503:
                    type = ErrorType.HTTP_UNAVAILABLE;
                    break;
                case 404:
                    type = ErrorType.HTTP_NOT_FOUND;
                    break;
                case 403:
                    type = ErrorType.HTTP_ACCESS_DENIED;
                    break;
                default:
                    break;
            }
        }
        BaseError base = new ErrorData(type);
        base.setMessage(description);
        return base;
    }

    @Override
    public synchronized BaseError processResponseError(int i, String s) {
        ErrorType type = ErrorType.RESPONSE_ERROR;
        String description = App.data.getTranslation().errorConnectionAlertText;
        ErrorData data = new ErrorData(type);
        data.setMessage(description);

        return data;
    }
}
