/*
 * Switches which launcher alias of the app is active by changing component enabled states through
 * PackageManager. getActivity reaches the current activity through the UnityPlayer class and
 * caches it in a static field. getCurrentLauncher reports the first explicitly enabled alias, and
 * changeLauncher enables one alias and disables the rest through applyLauncherState.
 */
package app.platform;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Field;

public class LauncherIconSwitcher {
    public static Activity activity;
    public static LauncherIconSwitcher instance;
    public static LauncherIconSwitcher getInstance()
    {
        if(instance==null){
            instance = new LauncherIconSwitcher();
        }
        return instance;
    }


    public final Activity getActivity() {
        // Any reflection failure is swallowed and null is returned. The callers then fail on the
        // null context inside their own try blocks, so getCurrentLauncher returns null and
        // changeLauncher returns false.
        if(activity==null) {
            try {
                Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field currentActivityField = unityPlayerClass.getDeclaredField("currentActivity");
                activity = (Activity)currentActivityField.get(unityPlayerClass);
            } catch (ClassNotFoundException e) {
                // Unity player not available; activity stays null
            } catch (NoSuchFieldException e) {
                // Unity player not available; activity stays null
            } catch (IllegalAccessException e) {
                // Unity player not available; activity stays null
            }
        }
        return activity;
    }

    public String getCurrentLauncher(String names[]){
        try {

            Context mContext=getActivity();
            PackageManager mPackageManager = mContext.getPackageManager();

            for (int i = 0; i<names.length;i++){
                String curComponentName = names[i];
                ComponentName mComponentName = new ComponentName(mContext, curComponentName);
                // Only COMPONENT_ENABLED_STATE_ENABLED counts. An alias still at its manifest
                // default reports STATE_DEFAULT and is skipped, so the method can return null even
                // while a default alias is showing.
                int settingState = mPackageManager.getComponentEnabledSetting(mComponentName);
                Log.i("Unity", String.format("GetCurrentLauncher -> alias: %s check enabled setting: %s", curComponentName, settingState));
                if (settingState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    return curComponentName;
                }
            }
        } catch (Exception e) {
            Log.e("Unity", "AppIconSwitchMgr GetCurrentLauncher: ", e);
        }
        // Reached when no alias matches, when names is empty, or after any exception.
        return null;
    }

    public final void applyLauncherState(Boolean isDefaultIcon, String curAlias,
                                    ComponentName mComponentName, PackageManager mPackageManager) {
        int settingState =  (isDefaultIcon ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // Writes only when the state differs, so aliases already in the wanted state are not
        // touched again. DONT_KILL_APP keeps the process running after the change.
        if (mPackageManager.getComponentEnabledSetting(mComponentName) != settingState) {
            Log.i("Unity", String.format("AppIconSwitchMgr _ChangeLauncher: %s  state: %s", curAlias, settingState));
            mPackageManager.setComponentEnabledSetting(mComponentName, settingState, PackageManager.DONT_KILL_APP);
        }
    }
    public boolean changeLauncher(String names[], String curAlias) {
        try {
            Context mContext = getActivity();
            PackageManager mPackageManager = mContext.getPackageManager();
            for (int i = 0; i<names.length;i++) {
                String alias = names[i];
                ComponentName mComponentName = new ComponentName(mContext, alias);
                // Only the alias equal to curAlias is enabled and every other listed name is
                // disabled. If curAlias matches none of them, all listed aliases end up disabled.
                // The comparison uses equals, so case must match.
                applyLauncherState(alias.equals(curAlias), alias, mComponentName, mPackageManager);
            }
            // true means the loop finished. An exception partway returns false but keeps the
            // changes already made to earlier aliases.
            return true;
        } catch (Exception e) {
            Log.e("Unity", "AppIconSwitchMgr ChangeLauncher: ", e);
        }
        return false;
    }
}
