/*
 * Integer result codes for API calls: HTTP statuses 200, 304, 401, 403 and 404, plus 997 to 999
 * for connection, parse and other failures.
 */
package com.zenredor.util;

public class WebUtils {

    public static final int API_RANDOM_ERROR = 999;

    public static final int API_SUCCESS = 200;
    public static final int API_NOT_FOUND = 404;
    public static final int API_UNAUTHORIZED = 401;
    public static final int API_FORBIDDEN = 403;
    public static final int API_NOT_MODIFIED = 304;


    public static final int API_PARSE_ERROR = 998;
    public static final int API_CONNECTION_ERROR = 997;

}
