/*
 * Starts the SDK from Unity: it posts the whole set-up to the activity's UI thread and reports the
 * outcome once to the Unity init callback as '1' or '0'.
 */
package app.bridge;

import android.app.Activity;

import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.OS;

public class InitBridge {
    /// 异步初始化SDK。
    /// 初始化完成会收到回调。
    public static void initSdk(final Activity activity, final String sdkHost, final OS channel) {
        // channel must be non-null here and in the notify log, since toString is called on it.
        PlatformLog.logInfo(String.format("InitSDK    sdkHost = %s, channel = %s", sdkHost, channel.toString()));
        try {
            // Configure, tracking, auth and activity hooks run in this order on the UI thread.
            // Success is sent only after all of them return; a hook that throws sends failure.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        GCCore.INSTANCE.configure(sdkHost, channel);
                        EventTracker.initEvent(activity);
                        AuthBridge.init(activity);
                        ActivityHooks.onActivityStart(activity);
                        notifySdkInitComplete(true, channel);
                    }
                    catch (Exception ex) {
                        PlatformLog.logError("_GC_InitSDK    failed:\n" + ex.getMessage());
                        notifySdkInitComplete(false, channel);
                    }
                }
            });
        }
        catch (Exception ex) {
            // This catch covers only a failure to post the runnable; errors inside the set-up are
            // handled by the inner catch.
            PlatformLog.logError("_GC_InitSDK    failed:\n" + ex.getMessage());
            notifySdkInitComplete(false, channel);
        }
    }

    public static void notifySdkInitComplete(boolean success, OS channel) {
        PlatformLog.logInfo(String.format("_GC_InitSDKComplete    isSuccess = %s, channel = %s", success, channel.toString()));
        PlatformLog.sendUnityMessage("GoCross_InitCallback", success ? "1" : "0");
    }
}
