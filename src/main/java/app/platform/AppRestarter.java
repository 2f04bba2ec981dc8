/*
 * Restarts the host app. It finds the current activity by reflection through the UnityPlayer
 * class, schedules that activity's launch intent with AlarmManager, then finishes the activity and
 * kills the process so the alarm starts a fresh one. One shared instance is created lazily by
 * getInstance, and both restart methods reuse its cached activity.
 */
package app.platform;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import notch.CutoutHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AppRestarter {
    public int restartDelay = 400;
    public Activity activity;
    public Class<?> unityPlayerClass;
    public Field currentActivityField;
    public Method sendMessageMethod;
    public String tag;

    public static AppRestarter instance;
    /**
     * Lazy singleton with no locking. The tag only takes effect on the first call; later calls
     * return the existing instance and ignore their argument.
     */
    public static AppRestarter getInstance(String tag){
        if(instance==null) {
            instance = new AppRestarter(tag);
        }
        return instance;
    }

    public AppRestarter(String tag) {
        this.tag = tag;
        // Each lookup failure is only logged and leaves the remaining reflection fields null. The
        // constructor still goes on to call getActivity.
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            currentActivityField = unityPlayerClass.getField("currentActivity");
            sendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            Log.e("AppRestart", "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.e("AppRestart", "could not find currentActivity field: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("AppRestart", "could not find UnityPlayer class: " + e.getMessage());
        } catch (Exception e) {
            Log.e("AppRestart", "unkown exception occurred locating getActivity(): " + e.getMessage());
        }

        getActivity();
    }

    public final Activity getActivity() {

        // The activity is read once and cached. Once it is non-null it is never read again, so a
        // later activity instance is not picked up.
        if (activity == null) {
            try {
                activity = ((Activity) currentActivityField.get(unityPlayerClass));
            } catch (IllegalArgumentException e) {
                Log.e("AppRestart", "error getting currentActivity: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e("AppRestart", "error getting currentActivity: " + e.getMessage());
            }
        }
        return activity;
    }

    /**
     * The delay is extraDelay plus restartDelay, in ms, before CutoutHelper.adjustDelay. For example,
     * 100 + 400 = 500.
     */
    public void restartWithDelay(int extraDelay){
        int  delay = CutoutHelper.adjustDelay(extraDelay+restartDelay);
        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        // Request code 0 with FLAG_IMMUTABLE; recent Android versions require an explicit
        // mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, i, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // The RTC alarm uses wall-clock time and fires delay ms from now, after this process is
        // gone.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
        getActivity().finish();

        // The process ends here, and the alarm relaunches the app.
        Process.killProcess(
                Process.myPid()
        );
    }
    /**
     * Same sequence as restartWithDelay, but it uses restartDelay alone with no CutoutHelper
     * adjustment.
     */
    public void restart() {
        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, i, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + restartDelay, pendingIntent);
        getActivity().finish();

        Process.killProcess(
                Process.myPid()
        );
    }

}
