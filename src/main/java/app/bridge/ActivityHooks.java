/*
 * Empty activity lifecycle hooks; InitBridge calls onActivityStart during set-up.
 */
package app.bridge;

import android.app.Activity;

public class ActivityHooks {
    public static void onActivityStart(final Activity activity) {
    }

    public static void onActivityStop(final Activity activity) {
    }
}
