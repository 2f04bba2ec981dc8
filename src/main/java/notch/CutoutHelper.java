/*
 * Chooses how to read the display cutout by device maker. Four makers get their own NotchProvider;
 * every other device uses the platform cutout API from Android P on and gets empty insets below
 * it. The chosen provider reads the insets of the activity GameActivity.activity() returns, so
 * that activity must exist before getCutoutInsets is called. The other static helpers convert
 * pixels to dp, turn the rotation constant into degrees, and let the window draw into the
 * short-edge cutout.
 */
package notch;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

import com.solbenor.plugins.ui.GameActivity;

import java.util.Locale;

/**
 * Picks the cutout provider for the device's maker and offers the small display helpers the
 * providers use.
 */
public class CutoutHelper {

    /**
     * Insets of the current activity, from the provider for Build.MANUFACTURER. Other makers use
     * the Android P DisplayCutout API; below P they get empty insets.
     */
    public static CutoutInsets getCutoutInsets() {
        Activity activity = GameActivity.activity();
        NotchProvider provider;
        // Locale.ROOT keeps the lowercase match the same under every default locale, for example
        // one where 'I' does not lowercase to 'i'.
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "xiaomi":
                provider = new XiaomiNotchProvider();
                break;
            case "oppo":
                provider = new OppoNotchProvider();
                break;
            case "vivo":
                provider = new VivoNotchProvider();
                break;
            case "smartisan":
                provider = new SmartisanNotchProvider();
                break;
            default:
                // The API level is checked only in this branch, so the maker-specific providers
                // are used at any API level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return new CutoutInsets();
                }
                provider = new AndroidPNotchProvider();
                break;
        }
        return provider.getSafeInsets(activity);
    }

    /**
     * Pixels to dp with the display density, rounded to the nearest whole dp.
     */
    public static int toDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds halves up for non-negative values. With density 2.75,
        // 100 px is 36.36 + 0.5 = 36.86, giving 36 dp; 101 px is 36.73 + 0.5 = 37.23, giving 37.
        return (int) (px / density + 0.5f);
    }

    /**
     * The display rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getRotation(Activity activity) {
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    /**
     * Lets the window's content extend into the cutout area on the short edges (Android P on).
     */
    public static void setWindowLayoutParams(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * The restart delay in ms, used as given.
     */
    public static int adjustDelay(int delay) {
        return delay;
    }
}
