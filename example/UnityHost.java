/*
 * A Robolectric JUnit test that reads a script and, line by line, either changes what the device,
 * other apps or the user do, or invokes the PlatformTool method of that name by reflection. The
 * static fields are shared state: country and device lines set values that launch reads, launch
 * builds the manifest's providers and services before GameActivity, and call launches first if
 * nothing has. After each action, settle pumps the main looper, hands started services to the
 * built instances, prints started activities and toasts, and waits for UnityPlayer.messages to go
 * quiet. Lines such as google, line, capture and permission answer a request that an earlier call
 * started.
 */
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.lorvanor.sdk.utils.PreferenceUtils;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.plugins.ui.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part, and the device's and other apps' parts that jobs need, under Robolectric:
 * starts the backend stand-in server, launches GameActivity, then runs a call script, one line at
 * a time, printing every UnitySendMessage and every return value.
 * Run: mvn -B -q test -Dtest=UnityHost -Dcalls=FILE   (README has the script format)
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Created lazily by server() and kept for the whole run, so every launch and every {server} or
     * {code:...} word uses the same instance.
     */
    public static StandInServer server;
    /**
     * The activity from the latest launch; null until then, in which case call launches without a
     * link.
     */
    public static GameActivity activity;
    /**
     * Read only inside launch, which gives it to TelephonyManager as the network country; a
     * country line after launch takes effect only at the next launch.
     */
    static String networkCountry = "us";
    /** The device's ANDROID_ID: 16 hex digits, new for each run unless a "device" line gives one. */
    static String deviceId = String.format("%016x", new java.util.Random().nextLong());

    @Test
    public void run() throws Exception {
        // The script path comes only from -Dcalls; a missing or empty property stops the test
        // before anything starts.
        String file = System.getProperty("calls");
        if (file == null || file.isEmpty()) throw new IllegalArgumentException("give the call script: -Dcalls=FILE");
        // Sends android.util.Log output to stdout, so app log lines appear between the [host]
        // lines in the order they happen.
        ShadowLog.stream = System.out;
        for (String line : Files.readAllLines(Path.of(file))) {
            line = line.trim();
            // Lines are trimmed first, so indented lines starting with # are skipped as comments,
            // just like blank lines.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("[host] > " + line);
            // Host answers and void calls return null and print nothing. A non-void call whose
            // method returned null comes back from call as the string "null", so it still prints.
            Object result = run(line);
            if (result != null) System.out.println("[host] < " + show(result));
        }
    }

    /** One script line: a host answer, or a PlatformTool call by name; returns the call's value. */
    public static Object run(String line) throws Exception {
        // words also fills {server} and {code:...}, which can start the server before anything
        // else. The first word picks the action and the rest become its arguments.
        List<String> words = words(line);
        // A trimmed non-empty line always yields at least one word, so remove(0) always has
        // something to take.
        String head = words.remove(0);
        switch (head) {
            // country and device only change fields that launch reads, so they matter only when
            // they come before a launch, whether that launch is explicit or triggered by the first
            // call.
            case "country": networkCountry = words.get(0); return null;
            case "device": deviceId = words.get(0); return null;
            // An optional URI word becomes the ACTION_VIEW data of the launch intent; without one
            // the data is null.
            case "launch": launch(words.isEmpty() ? null : Uri.parse(words.get(0))); return null;
            case "google": answer(googleResult(words)); return null;
            case "line": answer(lineResult(words)); return null;
            // capture grant answers with the consent binder in the extras. Any other word answers
            // with null, which answer turns into RESULT_CANCELED.
            case "capture": answer(words.get(0).equals("grant") ? new Intent().putExtras(consent()) : null); return null;
            // Any word but grant denies. In the same way, dialog presses the negative button for
            // any word but ok.
            case "permission": permission(words.get(0).equals("grant")); return null;
            // The first number is the longitude and the second the latitude; for example, location
            // 139.7 35.6 sets lng 139.7 and lat 35.6.
            case "location": location(Double.parseDouble(words.get(0)), Double.parseDouble(words.get(1))); return null;
            // Writes straight into PreferenceUtils; unlike the other answers, it does not settle
            // afterwards.
            case "pref": PreferenceUtils.INSTANCE.setString(words.get(0), words.get(1)); return null;
            case "dialog": dialog(words.get(0).equals("ok")); return null;
            case "battery": battery(Integer.parseInt(words.get(0))); return null;
            case "screenshot": screenshot(words.get(0)); return null;
            default:
                // Any other first word is taken as a PlatformTool method name. settle runs before
                // returning, so answers the call triggers print before its return value.
                Object result = call(head, words);
                settle();
                return result;
        }
    }

    /** Android's part at process start: the manifest's providers, then the launcher activity. */
    public static GameActivity launch(Uri link) throws Exception {
        // The server is started, or reused, before any app code runs in this launch.
        server();
        Application app = RuntimeEnvironment.getApplication();
        // A relaunch builds new service instances, so the old ones are dropped and settle forwards
        // only to this launch's services; the toast counter restarts with them.
        services.clear();
        toasts = 0;
        // Set before the providers and the activity are built, so any code reading ANDROID_ID
        // during startup sees this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(networkCountry);
        PackageManager pm = app.getPackageManager();
        // GET_PROVIDERS and GET_SERVICES make pkg.providers and pkg.services hold the manifest's
        // declarations, which the two loops below walk.
        PackageInfo pkg = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);
        // an installed app is signed
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("5ca1ab1e")};
        for (ProviderInfo info : pkg.providers) {
            // Each provider is built from its class name and created with its ProviderInfo. Its
            // onCreate therefore runs now, before the activity, in the order a process start would
            // use.
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        for (ServiceInfo info : pkg.services) {
            // binding to one of the app's own services reaches an instance Android would create
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            ComponentName name = new ComponentName(app, info.name);
            // Registers this instance's binder for the component, so a bindService call from the
            // app receives it. onBind is called with an intent naming the component.
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
            // Kept so settle can pass startService intents for this class to onStartCommand.
            services.add(service);
        }
        // Registered under the MediaStore authority, so content-resolver queries, inserts and
        // change notifications on MediaStore image URIs reach Media.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        // the system's screen-capture consent screen
        Intent capture = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        ResolveInfo consent = new ResolveInfo();
        consent.activityInfo = new android.content.pm.ActivityInfo();
        consent.activityInfo.packageName = "com.android.systemui";
        consent.activityInfo.name = "MediaProjectionPermissionActivity";
        // With this entry the package manager resolves the capture intent to an activity instead
        // of to none. When the app starts it for a result, a capture line answers it.
        shadowOf(pm).addResolveInfoForIntent(capture, consent);

        // The link, possibly null, becomes the ACTION_VIEW data, as a deep-link launch would
        // deliver it.
        Intent intent = new Intent(app, GameActivity.class).setAction(Intent.ACTION_VIEW).setData(link);
        // setup() drives the activity through create, start and resume, so its startup code has
        // run by the time this returns.
        activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Lets messages and requests from startup finish and print before the status line below.
        settle();
        View loading = activity.loadingView;
        // Prints the loading view's class, its color as #AARRGGBB when the background is a
        // ColorDrawable (opaque white gives #FFFFFFFF), and whether it is attached to a parent.
        System.out.println("[host] GameActivity up; loading view " + (loading == null ? "none" : loading.getClass().getSimpleName()
                + " background " + (loading.getBackground() instanceof ColorDrawable ? String.format("#%08X", ((ColorDrawable) loading.getBackground()).getColor()) : "-")
                + (loading.getParent() != null ? ", shown" : ", not shown")));
        return activity;
    }

    /**
     * The service instances of the latest launch, in manifest order.
     */
    static final List<Service> services = new ArrayList<>();
    /**
     * How many toasts settle has already printed; compared with ShadowToast's count to spot new
     * ones.
     */
    static int toasts;

    /** Unity's part: PlatformTool.getInstance().<name>(args), with each argument turned into the parameter's type. */
    public static Object call(String name, List<String> args) throws Exception {
        // A script may start with calls and no launch line; the first call then launches without a
        // link.
        if (activity == null) launch(null);
        // Methods match by name and by their number of non-Context parameters. For example,
        // m(Activity, String, int) matches a line with two argument words.
        for (Method m : PlatformTool.class.getMethods()) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] types = m.getParameterTypes();
            int contexts = (int) Arrays.stream(types).filter(Context.class::isAssignableFrom).count();
            if (types.length - contexts != args.size()) continue;
            Object[] values = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                // i walks the parameters and a walks only the script words. Every Context-typed
                // slot gets the activity, so script words never fill it.
                values[i] = Context.class.isAssignableFrom(types[i]) ? activity : convert(args.get(a++), types[i]);
            }
            Object result = m.invoke(PlatformTool.getInstance(), values);
            // A void method gives null, so run prints nothing; a null return becomes the string
            // "null", so it still prints.
            return m.getReturnType() == void.class ? null : result == null ? "null" : result;
        }
        // Reached when no public method has that name with that many non-Context parameters.
        throw new NoSuchMethodException("PlatformTool." + name + " with " + args.size() + " arguments");
    }

    /**
     * Turns one script word into a parameter value; types not listed here get the word as a
     * String.
     */
    static Object convert(String s, Class<?> type) {
        if (type == int.class) return Integer.parseInt(s);
        if (type == long.class) return Long.parseLong(s);
        if (type == float.class) return Float.parseFloat(s);
        // parseBoolean gives true only for "true" in any letter case; words such as yes or 1 give
        // false.
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        // Comma-separated words become an array; for example, a,b gives [a, b]. An empty word
        // gives an empty array rather than [""].
        if (type == String[].class) return s.isEmpty() ? new String[0] : s.split(",");
        return s;
    }

    /** Waits until the answers have come: the main looper idle and no new Unity message for a while. */
    public static void settle() throws InterruptedException {
        // Two limits apply: at most 8 s in all, and done once 700 ms pass with no new Unity
        // message. For example, a message at 300 ms moves the quiet window, so the loop ends at
        // about 1000 ms.
        long end = System.currentTimeMillis() + 8000, quietSince = System.currentTimeMillis();
        int seen = UnityPlayer.messages.size();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 700) {
            // Runs everything posted to the main thread so far, whichever thread posted it.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService intents. Each one is handed to the instance of
            // the same class with startId 1; intents with no component or no built instance are
            // taken off the queue and dropped.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                for (Service s : services) {
                    if (started.getComponent() != null && started.getComponent().getClassName().equals(s.getClass().getName())) s.onStartCommand(started, 0, 1);
                }
            }
            // Started activities, such as a page opened by showWebView, are only printed and never
            // created.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("[host] activity started: " + started + (started.getData() != null ? " " + started.getData() : ""));
            }
            // Comparing counts catches each new toast once; if two appear in one pass, only the
            // latest text is printed.
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[host] toast shown: " + ShadowToast.getTextOfLatestToast());
            }
            // The sleep gives background threads time to post. The message count is checked after
            // it, so a message arriving during the sleep restarts the quiet window.
            Thread.sleep(50);
            if (UnityPlayer.messages.size() != seen) {
                seen = UnityPlayer.messages.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** For tests: the payload of the next message to Unity's method after the first `after` messages, or null after 8 s. */
    public static String await(String method, int after) throws InterruptedException {
        // Asks for at least one payload and returns the first; null means none arrived in time.
        List<String> payloads = await(method, after, 1);
        return payloads.isEmpty() ? null : payloads.get(0);
    }

    /** For tests: the payloads of the messages to Unity's method after the first `after` messages, once there are `count`; after 8 s, those so far. */
    public static List<String> await(String method, int after, int count) throws InterruptedException {
        List<String> payloads = new ArrayList<>();
        // Polls every 20 ms for up to 8 s, idling the main looper each round so posted work can
        // send messages.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // The list is rebuilt from index after on each round, so payloads holds only what
            // matches right now; for example, after = 3 skips messages 0 to 2.
            payloads.clear();
            // Reads under the list's own monitor, so the size and get calls see one consistent
            // list.
            synchronized (UnityPlayer.messages) {
                for (int i = after; i < UnityPlayer.messages.size(); i++) {
                    // Each entry is an array whose element 1 is the Unity method and element 2 is
                    // the payload.
                    if (UnityPlayer.messages.get(i)[1].equals(method)) payloads.add(UnityPlayer.messages.get(i)[2]);
                }
            }
            if (payloads.size() >= count) return payloads;
        }
        // On timeout, returns fewer than count payloads, possibly none.
        return payloads;
    }

    /** Another app's or the system's answer to the activity's newest request for a result. */
    static void answer(Intent result) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Consumes one pending request for a result; it is gone afterwards, so each request gets
        // one answer.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no activity is waiting for a result");
        // A null intent, or one with the cancel extra, gives RESULT_CANCELED; anything else gives
        // RESULT_OK. The intent goes along as data either way, so a cancelled Google answer still
        // carries its status.
        shadow.receiveResult(request.intent, result != null && !result.hasExtra("cancel") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        settle();
    }

    /** What the consent screen hands back when the user agrees: the system's projection token. */
    static Bundle consent() {
        Bundle extras = new Bundle();
        // MediaProjectionManager.getMediaProjection reads the projection binder from this extra of
        // the result data.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
        return extras;
    }

    /** The system's side of one granted projection: MediaProjection starts it, its stop ends the capture. */
    static class Projection extends IMediaProjection.Stub {
        /**
         * Set by start; stop reports to it.
         */
        IMediaProjectionCallback callback;
        boolean stopped;
        @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; }
        @Override public void stop() throws RemoteException {
            // onStop fires at most once, and only after start. Later stops just leave stopped
            // true, and isValid then returns false.
            if (!stopped && callback != null) callback.onStop();
            stopped = true;
        }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        /**
         * Flags pass through unchanged.
         */
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        @Override public boolean isValid() { return !stopped; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }

    /** The Google sign-in app: "google ok ACCOUNT [EMAIL]" returns the account with an id token; "google cancel". */
    static Intent googleResult(List<String> words) throws Exception {
        Intent intent = new Intent();
        if (words.get(0).equals("ok")) {
            // The email word is optional; for example, google ok alice makes the email alice
            // followed by the fixed domain. The same account word also serves as id and tokenId.
            String account = words.get(1), email = words.size() > 2 ? words.get(2) : account + "@example.com";
            // The account is parsed from JSON text by GoogleSignInAccount.zab, so the id token is
            // the account word itself.
            intent.putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"" + account + "\",\"tokenId\":\"" + account
                    + "\",\"email\":\"" + email + "\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}"));
            intent.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        } else {
            // Any first word other than ok lands here. The cancel extra makes answer report
            // RESULT_CANCELED while the status still goes along.
            intent.putExtra("googleSignInStatus", new Status(12501));
            intent.putExtra("cancel", true);
        }
        return intent;
    }

    /** The LINE app: "line ok ACCESS_TOKEN" or "line cancel". */
    static Intent lineResult(List<String> words) {
        // Any first word other than ok answers with null, which answer turns into RESULT_CANCELED.
        if (!words.get(0).equals("ok")) return null;
        return new Intent().putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "SUCCESS").putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, words.get(1));
    }

    /** The user's answer in the system's permission screen: all granted, or all denied. */
    static void permission(boolean grant) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        while (request != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) request = shadow.getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no permission request is waiting");
        // The names come from the request itself, so the answer covers exactly what the app asked
        // for; results holds one code per name.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The shadow application's grant state changes too, so later permission checks agree with
        // the result delivered.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        // Permission answers always come back as RESULT_OK; the outcome is in the results array,
        // not in the result code.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** The user taps a button of the dialog on screen: "dialog ok" or "dialog cancel". */
    static void dialog(boolean ok) throws Exception {
        // Clicks the chosen button of the most recently shown AlertDialog, which runs that
        // button's listener.
        ShadowAlertDialog.getLatestAlertDialog().getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
    }

    /** The device gets a position fix (GPS). */
    static void location(double lng, double lat) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lng);
        fix.setLatitude(lat);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix, stamped with the current time, to the location
        // listeners registered so far.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    /** The battery's level changes (percent). */
    static void battery(int level) throws Exception {
        // Sent as sticky, so a later registration for ACTION_BATTERY_CHANGED still receives the
        // latest level. With scale 100 the level is the percent; for example, 42 reads as 42/100.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        settle();
    }

    /** The user takes a screenshot: the system saves it as a new image in the media store. */
    static void screenshot(String path) throws Exception {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.ImageColumns.DATA, path);
        // The display name is the path's last segment; for example, a path ending in
        // /Screenshots/a.png gives a.png.
        image.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, Uri.parse(path).getLastPathSegment());
        // Goes through the content resolver to Media, which stores the row and notifies observers.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        settle();
    }

    /** The device's media store, images only: rows newest first, and a change note for each new one. */
    public static class Media extends ContentProvider {
        /**
         * Rows are kept in insert order. A row's id is its index plus 1, since rows are never
         * removed.
         */
        final List<Object[]> rows = new ArrayList<>();
        static final String[] COLUMNS = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED};

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            // Walking backwards returns the newest row first; projection, selection and order are
            // not used.
            for (int i = rows.size() - 1; i >= 0; i--) {
                // The images collection URI returns every row. Any other URI returns only the row
                // whose id equals its last segment; for example, .../media/3 gives row 3.
                if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri) && !String.valueOf(rows.get(i)[0]).equals(uri.getLastPathSegment())) continue;
                cursor.addRow(rows.get(i));
            }
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            long id = rows.size() + 1;
            // DATE_ADDED is in seconds.
            rows.add(new Object[]{id, values.getAsString(COLUMNS[1]), values.getAsString(COLUMNS[2]), System.currentTimeMillis() / 1000});
            Uri row = ContentUris.withAppendedId(uri, id);
            // The change is reported on the row URI, which observers of the collection receive
            // when they watch descendants.
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        /**
         * One type for every URI; delete and update change nothing and report 0 rows.
         */
        @Override public String getType(Uri uri) { return "image/*"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Splits on blanks, keeps "quoted words" together, and fills {server} and {code:EMAIL}. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        // A quoted run becomes one word without its quotes, and everything else splits on
        // whitespace. For example, say "a b" c gives say, a b and c, while "" gives an empty word.
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            String w = m.group(1) != null ? m.group(1) : m.group(2);
            // The server is started here if no earlier line did.
            if (w.contains("{server}")) w = w.replace("{server}", server().url());
            Matcher code = Pattern.compile("\\{code:([^}]*)}").matcher(w);
            // Only the first {code:...} match's email is looked up, and its code replaces every
            // match in the word.
            if (code.find()) w = code.replaceAll(server().mailedCode(code.group(1)));
            words.add(w);
        }
        return words;
    }

    static StandInServer server() {
        // Starts the server once and returns the same one on every later call.
        return server = server != null ? server : StandInServer.start();
    }

    static String show(Object o) {
        // Arrays print element by element; anything else, null included, prints through
        // String.valueOf.
        return o instanceof Object[] ? Arrays.toString((Object[]) o) : String.valueOf(o);
    }
}
