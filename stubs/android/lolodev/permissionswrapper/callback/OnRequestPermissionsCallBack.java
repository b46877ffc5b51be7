// Local replacement for the lolodev permissionswrapper library, which no registry serves: the answer to a permission request.
package lolodev.permissionswrapper.callback;

public interface OnRequestPermissionsCallBack {
    /** Every permission asked for is granted. */
    void onGrant();

    /** The first permission that was refused. */
    void onDenied(String permission);
}
