package vdi.app;

import android.util.Log;

/**
 * Logging front for the app: verbose lines are written only while VDIApplication.IS_DEBUG is set,
 * errors always.
 */
public class VDILog {

    public static void v(String tag, String msg) {
        if (VDIApplication.IS_DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
