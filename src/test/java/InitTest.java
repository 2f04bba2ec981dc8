/*
 * Robolectric tests that drive the init and tracking jobs through UnityHost script lines and read
 * the answers Unity would get from UnityPlayer.messages. setUp gives each test a random device id,
 * launches the host activity and clears the message list, so each test starts with no messages and
 * a known ANDROID_ID. The init helper notes the message count before a call and waits for the
 * first matching message after it, so messages from earlier calls cannot satisfy the wait.
 */
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.provider.Settings;

import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.IOKt;
import com.lorvanor.sdk.LocalConfig;
import com.lorvanor.sdk.OS;
import com.lorvanor.track.GCTrack;
import com.solbenor.plugins.PlatformTool;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.bridge.EventTracker;

import static org.junit.Assert.assertEquals;

/**
 * The init and tracking jobs as Unity calls them: PlatformTool -> AccountSdk ->
 * InitBridge / EventTracker -> GCCore, GCTrack. In the default package because UnityHost is.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        // %016x pads the random long to 16 hex digits, e.g. 42 becomes 000000000000002a. Negative
        // values print as unsigned hex, so the id is always 16 characters.
        deviceId = String.format("%016x", new Random().nextLong());
        UnityHost.run("device " + deviceId);
        UnityHost.launch(null);
        UnityPlayer.messages.clear();
    }

    /** Calls an init job with the stand-in server's URL; returns what Unity's init callback gets. */
    static String init(String call) throws Exception {
        int after = UnityPlayer.messages.size();
        UnityHost.run(call + " {server}");
        return UnityHost.await("GoCross_InitCallback", after);
    }

    @Test
    public void initSdkSetsServerAndChannel() throws Exception {
        // Clearing the URL first proves the next init set it, not an earlier test.
        GCCore.INSTANCE.setApiBaseURL(null);
        assertEquals("1", init("GC_InitSDK_MyCard"));
        assertEquals(UnityHost.server.url(), GCCore.INSTANCE.getApiBaseURL());
        assertEquals(OS.MYCARD, GCCore.device.getOs());
        // Running the plain init afterwards switches the OS back from MYCARD to ANDROID, so a
        // later init overrides the earlier channel.
        assertEquals("1", init("GC_InitSDK"));
        assertEquals(OS.ANDROID, GCCore.device.getOs());
    }

    /** Unity calls from its own thread, so the hooks run later on the UI thread; one that throws (no URL can be made of the host) answers "0". */
    @Test
    public void initSdkWithUnusableHostAnswersFailure() throws Exception {
        int after = UnityPlayer.messages.size();
        // The call runs on its own thread, which is joined before the wait, so the answer comes
        // from the hooks queued for the UI thread and not from inside the call.
        Thread unity = new Thread(() -> PlatformTool.getInstance().GC_InitSDK("no host"));
        unity.start();
        unity.join();
        assertEquals("0", UnityHost.await("GoCross_InitCallback", after));
        assertEquals("1", init("GC_InitSDK"));
    }

    /** A config asset that is not JSON, or holds null, gives the default config. */
    @Test
    public void unreadableConfigGivesDefault() throws Exception {
        // The first text is cut-off JSON and the second is valid JSON holding null; both must give
        // a config equal to a new LocalConfig.
        for (String text : new String[]{"{\"id\": \"demo-game\",", "null"}) {
            File apk = File.createTempFile("config", ".apk");
            // The entry sits under assets/ in a zip, so addAssetPath can read the temp file as an
            // APK. try-with-resources closes the zip, so the entry is fully written before the
            // assets are read.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/gocross-sdk.json"));
                zip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            AssetManager assets = new AssetManager();
            assets.addAssetPath(apk.getPath());
            Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override public AssetManager getAssets() { return assets; }
            };
            assertEquals(text, new LocalConfig(), IOKt.readConfig(GCCore.INSTANCE, context));
        }
    }

    /** Before any init (nothing cached), the uuid is the device's ANDROID_ID. */
    @Test
    public void deviceUuidIsAndroidId() throws Exception {
        // Emptying the cached uuid forces the lookup back to ANDROID_ID. The first assertion
        // confirms that setUp's device line set it, so the second assertion tests where the uuid
        // comes from rather than the setup.
        EventTracker.deviceUuid = "";
        assertEquals(deviceId, Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
        assertEquals(deviceId, UnityHost.run("GC_GetSDKDeviceUUID"));
    }

    @Test
    public void trackDataRecordsPairsAndRejectsOddInput() throws Exception {
        init("GC_InitSDK");
        List<GCTrack.Event> events = GCTrack.INSTANCE.getEvents();
        // The first argument holds '|'-joined key/value pairs and the second the event type. The
        // events list is read after the call, so its last element is the new event.
        UnityHost.call("GC_TrackData", List.of("level|3|map|forest", "stage_clear"));
        GCTrack.Event event = events.get(events.size() - 1);
        assertEquals("stage_clear", event.getEventType());
        assertEquals(Map.of("level", "3", "map", "forest"), event.getParams());
        assertEquals(deviceId, event.getDeviceUuid());
        // An empty pair string is accepted and gives an event with an empty params map.
        UnityHost.call("GC_TrackData", List.of("", "app_open"));
        event = events.get(events.size() - 1);
        assertEquals("app_open", event.getEventType());
        assertEquals(Map.of(), event.getParams());
        int count = events.size();
        // Three fields leave the key "map" without a value, so no event is recorded and the list
        // size is unchanged.
        UnityHost.call("GC_TrackData", List.of("level|3|map", "stage_clear"));
        assertEquals(count, events.size());
    }
}
