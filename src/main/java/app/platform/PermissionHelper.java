/*
 * Requests Android runtime permissions for the game activity and reports the outcome through
 * UnityPlayer.UnitySendMessage to the object named PlatformTool. The callback-style requests store
 * method names in static fields and all use request code 5002. onPermissionResult reads those
 * fields to pick the message, so a newer request replaces the callbacks of an older one. Storage
 * and single requests use the static requestCode 2001 and report "true#"/"false#" payloads
 * instead. Other helpers check status, record first asks in SharedPreferences and open system
 * settings screens.
 */
package app.platform;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.plugins.ui.GameActivity;

import java.util.ArrayList;

public class PermissionHelper {

    /**
     * onPermissionResult compares against this field by class name because its parameter of the
     * same name shadows it.
     */
    public static int requestCode = 2001;
    /**
     * Method names called on PlatformTool. "" means no message is sent. Every 5002 request shares
     * these fields.
     */
    public static String grantedCallback = "";
    public static String deniedCallback = "";
    /**
     * Set only by requestPermission and requestRecordAudio. The one-entry branch of
     * onPermissionResult matches against it.
     */
    public static String pendingPermission = "";

    //申请定位权限并记录结果回调
    public static void requestLocationWithCallbacks(String _grantedCallback, String _deniedCallback){

        // Only permissions not yet granted are collected. If both are already granted, nothing is
        // requested and no callback is ever sent.
        ArrayList<String> l = new ArrayList<String>();

        if (GameActivity.activity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            l.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (GameActivity.activity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            l.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (l.size() > 0) {
            // null and "" both become "", which onPermissionResult treats as no callback. The
            // names are stored only when a request is actually made.
            grantedCallback = _grantedCallback == null || "".equals(_grantedCallback) ? "" : _grantedCallback;
            deniedCallback = _deniedCallback == null || "".equals(_deniedCallback) ? "" : _deniedCallback;

            // now request permission
            GameActivity.activity().requestPermissions(l.toArray(new String[l.size()]), 5002);
        }
    }

    public static void requestLocationPermissions(){

        // Asks for fine location, coarse location and audio together under 5002 without storing
        // callbacks. onPermissionResult reports only two-entry location results and one-entry
        // results, so a three-entry result is only logged.
        ArrayList<String> l = new ArrayList<String>();

        if (GameActivity.activity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            l.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (GameActivity.activity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            l.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (GameActivity.activity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            l.add(Manifest.permission.RECORD_AUDIO);
        }
        if (l.size() > 0) {
            // now request permission
            GameActivity.activity().requestPermissions(l.toArray(new String[l.size()]), 5002);
        }
    }


    /**
     * Activity.onRequestPermissionsResult()方法的回调
     */
    public static void onPermissionResult(int requestCode, String[] permissions, int[] grantedResult) {
        Log.i("Unity", "onRequestPermissionsResult requestCode : " + requestCode);

        // This guard runs before any read of index 0, so a null or empty array ends handling.
        if (permissions == null || permissions.length <= 0) {
            Log.i("Unity", "onRequestPermissionsResult permissions.length = 0 ");
            return;
        }
        if (requestCode == PermissionHelper.requestCode) {
            // Re-checks the first permission's current state instead of reading grantedResult. The
            // payload is "true#" plus the permission name when it is denied, for example
            // "true#android.permission.READ_EXTERNAL_STORAGE", and "false#" plus the name
            // otherwise.
            boolean isRefuse = (ContextCompat.checkSelfPermission(GameActivity.activity(), permissions[0]) == PackageManager.PERMISSION_DENIED);
            if (isRefuse) {
                UnityPlayer.UnitySendMessage("PlatformTool", "OnPermissionReqFin", "true#" + permissions[0]);
            } else {
                UnityPlayer.UnitySendMessage("PlatformTool", "OnPermissionReqFin", "false#" + permissions[0]);
            }
        } else if (requestCode == 5002) {
            // Matches the two-permission location request whose first entry is fine location. Only
            // the fine-location result decides which callback fires; the coarse entry is not read.
            if (grantedResult.length == 2 && permissions.length == 2 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantedResult[0] == PackageManager.PERMISSION_DENIED) {
                    if (!"".equals(deniedCallback)) {
                        UnityPlayer.UnitySendMessage("PlatformTool", deniedCallback, "");
                    }
                }
                if (grantedResult[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!"".equals(grantedCallback)) {
                        UnityPlayer.UnitySendMessage("PlatformTool", grantedCallback, "");
                    }
                }
            }else if(grantedResult.length == 1 && permissions.length == 1 && pendingPermission.equals(permissions[0])){
                if (grantedResult[0] == PackageManager.PERMISSION_DENIED) {
                    if (!"".equals(deniedCallback)) {
                        UnityPlayer.UnitySendMessage("PlatformTool", deniedCallback, "");
                    }
                }
                if (grantedResult[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!"".equals(grantedCallback)) {
                        UnityPlayer.UnitySendMessage("PlatformTool", grantedCallback, "");
                    }
                }


            }else {
                Log.i("Unity", "onRequestPermissionsResult requestCode : 3------------");
                return;
            }

        } else if (requestCode == 4444) {
            // Only the granted case calls PlatformTool; a denial sends nothing.
            boolean isGranted = (ContextCompat.checkSelfPermission(GameActivity.activity(), permissions[0]) == PackageManager.PERMISSION_GRANTED);
            if (isGranted) {
                PlatformTool.getInstance().DoCallBack_READ_EXTERNAL_STORAGE_Granted();
            }
        }
    }

    /**
     * The dialog is not cancellable, so it closes only through its buttons. The cancel button is
     * added only when enableCancel is true, and each button sends its message name only when
     * notifyUnity is true. The Boolean parameters are unboxed, so passing null throws.
     */
    public static void showDialog(String title, String msg, Boolean enableCancel, String cancelBtnText, String okBtnText, Boolean notifyUnity, String cancelMsg, String okMsg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.activity());
        dialog.setTitle(title);
        dialog.setMessage(msg);
        if (enableCancel) {
            dialog.setNegativeButton(cancelBtnText, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (notifyUnity) {
                        UnityPlayer.UnitySendMessage("PlatformTool", cancelMsg, "");
                    }
                }
            });
        }
        dialog.setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dia, int which) {
                if (notifyUnity) {
                    UnityPlayer.UnitySendMessage("PlatformTool", okMsg, "");
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void requestPermission(String permission, String _grantedCallback, String _deniedCallback){

        ArrayList<String> l = new ArrayList<String>();

        // If the permission is already granted, nothing is stored or requested and no callback is
        // sent.
        if (GameActivity.activity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            l.add(permission);
        }
        if (l.size() > 0) {
            pendingPermission = permission;
            grantedCallback = _grantedCallback == null || "".equals(_grantedCallback) ? "" : _grantedCallback;
            deniedCallback = _deniedCallback == null || "".equals(_deniedCallback) ? "" : _deniedCallback;

            // now request permission
            GameActivity.activity().requestPermissions(l.toArray(new String[l.size()]), 5002);
        }
    }

    /**
     * Decides whether to show an explanation before asking for storage. Example: on the first call
     * with read denied, askedBefore is false, so it returns true. On later calls a denial returns
     * true only while a rationale should be shown, and that is false after the user blocks further
     * prompts.
     */
    public static boolean needShowWRConfirmWin(Activity context) {

        boolean isReadDenied = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
        boolean isWriteDenied =  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
        boolean isReadRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean isWriteRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean isCantGainPermission = isReadDenied || isWriteDenied;
        boolean isShouldShowPermission =  isReadRationale || isWriteRationale;
        // This call also marks READ_EXTERNAL_STORAGE as asked, so every later call sees
        // askedBefore as true even if no request was made.
        boolean askedBefore = wasRequestedBefore(context,Manifest.permission.READ_EXTERNAL_STORAGE);


        boolean isNeedShow = false;

        if(askedBefore){
            isNeedShow = isCantGainPermission && isShouldShowPermission;
        }else if(isCantGainPermission){
            isNeedShow = true;
        }

        Log.i("Unity","needShowWRConfirmWin , needShow :  " + isNeedShow);
        return isNeedShow;
    }
    // Returns whether the permission was asked before and marks it as asked
    public  static boolean wasRequestedBefore(Activity activity, String permission) {

        // Uses the private preferences file "permissionCheck", keyed by permission name. It reads
        // before it writes, so the first call returns false and every later call returns true.
        // apply writes asynchronously.
        SharedPreferences sharedpreferences = activity.getSharedPreferences("permissionCheck",Context.MODE_PRIVATE);
        boolean wasRequested = sharedpreferences.getBoolean(permission,false);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(permission, true);
        editor.apply();
        return wasRequested;
    }

    public static void requestStoragePermissions(Activity context){
        Log.i("Unity","requestWRPermissions");
        // The result comes back under code 2001, where onPermissionResult re-checks only the first
        // entry, the read permission.
        ActivityCompat.requestPermissions(context,  new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        Log.i("Unity","requestWRPermissions , after request");
    }



    //打开 安装未知来源
    public static void openInstallUnknownAppSettings(Activity context){
        try {
            Intent intent = null;
            // Android 8.0 and later have a per-app unknown-sources screen addressed by a package
            // URI; older versions only offer the general security settings. Any failure falls back
            // to the app details screen.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { //8.0及以上
                intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                Uri packageUri = Uri.parse("package:"+context.getPackageName());
                intent.setData(packageUri);
                context.startActivity(intent);
            }else{
                intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                context.startActivity(intent);
            }
        }catch (Exception ex){
            PermissionHelper.openAppSettings(context);
            Log.e("Unity",ex.getMessage());
        }
    }


    public static boolean hasPermission(String permission){

        return  GameActivity.activity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

    }

    public static void requestRecordAudio(String _grantedCallback,String _deniedCallback){

        ArrayList<String> l = new ArrayList<String>();

        if (GameActivity.activity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            l.add(Manifest.permission.RECORD_AUDIO);
        }

        // Same store-then-request pattern as requestPermission, with RECORD_AUDIO fixed as
        // pendingPermission.
        if (l.size() > 0) {
            pendingPermission = Manifest.permission.RECORD_AUDIO;
            grantedCallback = _grantedCallback == null || "".equals(_grantedCallback) ? "" : _grantedCallback;
            deniedCallback = _deniedCallback == null || "".equals(_deniedCallback) ? "" : _deniedCallback;

            // now request permission
            GameActivity.activity().requestPermissions(l.toArray(new String[l.size()]), 5002);
        }
    }

    //判断权限是否被拒绝
    public static boolean isVoicePermissionDenied(Activity context,String permission) {
        // A permission that was never requested also reads as PERMISSION_DENIED, so it returns
        // true in that case too.
        boolean isRefuse = ContextCompat.checkSelfPermission(context, permission) ==  PackageManager.PERMISSION_DENIED;
        Log.i("Unity","isVoicePermissionRefuse");
        //拒绝并勾选不再提醒后,ActivityCompat.shouldShowRequestPermissionRationale()返回值为false，即不再申请权限
        if(isRefuse){
            ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
        }
        return isRefuse;

    }


    public static boolean shouldShowRationale(String permission){
        // Android returns false both before the first request and after the user chooses not to be
        // asked again.
        return  GameActivity.activity().shouldShowRequestPermissionRationale(permission);
    }
    //跳转到当前APP的应用设置界面
    public static void openAppSettings(Activity context) {

        try{
            // Opens this app's details page through a package: URI. Failures are only logged.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri packageUri = Uri.parse("package:"+context.getPackageName());
            intent.setData(packageUri);
            context.startActivity(intent);
        }catch (Exception ex){
            Log.e("Unity",ex.getMessage());
        }

    }
    //跳转到app的通知设置页面
    public static void openNotificationSettings(Activity context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
                }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {


                    if("MI 6".equals(Build.MODEL)){

                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        intent.setAction("com.android.settings/.SubSettings");
                    }else {
                        PermissionHelper.openAppSettings(context);
                    }
                } else {
                    // For Android 7.1 and below, the package name and uid go in the "app_package"
                    // and "app_uid" extras.
                    intent.putExtra("app_package", context.getPackageName());
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                }
                context.startActivity(intent);
        }catch (Exception ex){
            ex.printStackTrace();
            PermissionHelper.openAppSettings(context);
        }
    }

    public static boolean isPermissionDenied(Activity context, String permission) {

        try{
            // Two names get special checks. "android.permission.NOTIFICATION" maps to whether
            // notifications are enabled. REQUEST_INSTALL_PACKAGES maps to
            // canRequestPackageInstalls and counts as not denied before Android 8.0. Every other
            // name uses checkSelfPermission.
            if(permission.equals("android.permission.NOTIFICATION")){
                return !NotificationManagerCompat.from(context).areNotificationsEnabled();
            }else if(permission.equals("android.permission.REQUEST_INSTALL_PACKAGES")){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return !context.getPackageManager().canRequestPackageInstalls();
                }else{
                    return false;
                }

            }else {

                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
            }

        }catch (Exception ex){
            Log.e("Unity",ex.getMessage());
        }
        // Reached only after an exception, so errors count as denied.
        return true;
    }

    //申请单个权限
    public static void requestSinglePermission(Activity context,String permission) {
        Log.i("Unity","requestPermissions , permission :  " + permission);
        // Uses code 2001, so the outcome comes back as a "true#"/"false#" message rather than
        // through the stored callbacks.
        ActivityCompat.requestPermissions(context,   new String[]{permission}, requestCode);
        Log.i("Unity","requestPermissions , after request");
     }

}
