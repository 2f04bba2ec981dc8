/*
 * Loads a system feature class by reflection through the activity's class loader and queries two
 * flags. The device counts as notched if either flag is supported. The top inset then comes from
 * getNotchInsets, a fixed 27 dp turned into pixels by the screen density and converted back with
 * CutoutHelper.toDp. Other sides stay zero.
 */
package notch;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.lang.reflect.Method;

public class VivoNotchProvider implements NotchProvider {
    public String banner = "--------------VIVO--------------";

    /**
     * 是否有刘海屏的flag
     */
    public final int notchFlag = 0x00000020;

    /**
     * 是否有圆角的flag
     */
    public final int roundedCornerFlag = 0x00000008;

    @Override
    public CutoutInsets getSafeInsets(Activity activity) {
        CutoutInsets cutoutInsets = new CutoutInsets();
        cutoutInsets.hasCutout = 0;

        if (hasNotch(activity)) {
            cutoutInsets.hasCutout = 1;
            CutoutInsets notchInsets = getNotchInsets(activity);
            cutoutInsets.top = notchInsets.top;
        }

        return cutoutInsets;
    }

    /**
     * 获取刷海屏的信息
     */
    public final CutoutInsets getNotchInsets(Activity activity) {
        CutoutInsets cutoutInsets = new CutoutInsets();

        if (activity != null) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
            // At density 3, 27 dip becomes 81.0 px, which the cast truncates to 81.
            // CutoutHelper.toDp then converts this back, so the top depends on toDp's rounding.
            int statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, displayMetrics);
            cutoutInsets.top = CutoutHelper.toDp(statusBarHeight);
        }

        return cutoutInsets;
    }

    /**
     * 是否有刘海
     */
    public boolean hasNotch(Activity activity) {
        /**
         * 需要进行判断，老手机不支持此类，会报异常。
         */
        try {
            boolean ret = false;
            try {
                // A null activity throws a NullPointerException here, which the Exception catch
                // logs before returning false.
                Class ftFeature = activity.getClassLoader().loadClass("android.util.FtFeature");
                Method method = ftFeature.getMethod("isFeatureSupport", int.class);
                boolean hasNotchFeature = (boolean) method.invoke(ftFeature, notchFlag);
                boolean hasRoundedCorner = (boolean) method.invoke(ftFeature, roundedCornerFlag);
                // Both flags have already been queried, so a device with rounded corners and no
                // notch still reports a notch.
                ret = hasRoundedCorner | hasNotchFeature;
            } catch (ClassNotFoundException e) {
                Log.e(banner, "hasNotchInScreen ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e(banner, "hasNotchInScreen NoSuchMethodException");
            } catch (Exception e) {
                Log.e(banner, "hasNotchInScreen Exception");
            }

            return ret;
        } catch (Throwable t) {
            return false;
        }
    }
}
