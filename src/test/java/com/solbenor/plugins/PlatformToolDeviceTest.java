/*
 * Runs PlatformTool's device and app calls under Robolectric, with each test starting from a
 * simulated fresh launch and then either calling PlatformTool directly or feeding script lines to
 * UnityHost.run. Messages meant for Unity are collected in UnityPlayer.messages and compared as
 * "method(payload)" strings. UnityHost sits in the unnamed package, so it is reached by reflection
 * through host(). Robolectric shadows set up device state such as features, manufacturer,
 * providers, permissions and sensors, and they read back side effects such as started intents,
 * alarms, toasts and killed processes. The helpers are public static, so other test classes can
 * call them.
 */
package com.solbenor.plugins;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import app.platform.AppRestarter;
import app.platform.LauncherIconSwitcher;

import com.solbenor.plugins.ui.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;

import screenrecord.ScreenRecordManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device and app jobs of PlatformTool, with the example host (UnityHost) playing Unity and the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformToolDeviceTest {
    /**
     * The launcher activity's class name, used as the component that ChangeLauncher toggles and as
     * the expected target of the restart alarm.
     */
    static final String GAME = "com.solbenor.plugins.ui.GameActivity";
    Application app;
    GameActivity activity;
    PackageManager pm;
    String pkg;

    @Before
    public void setUp() throws Exception {
        // A null link means the game opens without deep-link parameters.
        activity = launch(null);
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        pkg = app.getPackageName();
    }

    /** A fresh process: the plug-in's singletons dropped, then the host's launch (providers, services, GameActivity). */
    public static GameActivity launch(Uri link) throws Exception {
        // Plain static fields can outlive a single test in the same sandbox, so they are cleared
        // here before the host starts a new launch.
        PlatformTool.instance = null;
        AppRestarter.instance = null;
        LauncherIconSwitcher.activity = null;
        LocationHelper.instance = null;
        ScreenRecordManager.service = null;
        // Clearing here means sent() right after a launch shows only what that launch produced,
        // such as OnOpenAppFromBrower for a deep link.
        UnityPlayer.messages.clear();
        host("launch", link);
        // The activity that the host's launch created, reached through the static accessor.
        return (GameActivity) GameActivity.activity();
    }

    /** A public static of UnityHost, which is in the unnamed package that code in a package cannot name. */
    public static Object host(String name, Object... args) throws Exception {
        // Matches by name and argument count only and takes the first public method found, so two
        // overloads of equal arity cannot be told apart.
        for (Method m : Class.forName("UnityHost").getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                return m.invoke(null, args);
            } catch (InvocationTargetException e) {
                // Unwraps the host's own exception so the test sees it directly; an Error such as
                // AssertionError stays wrapped in the InvocationTargetException.
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs script lines; gives what Unity was sent meanwhile. */
    public static String said(String... lines) throws Exception {
        UnityPlayer.messages.clear();
        // Lines run one after another in the given order, and their messages pile up in a single
        // list.
        for (String line : lines) host("run", line);
        return sent();
    }

    /** Unity's messages so far, "method(payload)" each. */
    public static String sent() {
        StringBuilder b = new StringBuilder();
        // Holds the list's own monitor while walking it, the same lock a synchronized list takes,
        // so writers that lock it too cannot interleave with the walk.
        synchronized (UnityPlayer.messages) {
            // Only the method name and payload go into the string; the entry at index 0 is left
            // out.
            for (String[] m : UnityPlayer.messages) b.append(m[1]).append('(').append(m[2]).append(')');
        }
        return b.toString();
    }

    /** The app's meta-data, made a copy of this test's own: the parsed manifest's bundle outlives the test. */
    public static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The copy is assigned back, so a test's putBoolean changes only this copy, which remains
        // the live meta-data for the rest of that test.
        return info.metaData = new Bundle(info.metaData);
    }

    static PlatformTool tool() {
        return PlatformTool.getInstance();
    }

    Intent started() {
        // Takes the oldest intent not yet consumed, and gives null when none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void cutoutRectComesFromTheMakersProviderElseAndroidPs() throws Exception {
        // The maker's feature flag alone changes nothing, as the next assertion shows; the
        // manufacturer must match as well.
        shadowOf(pm).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        // Five fields: the second one carries the top inset and the last one becomes 1 when a
        // cutout is reported.
        assertEquals("0|0|0|0|0", tool().GetPhoneCutoutRect()); // Android P's: no cutout on this display
        ShadowBuild.setManufacturer("OPPO");
        assertEquals("0|80|0|0|1", tool().GetPhoneCutoutRect());
        // The script's check sends NotifyIsCutScreen with 1 now that the maker's provider reports
        // a cutout.
        assertEquals("NotifyIsCutScreen(1)", said("CheckIsCutScreen"));
        ShadowBuild.setManufacturer("Xiaomi");
        // This maker's route is keyed on a system property rather than a package feature.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertEquals("0|24|0|0|1", tool().GetPhoneCutoutRect()); // the 24 dp status bar, 48 px at xhdpi, in dp as Android P's

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Starting from DEFAULT ensures that the following assertion proves SetWindowLayoutParams
        // switched the mode to SHORT_EDGES.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        activity.getWindow().setAttributes(lp);
        tool().SetWindowLayoutParams(activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void appRestartSchedulesTheLaunchAfterTheDelayPlus400msAndEndsTheProcess() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // The start time is taken before the call and the upper bound after it, so a 100 ms delay
        // plus 400 ms must land at 500 ms past some moment in that window.
        long before = System.currentTimeMillis();
        tool().AppRestart(100);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 500 && alarm.triggerAtTime <= System.currentTimeMillis() + 500);
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(GAME, shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Robolectric only records the process kill, so the test keeps running and can inspect the
        // result.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        before = System.currentTimeMillis();
        tool().AppRestart();
        alarm = alarms.getNextScheduledAlarm();
        // The no-argument call lands exactly 400 ms out, the same as a delay of 0.
        assertTrue(alarm.triggerAtTime >= before + 400 && alarm.triggerAtTime <= System.currentTimeMillis() + 400);
    }

    @Test
    public void changeLauncherEnablesOnlyTheNamedOneAndGetCurrentLauncherFindsIt() {
        String[] names = {GAME};
        // "other" is not in the list, so every listed component ends up disabled and none counts
        // as the current launcher.
        assertTrue(tool().ChangeLauncher(names, "other"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, GAME)));
        assertNull(tool().GetCurrentLauncher(names));
        assertTrue(tool().ChangeLauncher(names, GAME));
        assertEquals(GAME, tool().GetCurrentLauncher(names));
    }

    @Test
    public void permissionChecksAndRequestsFollowTheUsersAnswers() throws Exception {
        String mic = Manifest.permission.RECORD_AUDIO;
        // A fresh app has no runtime permissions, so the microphone reads as both not open and
        // denied.
        assertFalse(tool().isOpenSpecifiedPermission(mic));
        assertTrue(tool().permissionIsDenied(mic));
        assertTrue(tool().isVoicePermissionRefuse());
        assertTrue(tool().needShowWRConfirmWin());  // storage denied, never asked
        assertFalse(tool().needShowWRConfirmWin()); // asked now, and no rationale to show
        // The payload's first field is true after a deny and false after a grant, followed by '#'
        // and the permission name.
        assertEquals("OnPermissionReqFin(true#" + mic + ")", said("requestPermissions " + mic, "permission deny"));
        assertEquals("OnPermissionReqFin(false#" + mic + ")", said("requestPermissions " + mic, "permission grant"));
        assertTrue(tool().isOpenSpecifiedPermission(mic));
        assertFalse(tool().permissionIsDenied(mic));
        assertFalse(tool().isVoicePermissionRefuse());

        // The shadow starts with notifications enabled, and the NOTIFICATION pseudo-permission
        // follows that switch rather than any grant.
        assertTrue(tool().isNotiPushOpen());
        assertFalse(tool().permissionIsDenied("android.permission.NOTIFICATION"));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(tool().isNotiPushOpen());
        assertTrue(tool().permissionIsDenied("android.permission.NOTIFICATION"));
        // Install permission follows the package manager's canRequestPackageInstalls flag, which
        // is false until it is set.
        assertTrue(tool().permissionIsDenied(Manifest.permission.REQUEST_INSTALL_PACKAGES));
        shadowOf(pm).setCanRequestPackageInstalls(true);
        assertFalse(tool().permissionIsDenied(Manifest.permission.REQUEST_INSTALL_PACKAGES));
    }

    @Test
    public void recordAndLocationRequestsEachFireTheirOwnCallback() throws Exception {
        // Each command names its granted callback and then its denied callback, and one answer
        // fires exactly one of them.
        String mic = "reqRecordPermission OnMicGranted OnMicDenied", loc = "reqLocationPermission OnLocGranted OnLocDenied";
        assertEquals("OnMicDenied()", said(mic, "permission deny"));
        assertEquals("OnMicGranted()", said(mic, "permission grant"));
        assertEquals("OnLocDenied()", said(loc, "permission deny"));
        assertEquals("OnLocGranted()", said(loc, "permission grant"));
    }

    @Test
    public void screenshotsAreReportedWhileListeningAndRecheckedOnAStorageGrant() throws Exception {
        // The payload is a JSON array whose slashes are escaped, as org.json-style encoders write
        // them.
        assertEquals("ScreenShotCallback([\"\\/sdcard\\/Pictures\\/Screenshot_1.png\"])",
                said("StartScreenShotListen", "screenshot /sdcard/Pictures/Screenshot_1.png"));
        // A camera photo is not passed on, even while listening.
        assertEquals("", said("screenshot /sdcard/DCIM/Camera/IMG_0001.jpg"));
        // After stopping, a new screenshot is not sent at once; it is held and reported later,
        // after the storage grant.
        assertEquals("", said("StopScreenShotListen", "screenshot /sdcard/Pictures/Screenshot_2.png"));
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // The storage request goes straight to the activity with code 4444; a deny sends nothing,
        // and a grant on the next request reports the screenshot that was held.
        activity.requestPermissions(storage, 4444);
        assertEquals("", said("permission deny"));
        activity.requestPermissions(storage, 4444);
        assertEquals("ScreenShotCallback([\"\\/sdcard\\/Pictures\\/Screenshot_2.png\"])", said("permission grant"));
    }

    @Test
    public void dialogsAnswerWithTheTappedButtonAndSettingsPagesOpen() throws Exception {
        // Arguments are title, message, a flag, cancel label, ok label, a flag, then the cancel
        // and ok callback names; the ok tap fires the last name.
        String dialog = "showDialog Update \"A new version is out\" true Later Now true OnLater OnNow";
        assertEquals("OnNow()", said(dialog, "dialog ok"));
        assertEquals("OnLater()", said(dialog, "dialog cancel"));
        // With both flags false, tapping ok sends nothing to Unity.
        assertEquals("", said("showDialog Update Done false Later Ok false OnLater OnOk", "dialog ok"));

        tool().openPermissionSetting();
        // Both the permission page and the settings panel open this package's app-details screen,
        // with the package in the data URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + pkg, page(started()));
        tool().OpenSettingPanel();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + pkg, page(started()));
        tool().openInstallAppSetting();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:" + pkg, page(started()));
        tool().openNotificationSetting();
        Intent notifications = started();
        // The notification page carries the package as an extra instead of a data URI.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(pkg, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    static String page(Intent intent) {
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void requestLocationReportsOneFixAndLocationServiceFollowsTheProviders() throws Exception {
        // Both location permissions are granted so the request gets past the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(tool().isLocServiceEnable());
        // Before any fix exists, the request waits and sends nothing.
        assertEquals("", said("RequestLocation OnLocation"));
        // The two values come out in the order the script gave them, joined by '|'.
        assertEquals("OnLocation(126.97|37.56)", said("location 126.97 37.56"));
        assertEquals("OnLocation(126.97|37.56)", said("RequestLocation OnLocation")); // the last fix, at once
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // One enabled provider is enough; the check turns false only once both GPS and network are
        // off.
        assertTrue(tool().isLocServiceEnable());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(tool().isLocServiceEnable());
    }

    @Test
    public void batteryLevelIsReportedWhileTheReceiverIsRegistered() throws Exception {
        // Every battery line produces one message with its level while the receiver is registered,
        // and none after it is unregistered.
        assertEquals("OnBatteryLevelChanged(57)OnBatteryLevelChanged(12)", said("regBatteryReceiver true", "battery 57", "battery 12"));
        assertEquals("", said("regBatteryReceiver false", "battery 80"));
    }

    @Test
    public void urlParamsComeFromTheLinkThatOpenedTheGame() throws Exception {
        assertFalse(tool().HaveUrlParams());
        assertEquals("", tool().GetUrlParam("from"));
        // Relaunching clears earlier messages, so sent() shows only what this deep-link launch
        // produced.
        launch(Uri.parse("gamedemo://open?from=mail&id=7"));
        assertEquals("OnOpenAppFromBrower()", sent());
        assertTrue(tool().HaveUrlParams());
        assertEquals("mail", tool().GetUrlParam("from"));
        assertEquals("7", tool().GetUrlParam("id"));
        // Clearing returns true and leaves no parameters behind.
        assertTrue(tool().ClearUrlParam());
        assertFalse(tool().HaveUrlParams());
    }

    @Test
    public void obbCheckWithoutSplitsShowsNothingAndTheMissingObbDialogLeadsToTheStore() {
        tool().CheckDownloadObb();
        // Without the obbSplits meta-data, the check opens no dialog, yet needDownloadObb still
        // reports true.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(tool().needDownloadObb());
        tool().ShowObbNotExitDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, and idling runs it before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + pkg, started().getDataString());
    }

    @Test
    public void storePagesOpenInTheStoreAppAndTheReviewFlowSaysNothingWithoutPlay() throws Exception {
        // The argument names the store app, and the intent is tied to that package through
        // setPackage.
        tool().GC_ShowStoreReviewsByJumpToStoreOC("com.android.vending");
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + pkg, page(store));
        assertEquals("com.android.vending", store.getPackage());
        tool().OpenAppStore("com.example.other", "com.android.vending");
        assertEquals("market://details?id=com.example.other", started().getDataString());
        // Without the store's review service, the review flow sends Unity nothing but still
        // creates its reviewManager.
        assertEquals("", said("GC_GoToInGoogleApplicationEvaluation"));
        assertNotNull(tool().reviewManager);
    }

    @Test
    public void clipboardToastAndBrightness() {
        tool().copyTextToClipboard("hello from unity");
        assertEquals("hello from unity", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        tool().ShowToastOnUiThread("saved", true);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // true selects a short toast and false a long one.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        tool().showToast("long toast", false);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // -1 is the window's default, BRIGHTNESS_OVERRIDE_NONE, before any value is set.
        assertEquals(-1f, tool().getScreenBrightness(), 0);
        tool().setScreenBrightness(0.5f);
        assertEquals(0.5f, tool().getScreenBrightness(), 0);
        tool().setScreenBrightness(2f); // over 1: ignored
        assertEquals(0.5f, tool().getScreenBrightness(), 0);
    }

    @Test
    public void screenSizeNetworkTypeAndWifiLevel() {
        assertEquals("{\"x\":470,\"y\":320}", tool().getScreenRealSize()); // a 320x470 portrait display, landscape order
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Each row gives connection type, subtype and expected result: LTE maps to 4, UMTS to 3,
        // EDGE to 2, and Wi-Fi to 0.
        int[][] cases = {{ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 4}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, 3},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 2}, {ConnectivityManager.TYPE_WIFI, 0, 0}};
        for (int[] c : cases) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], c[1], true, NetworkInfo.State.CONNECTED));
            assertEquals(c[2], tool().getMobileNetType());
        }
        // With no active network the result is also 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, tool().getMobileNetType());
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        // A signal at 50 percent gives level 1, and full signal gives level 3.
        assertEquals(1, tool().getWifiSingleLevel());
        ShadowWifiManager.setSignalLevelInPercent(1f);
        assertEquals(3, tool().getWifiSingleLevel());
    }

    @Test
    public void pcAndEmulatorChecksMetaDataAndVersionCode() throws Exception {
        assertFalse(tool().isAndroidOnPCPlatform());
        shadowOf(pm).setSystemFeature("org.chromium.arc", true);
        // The first feature alone makes the general PC check true; isAndroidOnPC also needs the
        // second feature added below.
        assertTrue(tool().isArcOnPc() && tool().isAndroidOnPCPlatform());
        assertFalse(tool().isAndroidOnPC());
        shadowOf(pm).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertTrue(tool().isAndroidOnPC());
        // The shadow sensor manager starts with no light sensor, and the two checks agree before
        // and after one is added.
        assertTrue(tool().IsNoLightSensorManager());
        assertTrue(tool().NotHasLightSensorManager());
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertFalse(tool().IsNoLightSensorManager());
        assertFalse(tool().NotHasLightSensorManager());

        // packRegion is read from the test manifest's meta-data, and a missing key gives null.
        assertEquals("Global", tool().GetMetaData("packRegion", activity));
        assertNull(tool().GetMetaData("none", activity));
        assertFalse(tool().IsObbSplitsMetaData("packRegion", activity)); // a text, not a flag
        // Goes through metaData() so the added flag stays in this test's copy of the bundle.
        metaData().putBoolean("obbSplits", true);
        assertTrue(tool().IsObbSplitsMetaData("obbSplits", activity));
        // The default version code is 1, and the value set on the package info is read back as 42.
        assertEquals(1, tool().getAppVersionCode(activity));
        shadowOf(pm).getInternalMutablePackageInfo(pkg).setLongVersionCode(42);
        assertEquals(42, tool().getAppVersionCode(activity));
        assertEquals(Build.VERSION.SDK_INT, tool().GetBuildSDKINT());
    }

    @Test
    public void installApkStartsTheInstallerForAnExistingFileOnly() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        // A one-byte file, so the size served through the content URI can be checked as 1.
        Files.write(apk.toPath(), new byte[]{1});
        assertTrue(tool().installApkAtPath(apk.getPath()));
        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The file is handed over as a content URI with a read grant instead of a file path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI resolves through the app's own provider, whose SIZE column matches the file's
        // length.
        try (Cursor served = app.getContentResolver().query(installer.getData(), null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(1, served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A missing file returns false and starts no activity.
        assertFalse(tool().installApkAtPath(new File(activity.getFilesDir(), "none.apk").getPath()));
        assertNull(started());
    }

    @Test
    @SuppressWarnings("removal")
    public void exitGameFinishesTheActivityKillsTheProcessAndExits() {
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes except exit, which throws, so GC_ExitGame's System.exit
        // surfaces as an exception instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            tool().GC_ExitGame();
            fail("no System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally, so later tests run with the previous manager even when an
            // assertion fails.
            System.setSecurityManager(before);
        }
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
