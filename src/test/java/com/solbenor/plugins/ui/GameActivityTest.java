/*
 * Robolectric tests of GameActivity, each starting from an activity that setUp opens through
 * PlatformToolDeviceTest.launch. They cover the loading overlay's colour for each packRegion
 * meta-data value, its removal on a removeLodingView call, the resize of the UnityPlayer view on a
 * configuration change, and activity results for screen capture and Google sign-in. The helpers
 * said and host drive the plugin, and the strings they return are checked.
 */
package com.solbenor.plugins.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.display.DisplayInfo;

import com.screenrecord.ScreenRecordService;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.unity_android_plugin.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

import screenrecord.ScreenRecordManager;

import static com.solbenor.plugins.PlatformToolDeviceTest.host;
import static com.solbenor.plugins.PlatformToolDeviceTest.launch;
import static com.solbenor.plugins.PlatformToolDeviceTest.metaData;
import static com.solbenor.plugins.PlatformToolDeviceTest.said;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * GameActivity's jobs: the loading view, its removal, activity results and configuration changes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Set by setUp and replaced by every relaunch in loadingViewFollowsThePackRegion, so later
     * statements there act on the last activity launched.
     */
    GameActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = launch(null);
    }

    /**
     * Casts the background to ColorDrawable, so a layout whose root background is not a plain
     * colour fails here with ClassCastException.
     */
    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void loadingViewFollowsThePackRegion() throws Exception {
        assertEquals(0xFF202840, color(activity.loadingView)); // "Global": the default layout
        assertTrue(activity.loadingView.getParent() instanceof UnityPlayer);
        // Colours are given as unsigned ARGB hex. parseUnsignedInt is needed because "FF7A1F1F" is
        // above Integer.MAX_VALUE and Integer.parseInt would throw; it yields 0xFF7A1F1F as a
        // negative int, which matches getColor().
        String[][] regions = {{"Chinese", "FF7A1F1F"}, {"Taiwan", "FF1F5A3A"}, {"Korean", "FF202840"}, {"Japanese", "FF5A2A6A"}};
        for (String[] region : regions) {
            // The region is set before each launch, because the colour is checked on the activity
            // launched after it.
            metaData().putString("packRegion", region[0]);
            activity = launch(null);
            assertEquals(region[0], Integer.parseUnsignedInt(region[1], 16), color(activity.loadingView));
        }
        // Relies on "Japanese" being last in regions, so the current activity has the layout
        // containing tv_start_loading.
        activity.setLoadingTxt("50%"); // only the Japanese layout has a loading text
        assertEquals("50%", ((TextView) activity.loadingView.findViewById(R.id.tv_start_loading)).getText().toString());
    }

    @Test
    public void removeLodingViewDropsTheOverlayTellsUnityAndBindsTheRecordService() throws Exception {
        View overlay = activity.loadingView;
        // Checked null first, so the non-null result after removal shows that the removal bound
        // the service.
        assertNull(ScreenRecordManager.service);
        assertEquals("ReplaySplashAni()", said("removeLodingView logo"));
        assertNull(activity.loadingView);
        assertNull(overlay.getParent());
        assertNotNull(ScreenRecordManager.service);
    }

    @Test
    public void configurationChangeAppliesTheScreenSizeMeasuredAtRemoval() throws Exception {
        View player = (View) activity.loadingView.getParent();
        // These fields are static and persist across tests in the process. Zeroing them makes the
        // first configuration change keep MATCH_PARENT.
        GameActivity.screenWidth = GameActivity.screenHeight = 0; // not measured in this process yet
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);

        // The display size must be set before the removal call below, since the size applied on
        // the next configuration change is the one measured then.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1080);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(2340);
        said("removeLodingView logo");
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(1080, player.getLayoutParams().width);
        assertEquals(2340, player.getLayoutParams().height);
    }

    @Test
    public void screenCaptureConsentResultsReachTheRecordService() throws Exception {
        said("removeLodingView logo"); // binds the record service
        ScreenRecordService service = ScreenRecordManager.service;
        List<String> heard = new ArrayList<>();
        ScreenRecordManager.RecordListener listener = new ScreenRecordManager.RecordListener() {
            @Override public void onReady() { heard.add("ready"); }
            @Override public void onMessage(String message) { heard.add(message); }
            @Override public void onResult(String result) { heard.add("result " + result); }
        };
        ScreenRecordManager.listeners.add(listener);
        try {
            // Per the asserts, the first argument lands in DisplayInfo.screenWidth and the second,
            // 30, in DisplayInfo.screenHeight.
            PlatformTool.getInstance().SetScreenrecordQuality(720, 30);
            assertEquals(720, DisplayInfo.screenWidth);
            assertEquals(30, DisplayInfo.screenHeight);
            // A denied consent makes the plugin report OnScreenRecordStop(1) straight away.
            assertEquals("OnScreenRecordStop(1)", said("StartScreenRecord OnRecordDone", "capture deny"));
            // consent given: the service, started in the foreground, records until Unity stops it
            assertEquals("", said("StartScreenRecord OnRecordDone", "capture grant"));
            assertEquals(Activity.RESULT_OK, service.resultCode);
            assertEquals(ScreenRecordService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
            assertTrue(service.isRecording());
            assertNotNull(service.virtualDisplay);
            String path = service.filePath;
            // The file name must be record_ followed by digits and .mp4 under a Movies folder.
            assertTrue(path, path.matches(".*/Movies/record_\\d+\\.mp4"));
            assertEquals("OnRecordDone(" + path + ")", said("StopScreenRecord"));
            // The listener must hear events in this exact order: ready, then the stop message,
            // then the result carrying the same path.
            assertEquals(List.of("ready", "停止录制", "result " + path), heard);
            assertFalse(service.isRecording());
            assertNull(service.mediaProjection);
        } finally {
            // ScreenRecordManager.listeners is static, so the listener is removed even on failure
            // to keep it from hearing later tests.
            ScreenRecordManager.listeners.remove(listener);
        }
    }

    @Test
    public void otherActivityResultsGoOnToTheAccountSdk() throws Exception {
        // Starts the account SDK first, so the login below has an initialised SDK to report
        // through.
        host("run", "GC_InitSDK {server}");
        String sent = said("GC_GoogleLogin", "google cancel");
        // The pipes are escaped in the regex, and \d+ accepts any numeric code between Google and
        // LoginCancel.
        assertTrue(sent, sent.matches("GoCross_LoginFailedCallBack\\(Google\\|\\d+\\|LoginCancel\\)"));
    }
}
