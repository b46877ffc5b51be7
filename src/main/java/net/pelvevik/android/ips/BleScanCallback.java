/*
 * Receives BLE scan callbacks and forwards each result, with the owning scanner, to
 * BleScanner.handleScanResult. On a registration failure it marks that scanner disabled.
 */
package net.pelvevik.android.ips;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

final class BleScanCallback extends  ScanCallback
{
    final BleScanner scanner;

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        // Single results without a scan record are dropped before they reach the scanner.
        if (result != null && result.getScanRecord() != null) {
            BleScanner.handleScanResult(scanner, result);
        }
    }

    @Override
    public void onScanFailed(final int errorCode) {
        Log.e(BuildConfig.decode(""), BuildConfig.decode("") + errorCode);
        // Only a registration failure disables scanning; other error codes are just logged.
        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            scanner.scanDisabled = true;
            scanner.leScanner.disable();
        }
    }

    @Override
    public void onBatchScanResults(final List list) {
        // Batch results are forwarded one by one in list order.
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            ScanResult result = (ScanResult) it.next();
            BleScanner.handleScanResult(scanner, result);
        }
    }

    BleScanCallback(final BleScanner scanner) {
        this.scanner = scanner;
    }
}
