package at.intros.api.exception

import java.io.IOException

/**
 * Thrown for a call made while the device has no network; callers find it in onNetworkError.
 */
class NoInternetException : IOException("No internet connection")
