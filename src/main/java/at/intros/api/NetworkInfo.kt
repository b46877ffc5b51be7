/*
 * Declares a single check, reporting whether network access is currently available.
 */
package at.intros.api

interface NetworkInfo {
    fun isNetworkAvailable(): Boolean
}
