package com.welvirel.tl.ss.music.edge.device;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.lang.reflect.Method;

/**
 * Overlay permission on MIUI systems before Android 6, where the ROM keeps its own "display pop-up
 * window" switch: the switch is read from the app ops and set on MIUI's permission editor screen.
 */
class RomOverlayHelper {

    /** The app op of SYSTEM_ALERT_WINDOW (AppOpsManager.OP_SYSTEM_ALERT_WINDOW). */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * @return <code>true</code> on a MIUI system, told by its version name in build.prop.
     */
    static boolean isSupported() {
        try {
            // Any failure reading the property counts as not MIUI.
            return BuildProperties.getInstance().getProperty("ro.miui.ui.version.name") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return Intent of MIUI's permission editor for the given package.
     */
    static Intent getManageOverlayIntent(Context context, String appPackageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", appPackageName);
        // NEW_TASK lets the intent be started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * @return <code>true</code> if the app op of pop-up windows is allowed for this app.
     */
    static boolean canDrawOverlays(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp is looked up by reflection. Any failure, including a missing method, reports
            // false.
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts; ignored, errored or default modes all mean no.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}
