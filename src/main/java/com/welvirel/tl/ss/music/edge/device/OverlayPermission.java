/*
 * Chooses a strategy for checking and requesting the draw-over-other-apps permission once, when
 * the class loads, and sends both public calls to it. On API 23 and above, the platform overlay
 * settings screen and Settings.canDrawOverlays are used. Below that, devices where
 * SmartBarDetector finds the hasSmartBar method get the app details screen, and devices
 * RomOverlayHelper reports as supported get that helper's intent and check. All other devices get
 * a null intent and a plain SYSTEM_ALERT_WINDOW permission check.
 */
package com.welvirel.tl.ss.music.edge.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class OverlayPermission {

    /**
     * Assigned only in the static initializer below, so the chosen strategy stays fixed for as
     * long as the class is loaded.
     */
    static final OverlayImpl impl;

    /**
     * @return Intent that could call the permission settings screen.
     */
    public static Intent getManageOverlayIntent(Context context, String appPackageName) {
        // May return null when LegacyOverlayImpl is the chosen strategy, so callers must check
        // before starting an activity with it.
        return impl.getManageOverlayIntent(context, appPackageName);
    }

    /**
     * @return <code>true</code> if has permission and <code>false</code> otherwise.
     */
    public static boolean canDrawOverlays(Context context) {
        return impl.canDrawOverlays(context);
    }

    interface OverlayImpl {
        Intent getManageOverlayIntent(Context context, String appPackageName);

        boolean canDrawOverlays(Context context);
    }

    static {
        // Order matters: on pre-23 devices that match both checks, the SmartBar branch wins over
        // RomOverlayHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            impl = new MarshmallowOverlayImpl();
        } else {
            if (SmartBarDetector.hasSmartBar()) {
                impl = new AppDetailsOverlayImpl();
            } else if (RomOverlayHelper.isSupported()) {
                impl = new RomOverlayImpl();
            } else {
                impl = new LegacyOverlayImpl();
            }
        }
    }

    static class LegacyOverlayImpl implements OverlayImpl {
        public Intent getAppDetailsIntent(Context context, String appPackageName) {
            // Builds an intent for this package's app details page in system settings, with a
            // "package:<name>" data URI. Only AppDetailsOverlayImpl uses it, as its manage-overlay
            // screen.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + appPackageName));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            return intent;
        }

        @Override
        public Intent getManageOverlayIntent(Context context, String appPackageName) {
            return null;
        }

        @Override
        public boolean canDrawOverlays(Context context) {
            // AppDetailsOverlayImpl inherits this check unchanged, so on those devices the grant
            // state comes from the standard permission check.
            int result = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Only instantiated when SDK_INT is at least M, which is what makes the call to
     * Settings.canDrawOverlays valid.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static class MarshmallowOverlayImpl extends LegacyOverlayImpl {
        @Override
        public Intent getManageOverlayIntent(Context context, String appPackageName) {
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + appPackageName));
        }

        @Override
        public boolean canDrawOverlays(Context context) {
            return Settings.canDrawOverlays(context);
        }
    }

    /**
     * Adds nothing to LegacyOverlayImpl and serves as the common parent of the AppDetails and Rom
     * strategies.
     */
    static class BaseOverlayImpl extends LegacyOverlayImpl {
    }

    static class AppDetailsOverlayImpl extends BaseOverlayImpl {
        @Override
        public Intent getManageOverlayIntent(Context context, String appPackageName) {
            return getAppDetailsIntent(context, appPackageName);
        }
    }

    static class RomOverlayImpl extends BaseOverlayImpl {
        @Override
        public Intent getManageOverlayIntent(Context context, String appPackageName) {
            return RomOverlayHelper.getManageOverlayIntent(context, appPackageName);
        }

        @Override
        public boolean canDrawOverlays(Context context) {
            return RomOverlayHelper.canDrawOverlays(context);
        }
    }
}
