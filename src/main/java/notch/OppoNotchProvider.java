/*
 * Detects a notch through a vendor system feature reported by the package manager. When the
 * feature is present, it returns hasCutout 1 with the top from getDefaultInsets, which is 80.
 * Otherwise all values stay zero, and the other sides are never set.
 */
package notch;

import android.app.Activity;
import android.content.pm.PackageManager;

public class OppoNotchProvider implements NotchProvider {

    public String banner = "--------------OPPO--------------";

    public OppoNotchProvider() {
    }

    @Override
    public CutoutInsets getSafeInsets(Activity activity) {
        CutoutInsets cutoutInsets = new CutoutInsets();
        cutoutInsets.hasCutout = 0;

        if (hasNotch(activity)) {
            cutoutInsets.hasCutout = 1;
            CutoutInsets defaultInsets = getDefaultInsets(activity);//standard navigation
            cutoutInsets.top = defaultInsets.top;
        }

        return cutoutInsets;
    }

    public final boolean hasNotch(Activity activity) {
        boolean ret = false;
        // A null activity counts as no notch, so getSafeInsets returns hasCutout 0.
        if (activity == null) return false;
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            ret = true;
        }
        return ret;
    }

    /**
     * 获取标准导航栏信息
     */
    public final CutoutInsets getDefaultInsets(Activity activity) {
        CutoutInsets cutoutInsets = new CutoutInsets();

        // With a null activity, top stays at the CutoutInsets default.
        if (activity != null) {
            activity.getResources().getDisplayMetrics();

            // 标准导航栏使用固定高度80
            cutoutInsets.top = 80;
        }

        return cutoutInsets;
    }
}
