/*
 * Collects analytics events for the tracking service and caches the SDK device id. initEvent must
 * run first: it creates the shared parameter map, fetches the id and initialises tracking with it.
 * trackEvent then parses a pipe-separated key/value string into that map and hands it to tracking.
 */
package app.bridge;

import android.app.Activity;

import com.lorvanor.sdk.GCCore;
import com.lorvanor.track.GCTrack;

import java.util.HashMap;

public class EventTracker {
    /**
     * One map reused by every trackEvent call and cleared at its start.
     */
    public static HashMap<String, Object> eventParams;
    public static String deviceUuid = "";

    /// Get the device id of the game
    public static String getDeviceUuid() {
        // An empty cache means initEvent has not run, so the id is fetched here and a warning
        // logged.
        if (deviceUuid.isEmpty()) {
            deviceUuid = GCCore.INSTANCE.getDeviceUUID();
            PlatformLog.logWarning("GetSDKDeviceUUID  warning >>> check _GC_InitEvent");
        }

        return deviceUuid;
    }

    /// 初始化BI参数
    /// Initialize BI parameters
    public static void initEvent(final Activity activity) {
        if (eventParams == null) {
            eventParams = new HashMap<>();
        }

        deviceUuid = GCCore.INSTANCE.getDeviceUUID();
        GCTrack.INSTANCE.init(activity, deviceUuid);
        PlatformLog.logInfo(String.format("_GC_InitEvent    Success.  DeviceUUID = %s", deviceUuid));
    }

    /// 打点
    /// logEventParamsStr的参数说明:   key1|value1|key2|value2|...|keyn|valuen
    /// Track an event
    /// Instructions for logEventParamsStr parameters: key1|value1|key2|value2|...|keyn|valuen
    public static void trackEvent(String trackEventType, String logEventParamsStr) {
        try {
            eventParams.clear();

            if (!logEventParamsStr.isEmpty()) {
                String[] split = logEventParamsStr.split("\\|");
                int length = split.length;
                // split drops trailing empty strings: 'a|1|b|2' gives two pairs, but 'a|1|b|'
                // gives three parts and is rejected.
                if (length % 2 != 0) {
                    throw new Exception(String.format("logEventParamsStr = %s  is invalid.", logEventParamsStr));
                }

                for (int i = 0; i < length; i += 2) {
                    eventParams.put(split[i], split[i + 1]);
                }
            }

            PlatformLog.logInfo(String.format("TrackData  Success.  trackEventType = %s, logEventParamsStr = %s",
                    trackEventType, logEventParamsStr));

            GCTrack.INSTANCE.addLog(eventParams, trackEventType);
        }
        catch (Exception e) {
            PlatformLog.logError("TrackData  error = " + e.getMessage());
        }
    }
}
