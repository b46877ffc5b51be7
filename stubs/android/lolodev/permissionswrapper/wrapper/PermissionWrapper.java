// Local replacement for the lolodev permissionswrapper library, which no registry serves: asks the platform for runtime permissions and reports to a callback.
package lolodev.permissionswrapper.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;

public class PermissionWrapper {

    /** The request PermissionActivity is working on; the activity's result can't carry the callback. */
    static PermissionWrapper pending;

    final Context context;
    final String[] permissions;
    final String rationale;
    final boolean goSettings;
    final OnRequestPermissionsCallBack callBack;

    private PermissionWrapper(Builder builder) {
        context = builder.context;
        permissions = builder.permissions;
        rationale = builder.rationale;
        goSettings = builder.goSettings;
        callBack = builder.callBack;
    }

    /** Calls onGrant at once when everything is granted; otherwise asks through PermissionActivity. */
    public void request() {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            if (callBack != null) {
                callBack.onGrant();
            }
            return;
        }
        pending = this;
        Intent intent = new Intent(context, PermissionActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class Builder {

        private final Context context;
        private String[] permissions = new String[0];
        private String rationale;
        private boolean goSettings;
        private OnRequestPermissionsCallBack callBack;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        /** Shown before asking again a permission the user refused once. */
        public Builder addPermissionRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        /** Offer the app's settings screen when a permission is refused for good. */
        public Builder addPermissionsGoSettings(boolean goSettings) {
            this.goSettings = goSettings;
            return this;
        }

        public Builder addRequestPermissionsCallBack(OnRequestPermissionsCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public PermissionWrapper build() {
            return new PermissionWrapper(this);
        }
    }
}
