/*
 * The contract getCutoutInsets calls once, after it picks an implementation.
 */
package notch;

import android.app.Activity;

/**
 * One way of reading the display cutout (notch) of a device. Each maker's provider implements it.
 */
public interface NotchProvider {
    CutoutInsets getSafeInsets(Activity activity);
}
