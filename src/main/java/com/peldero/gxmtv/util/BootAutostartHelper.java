/*
 * Turns boot autostart on or off by enabling or disabling the BootReceiver component and, when the
 * app may write system settings, by setting or clearing start_3rd_app to the app's package name.
 * setEnabled changes the component first and then the setting, while
 * syncXiaomiStart3rdAppIfEnabled rewrites the setting when the component counts as enabled. The
 * other methods report missing overlay or write-settings permission and build intents for the
 * matching system screens.
 */
package com.peldero.gxmtv.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.peldero.gxmtv.BootReceiver;

/**
 * 开机自启动开关。
 *
 * <ul>
 *   <li>启用或禁用 {@link BootReceiver} 组件</li>
 *   <li>有 {@code WRITE_SETTINGS} 时写入或清除小米 {@code start_3rd_app}</li>
 * </ul>
 */
public final class BootAutostartHelper {

    private static final String TAG = "BootAutostartHelper";

    /** 小米 HyperOS / MIUI：开机自启动第三方应用 */
    private static final String SETTINGS_START_3RD_APP = "start_3rd_app";

    private BootAutostartHelper() {}

    /**
     * The DEFAULT state counts as on, so a receiver never toggled here reads as enabled; DISABLED
     * and the other disabled states return false.
     */
    public static boolean isEnabled(Context context) {
        PackageManager pm = context.getPackageManager();
        int state = pm.getComponentEnabledSetting(
                new ComponentName(context, BootReceiver.class));
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    public static void setEnabled(Context context, boolean enable) {
        PackageManager pm = context.getPackageManager();
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        int newState = enable
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(receiver, newState, PackageManager.DONT_KILL_APP);
        // The setting is written after the component change, so a skipped or failed write still
        // leaves the receiver state updated.
        applyXiaomiStart3rdApp(context, enable);
    }

    /** 开关已开时补写 start_3rd_app。 */
    public static void syncXiaomiStart3rdAppIfEnabled(Context context) {
        if (isEnabled(context)) {
            applyXiaomiStart3rdApp(context, true);
        }
    }

    /** Android 10+ 且尚未获得悬浮窗权限时返回 true。 */
    public static boolean needsOverlayPermission(Context context) {
        // Below Android 10 (Q) this returns false whether or not the overlay grant exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !Settings.canDrawOverlays(context);
    }

    /** 跳转本应用的悬浮窗授权页。 */
    public static Intent buildOverlaySettingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }

    public static boolean isXiaomiDevice() {
        // Null build fields become empty strings so equalsIgnoreCase never runs on null; "XIAOMI"
        // and "Redmi" both match.
        String manu = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        return manu.equalsIgnoreCase("xiaomi")
                || brand.equalsIgnoreCase("xiaomi")
                || brand.equalsIgnoreCase("redmi");
    }

    /** 小米设备缺 WRITE_SETTINGS 时需引导授权 */
    public static boolean needsWriteSettingsPermission(Context context) {
        // The && chain stops before canWrite below Android 6.0 (M), so older devices return false.
        return isXiaomiDevice()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(context);
    }

    public static Intent buildWriteSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    public static boolean isXiaomiStart3rdAppConfigured(Context context) {
        try {
            String value = Settings.System.getString(context.getContentResolver(),
                    SETTINGS_START_3RD_APP);
            // Calling equals on the package name turns an unset (null) value into false instead of
            // an exception.
            return context.getPackageName().equals(value);
        } catch (Exception e) {
            Log.w(TAG, "读取 start_3rd_app 失败", e);
            return false;
        }
    }

    private static void applyXiaomiStart3rdApp(Context context, boolean enable) {
        try {
            // Below M no runtime check is made and the write is tried directly; any exception is
            // caught below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Settings.System.canWrite(context)) {
                Log.d(TAG, "无 WRITE_SETTINGS，跳过 start_3rd_app 写入");
                return;
            }
            if (enable) {
                Settings.System.putString(context.getContentResolver(),
                        SETTINGS_START_3RD_APP, context.getPackageName());
                Log.d(TAG, "已写入 start_3rd_app=" + context.getPackageName());
            } else if (isXiaomiStart3rdAppConfigured(context)) {
                Settings.System.putString(context.getContentResolver(),
                        SETTINGS_START_3RD_APP, null);
                Log.d(TAG, "已清除 start_3rd_app");
            }
        } catch (Exception e) {
            Log.w(TAG, "写入 start_3rd_app 失败（固件可能不支持）", e);
        }
    }
}
