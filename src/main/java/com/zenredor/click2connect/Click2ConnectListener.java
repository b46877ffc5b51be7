/*
 * Callback through which the connect manager reports connection results.
 */
package com.zenredor.click2connect;

public interface Click2ConnectListener {
	void onConnected(Boolean connected);
}
