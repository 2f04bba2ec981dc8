import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.plugins.ui.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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
    public static StandInServer server;
    public static GameActivity activity;
    static String networkCountry = "us";
    /** The device's ANDROID_ID: 16 hex digits, new for each run unless a "device" line gives one. */
    static String deviceId = String.format("%016x", new java.util.Random().nextLong());

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        if (file == null || file.isEmpty()) throw new IllegalArgumentException("give the call script: -Dcalls=FILE");
        ShadowLog.stream = System.out;
        for (String line : Files.readAllLines(Path.of(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("[host] > " + line);
            Object result = run(line);
            if (result != null) System.out.println("[host] < " + show(result));
        }
    }

    /** One script line: a host answer, or a PlatformTool call by name; returns the call's value. */
    public static Object run(String line) throws Exception {
        List<String> words = words(line);
        String head = words.remove(0);
        switch (head) {
            case "country": networkCountry = words.get(0); return null;
            case "device": deviceId = words.get(0); return null;
            case "launch": launch(words.isEmpty() ? null : Uri.parse(words.get(0))); return null;
            case "google": answer(googleResult(words)); return null;
            case "line": answer(lineResult(words)); return null;
            case "capture": answer(words.get(0).equals("grant") ? new Intent() : null); return null;
            case "permission": permission(words.get(0).equals("grant")); return null;
            default: return call(head, words);
        }
    }

    /** Android's part at process start: the manifest's providers, then the launcher activity. */
    public static GameActivity launch(Uri link) throws Exception {
        server = server != null ? server : StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(networkCountry);
        PackageManager pm = app.getPackageManager();
        PackageInfo pkg = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);
        // an installed app is signed
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("5ca1ab1e")};
        for (ProviderInfo info : pkg.providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        for (ServiceInfo info : pkg.services) {
            // binding to one of the app's own services reaches an instance Android would create
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            ComponentName name = new ComponentName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
            services.add(service);
        }
        // the system's screen-capture consent screen
        Intent capture = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        ResolveInfo consent = new ResolveInfo();
        consent.activityInfo = new android.content.pm.ActivityInfo();
        consent.activityInfo.packageName = "com.android.systemui";
        consent.activityInfo.name = "MediaProjectionPermissionActivity";
        shadowOf(pm).addResolveInfoForIntent(capture, consent);

        Intent intent = new Intent(app, GameActivity.class).setAction(Intent.ACTION_VIEW).setData(link);
        activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        settle();
        View loading = activity.loadingView;
        System.out.println("[host] GameActivity up; loading view " + (loading == null ? "none" : loading.getClass().getSimpleName()
                + " background " + (loading.getBackground() instanceof ColorDrawable ? String.format("#%08X", ((ColorDrawable) loading.getBackground()).getColor()) : "-")
                + (loading.getParent() != null ? ", shown" : ", not shown")));
        return activity;
    }

    static final List<Service> services = new ArrayList<>();

    /** Unity's part: PlatformTool.getInstance().<name>(args), with each argument turned into the parameter's type. */
    public static Object call(String name, List<String> args) throws Exception {
        if (activity == null) launch(null);
        for (Method m : PlatformTool.class.getMethods()) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] types = m.getParameterTypes();
            int contexts = (int) Arrays.stream(types).filter(Context.class::isAssignableFrom).count();
            if (types.length - contexts != args.size()) continue;
            Object[] values = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                values[i] = Context.class.isAssignableFrom(types[i]) ? activity : convert(args.get(a++), types[i]);
            }
            Object result = m.invoke(PlatformTool.getInstance(), values);
            settle();
            return m.getReturnType() == void.class ? null : result == null ? "null" : result;
        }
        throw new NoSuchMethodException("PlatformTool." + name + " with " + args.size() + " arguments");
    }

    static Object convert(String s, Class<?> type) {
        if (type == int.class) return Integer.parseInt(s);
        if (type == long.class) return Long.parseLong(s);
        if (type == float.class) return Float.parseFloat(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == String[].class) return s.isEmpty() ? new String[0] : s.split(",");
        return s;
    }

    /** Waits until the answers have come: the main looper idle and no new Unity message for a while. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 8000, quietSince = System.currentTimeMillis();
        int seen = UnityPlayer.messages.size();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 700) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                for (Service s : services) {
                    if (started.getComponent() != null && started.getComponent().getClassName().equals(s.getClass().getName())) s.onStartCommand(started, 0, 1);
                }
            }
            Thread.sleep(50);
            if (UnityPlayer.messages.size() != seen) {
                seen = UnityPlayer.messages.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Another app's or the system's answer to the activity's newest request for a result. */
    static void answer(Intent result) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no activity is waiting for a result");
        shadow.receiveResult(request.intent, result != null && !result.hasExtra("cancel") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        settle();
    }

    /** The Google sign-in app: "google ok ACCOUNT [EMAIL]" returns the account with an id token; "google cancel". */
    static Intent googleResult(List<String> words) throws Exception {
        Intent intent = new Intent();
        if (words.get(0).equals("ok")) {
            String account = words.get(1), email = words.size() > 2 ? words.get(2) : account + "@example.com";
            intent.putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"" + account + "\",\"tokenId\":\"" + account
                    + "\",\"email\":\"" + email + "\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}"));
            intent.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        } else {
            intent.putExtra("googleSignInStatus", new Status(12501));
            intent.putExtra("cancel", true);
        }
        return intent;
    }

    /** The LINE app: "line ok ACCESS_TOKEN" or "line cancel". */
    static Intent lineResult(List<String> words) {
        if (!words.get(0).equals("ok")) return null;
        return new Intent().putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "SUCCESS").putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, words.get(1));
    }

    /** The user's answer to the newest permission request: all granted, or all denied. */
    static void permission(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission request is waiting");
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Splits on blanks, keeps "quoted words" together, and fills {server} and {code:EMAIL}. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            String w = m.group(1) != null ? m.group(1) : m.group(2);
            if (w.contains("{server}")) w = w.replace("{server}", server().url());
            Matcher code = Pattern.compile("\\{code:([^}]*)}").matcher(w);
            if (code.find()) w = code.replaceAll(server().mailedCode(code.group(1)));
            words.add(w);
        }
        return words;
    }

    static StandInServer server() {
        return server = server != null ? server : StandInServer.start();
    }

    static String show(Object o) {
        return o instanceof Object[] ? Arrays.toString((Object[]) o) : String.valueOf(o);
    }
}
