package com.welvirel.tl.ss.music.edge.device;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Overlay permission on ROMs (MIUI) that, below Android 6, keep it on their own permission
 * screen instead of the system's.
 */
class RomOverlayHelper {

    static boolean isSupported() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static Intent getManageOverlayIntent(Context context, String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + packageName));
        }
        return intent;
    }

    static boolean canDrawOverlays(Context context) {
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps == null || appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                android.os.Process.myUid(), context.getPackageName()) == android.app.AppOpsManager.MODE_ALLOWED;
    }
}
