/*
 * Asks a vendor display utility class, loaded by reflection, whether featureFlag is supported. If
 * it is, the fixed insets from getFixedInsets are returned with hasCutout 1. Any failure along the
 * reflection path leaves the answer false.
 */
package notch;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SmartisanNotchProvider implements NotchProvider {
    public String banner = "--------------Smartisan--------------";

    public final int featureFlag;

    public SmartisanNotchProvider() {
        // The constant passed to isFeatureSupport.
        this.featureFlag = 1;
    }

    @Override
    public CutoutInsets getSafeInsets(Activity activity) {
        CutoutInsets cutoutInsets = new CutoutInsets();
        cutoutInsets.hasCutout = 0;

        if (hasNotch(activity)) {
            // This replaces the object, so hasCutout must be set again after the swap.
            cutoutInsets = getFixedInsets();
            cutoutInsets.hasCutout = 1;
        }

        return cutoutInsets;
    }

    public final boolean hasNotch(Activity activity) {
        boolean ret = false;
        try {
            // On devices without this class a ClassNotFoundException is thrown, its trace is
            // printed, and false is returned.
            Class smartisanFeature = Class.forName("smartisanos.api.DisplayUtilsSmt");
            Method method = smartisanFeature.getMethod("isFeatureSupport", int.class);
            // The Class object is passed as the receiver. A null result would throw on unboxing
            // and be absorbed by the Throwable catch.
            ret = (boolean) method.invoke(smartisanFeature,featureFlag);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure means the feature is not supported
        }

        return ret;
    }

    /**
     * 获取 刘海屏型号设备 固定信息
     */
    public CutoutInsets getFixedInsets() {
        CutoutInsets cutoutInsets = new CutoutInsets();

        // Only top is set; the other sides keep their defaults.
        cutoutInsets.top = 104;

        return cutoutInsets;
    }
}
