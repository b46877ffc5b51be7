package com.zenredor.v2.datasource.errors;

/**
 * An error from a REST call as the screens see it: its kind and the text to show the user.
 */
public abstract class BaseError {

    private final ErrorType errorType;
    /**
     * Not final: null until setMessage is called, and it can change after construction.
     */
    private String message;

    public BaseError(ErrorType errorType) {
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
