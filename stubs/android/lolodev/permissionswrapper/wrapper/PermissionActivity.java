// Local replacement for the lolodev permissionswrapper library, which no registry serves: the invisible screen that asks for the permissions and receives the answer.
package lolodev.permissionswrapper.wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/**
 * Asks the system for the permissions held in PermissionWrapper.pending. When any of them calls
 * for a rationale and one is set, it first shows the rationale in a dialog that cannot be
 * cancelled. The pending field is a static hand-off that the caller fills before starting this
 * activity; it is cleared when an answer is reported. The outcome goes to the wrapper's callBack:
 * onGrant when all are granted, otherwise onDenied with the first refused permission. When
 * goSettings is set and a refusal is permanent, a dialog first offers the app's settings screen.
 */
public class PermissionActivity extends Activity {

    private static final int REQUEST_CODE = 1;

    private PermissionWrapper wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hand-off is copied into a field because finishWith clears the static before the
        // callback runs.
        wrapper = PermissionWrapper.pending;
        if (wrapper == null) {
            // The process was restarted: nobody waits for the answer.
            finish();
            return;
        }
        // Asking again here would start a second request while the first one's system dialog is
        // still showing.
        if (savedInstanceState != null) {
            // Recreated: the first instance's ask is still running.
            return;
        }
        boolean explain = false;
        for (String permission : wrapper.permissions) {
            // The rationale dialog shows if any single permission needs it, not only when all of
            // them do.
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        if (explain && wrapper.rationale != null) {
            dialog().setMessage(wrapper.rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (d, which) -> ask())
                    .show();
        } else {
            ask();
        }
    }

    private void ask() {
        ActivityCompat.requestPermissions(this, wrapper.permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String denied = null;
        // The loop stops at the first refusal, so onDenied names only that permission even when
        // several were refused.
        for (int i = 0; i < permissions.length && denied == null; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = permissions[i];
            }
        }
        // An empty result array means the request was interrupted. It is reported as a denial of
        // the first permission asked for, so wrapper.permissions must not be empty.
        if (permissions.length == 0) {
            // The ask was interrupted: nothing was granted.
            denied = wrapper.permissions[0];
        }
        if (denied == null) {
            finishWith(null);
        } else if (wrapper.goSettings && !ActivityCompat.shouldShowRequestPermissionRationale(this, denied)) {
            // Refused for good: only the settings screen can grant it now.
            final String permission = denied;
            // Denial is reported from the dismiss listener, which runs after either button or a
            // back press. So the callback fires even when the user goes to Settings.
            dialog().setMessage(wrapper.rationale)
                    .setPositiveButton("Settings", (d, which) -> startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(d -> finishWith(permission))
                    .show();
        } else {
            finishWith(denied);
        }
    }

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    private void finishWith(String deniedPermission) {
        // Clearing the static before the callback lets the callback start a new request without
        // having its pending wrapper wiped.
        PermissionWrapper.pending = null;
        finish();
        // A missing callBack still ends the activity and clears the hand-off; only the report is
        // skipped.
        if (wrapper.callBack == null) {
            return;
        }
        if (deniedPermission == null) {
            wrapper.callBack.onGrant();
        } else {
            wrapper.callBack.onDenied(deniedPermission);
        }
    }
}
