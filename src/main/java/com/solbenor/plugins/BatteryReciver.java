/*
 * Forwards battery-change broadcasts to Unity as a whole-number percent.
 */
package com.solbenor.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

/**
 * Registered by PlatformTool.regBatteryReceiver. Tells Unity the battery level in percent (0-100)
 * through PlatformTool.OnBatteryLevelChanged on every battery change.
 */
public class BatteryReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The level is multiplied before dividing, so small values survive integer math: level
            // 45 of scale 50 gives 4500 / 50 = 90. Any fraction is cut off. A missing level reads
            // as 0.
            int percent = level * 100 / scale;
            UnityPlayer.UnitySendMessage("PlatformTool", "OnBatteryLevelChanged", String.valueOf(percent));
        }
    }
}
