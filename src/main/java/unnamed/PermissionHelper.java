package unnamed;

import android.app.Activity;

/**
 * Hands runtime permission requests on to the platform.
 */
public class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
