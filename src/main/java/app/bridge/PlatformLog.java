/*
 * Shared helpers for logging under one Android tag and sending strings to the Unity object named
 * PlatformTool.
 */
package app.bridge;

import android.util.Log;

import com.lorvanor.sdk.Errors;
import com.unity3d.player.UnityPlayer;

public class PlatformLog {
    public static String formatError(Errors error) {
        // Produces, for example, '[GCError = LoginCancel], [code = 3], [msg = text]' from the
        // error's three fields.
        return String.format("[GCError = %s], [code = %s], [msg = %s]",
                error.getError(), error.getCode(), error.getMessage());
    }

    public static void logError(String msg) {
        Log.e("PlatformTool_GC_SDK  ", msg);
    }

    public static void sendUnityMessage(String funcName, String statusString) {
        UnityPlayer.UnitySendMessage("PlatformTool", funcName, statusString);
    }

    public static void logInfo(String msg) {
        Log.i("PlatformTool_GC_SDK  ", msg);
    }

    public static void logWarning(String msg) {
        Log.w("PlatformTool_GC_SDK  ", msg);
    }
}
