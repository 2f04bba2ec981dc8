/*
 * Reads the safe insets of the platform DisplayCutout from the activity's decor view, converts
 * each one with CutoutHelper.toDp, and swaps the sides according to the display rotation. An empty
 * CutoutInsets is returned when the activity, the root insets or the cutout is missing. hasCutout
 * becomes 1 only when the remapped insets are not empty.
 */
package notch;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class AndroidPNotchProvider implements NotchProvider {
    public String banner = "-------------安卓P-------------";

    @Override
    public CutoutInsets getSafeInsets(Activity activity) {
        CutoutInsets cutoutInsets = new CutoutInsets();

        if (activity == null) return cutoutInsets;

        View decorView = activity.getWindow().getDecorView();
        // Null while the decor view is not yet attached to a window, so calling this early reports
        // no cutout.
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets == null) {
            return cutoutInsets;
        }
        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null) {
            return cutoutInsets;
        }

        int top = CutoutHelper.toDp(displayCutout.getSafeInsetTop());
        int bottom = CutoutHelper.toDp(displayCutout.getSafeInsetBottom());
        int left = CutoutHelper.toDp(displayCutout.getSafeInsetLeft());
        int right = CutoutHelper.toDp(displayCutout.getSafeInsetRight());

        // rotation in degrees
        int rotation = CutoutHelper.getRotation(activity);

        // Example: rotation 90 with left 30 and the other sides 0 gives top 30. Any value other
        // than 0, 90, 180 or 270 keeps the sides unrotated.
        switch (rotation) {
            case 0:
                cutoutInsets.top = top;
                cutoutInsets.bottom = bottom;
                cutoutInsets.left = left;
                cutoutInsets.right = right;
                break;

            case 90:
                cutoutInsets.top = left;
                cutoutInsets.bottom = right;
                cutoutInsets.left = bottom;
                cutoutInsets.right = top;
                break;

            case 180:
                cutoutInsets.top = bottom;
                cutoutInsets.bottom = top;
                cutoutInsets.left = right;
                cutoutInsets.right = left;
                break;

            case 270:
                cutoutInsets.top = right;
                cutoutInsets.bottom = left;
                cutoutInsets.left = top;
                cutoutInsets.right = bottom;
                break;

            default:
                cutoutInsets.top = top;
                cutoutInsets.bottom = bottom;
                cutoutInsets.left = left;
                cutoutInsets.right = right;
                break;
        }

        // Derived from the final remapped values rather than from the raw cutout.
        cutoutInsets.hasCutout = !cutoutInsets.isEmpty() ? 1 : 0;

        return cutoutInsets;
    }
}
