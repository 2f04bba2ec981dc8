package notch;

import android.app.Activity;
import android.provider.Settings;

/**
 * Reports a notch only when the system property says so and the notch area is not blacked out. Its
 * top inset is the status bar height in dp, as the Android P provider reports.
 */
public class XiaomiNotchProvider implements NotchProvider {
    public String banner = "--------------XIAOMI--------------";

    /**
     * 状态栏高度
     */
    public int statusBarHeight;

    @Override
    public CutoutInsets getSafeInsets(Activity activity) {
        CutoutInsets cutoutInsets = new CutoutInsets();
        cutoutInsets.hasCutout = 0;

        // force_black == 0 means the notch area is in use
        if (hasNotch() && Settings.Global.getInt(activity.getContentResolver(), "force_black", 0) == 0) {
            cutoutInsets.hasCutout = 1;

            cutoutInsets.top = CutoutHelper.toDp(getStatusBarHeight(activity));
        }

        return cutoutInsets;
    }

    public final boolean hasNotch() {
        // Only the exact string "1" counts; a missing or null property means no notch.
        return "1".equals(SystemPropertyReader.getInstance().get("ro.miui.notch"));
    }

    public final int getStatusBarHeight(Activity activity) {
        // Cached per instance after the first positive lookup. If the resource is missing, the
        // value stays 0 and is looked up again on the next call.
        if (statusBarHeight > 0) return statusBarHeight;

        if (activity != null) {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return statusBarHeight;
    }
}
