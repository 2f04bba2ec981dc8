/*
 * Hosts the Unity player and adds platform features around it: a loading overlay chosen by a
 * region metadata value, screen recording, and routing of activity and permission results.
 * onCreate stores the instance in the static currentActivity before anything else runs, and the
 * static helpers read device ids through it. The overlay is shown at creation and removed when
 * Unity calls RemoveLoadingLogo, which also binds the record service and saves the real screen
 * size. That saved size is reapplied to the player view on each configuration change.
 */
package com.solbenor.plugins.ui;

import screenrecord.ScreenRecordManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.display.DisplayInfo;
import app.platform.PermissionHelper;

import com.screenrecord.ScreenRecordService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.unity_android_plugin.R;

import app.bridge.AccountSdk;

public class GameActivity extends UnityPlayerActivity
{
    /**
     * Set in onCreate; GetDeviceId, getAndroidId and StartRecord dereference it, so they need
     * onCreate to have run first.
     */
    public static Activity currentActivity = null;

    /**
     * Stays null until startRecordService first binds; a non-null value also tells onDestroy that
     * there is a binding to release.
     */
    public ServiceConnection serviceConnection;
    /**
     * Passed to ScreenRecordManager.startRecord, then matched in handleScreenRecordResult to pick
     * this request's result out of onActivityResult.
     */
    public int recordRequestCode = 1;

    /**
     * An empty string means the id has not been read yet; both ids are cached lazily by their
     * getters.
     */
    public static String deviceId = "";
    public static String androidId = "";

    public View loadingView;
    public TextView loadingText;

    /**
     * Both stay 0 until updateScreenMetrics runs, and applyScreenSize does nothing while either is
     * 0.
     */
    public static int screenWidth;
    public static int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so anything that super.onCreate triggers can already
        // read currentActivity.
        currentActivity = this;

        super.onCreate(savedInstanceState);
        Log.i("Unity", "LCX init onCreate from GameActivity");
        // Calling run() directly runs the body at once on this thread, after super.onCreate. It is
        // not posted to a queue.
        new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("GameActivity", "onCreate From Android");
                PlatformTool.getInstance().SetWindowLayoutParams(currentActivity);
                showLoadingView();
            }
        }.run();
    }

    public static String GetDeviceId(){
        // ANDROID_ID is read from Settings.Secure once and then served from the cache; a null or
        // empty read is tried again on the next call.
        if(deviceId == null||deviceId.equals("")){
            deviceId = Settings.Secure.getString(currentActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public static Activity activity()
    {
        return currentActivity;
    }

    public static String getAndroidId()
    {
        if (androidId == null || androidId.equals(""))
        {
            // Same lazy caching, but through Settings.System and kept separate from the deviceId
            // cache.
            androidId = Settings.System.getString(currentActivity.getContentResolver(), Settings.System.ANDROID_ID);
        }

        return androidId;
    }

    /**
     * logoId is ignored.
     */
    public void RemoveLoadingLogo(String logoId) {
        RemoveLoadingLogoNormal();
    }

    /**
     * Order: make sure the record service is bound, tell the Unity object "PlatformTool" to replay
     * its splash, queue removal of the overlay on the UI thread, then measure the screen.
     */
    public void RemoveLoadingLogoNormal() {
        Log.i("Unity", "RemoveLoadingLogoNormal");
        startRecordService();
        UnityPlayer.UnitySendMessage("PlatformTool", "ReplaySplashAni", "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("GameActivity", "Remove loading view");
                // After the first removal loadingView is null, so repeated calls do nothing here.
                if (loadingView != null && mUnityPlayer != null) {
                    mUnityPlayer.removeView(loadingView);
                    loadingView = null;
                }
            }
        });
        // Runs on the calling thread and may finish before the queued overlay removal.
        updateScreenMetrics();
    }

    public void StartRecord() {
        Log.i("Unity", "调用成功~~~~~  StartRecord");
        ScreenRecordManager.startRecord(currentActivity, recordRequestCode);
    }

    public void StopRecord() {
        Log.i("Unity", "调用成功~~~~~  StopRecord");
        ScreenRecordManager.stopRecord(currentActivity);
    }

    /**
     * The default layout is inflated first and replaced for three regions. Only the Japanese
     * layout sets loadingText, so setLoadingTxt has an effect only there. Example: packRegion
     * "Taiwan" gives start_loading_tw and leaves loadingText null.
     */
    public final void showLoadingView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        String packRegion = PlatformTool.getInstance().GetMetaData("packRegion", this);
        View view = inflater.inflate(R.layout.start_loading, null);
        switch (packRegion) {
            case "Chinese":
                view = inflater.inflate(R.layout.start_loading_cn, null);
                break;
            case "Japanese":
                view = inflater.inflate(R.layout.start_loading_jp, null);
                loadingText = view.findViewById(R.id.tv_start_loading);
                break;
            case "Taiwan":
                view = inflater.inflate(R.layout.start_loading_tw, null);
                break;
            default:
                // Korean, Global, None and unknown regions use the default layout
                break;
        }
        loadingView = view;
        mUnityPlayer.addView(loadingView);
    }

    /**
     * Results with other request codes are ignored. On success, below Q the result goes straight
     * to ScreenRecordManager. From Q on, the code and data intent travel as extras to
     * ScreenRecordService, which is started as a foreground service. On cancel, "1" is sent to
     * Unity's OnScreenRecordStop.
     */
    public final void handleScreenRecordResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == recordRequestCode) {
            if (resultCode == RESULT_OK) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        ScreenRecordManager.onProjectionResult(resultCode, data);
                    } else {
                        try {
                            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics dm = new DisplayMetrics();
                            wm.getDefaultDisplay().getMetrics(dm);
                        } catch (Exception ex) {
                            Log.e("GameActivity", "MediaProjection error");
                        }
                        Intent intent = new Intent(this, ScreenRecordService.class);
                        intent.putExtra("code", resultCode);
                        intent.putExtra("data", data);
                        this.startForegroundService(intent);
                    }
                } catch (Exception e) {
                    Log.i("Unity", "Exception : " + e.getMessage());
                }

            } else {
                Log.i("Unity", "放弃录屏！！");
                // 没激活 发放弃录屏参数
                UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStop", "1");
            }
        }
    }

    public void updateScreenMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, including areas covered by system bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        Log.i("Unity", "screen width : " + screenWidth + "  height : " + screenHeight);
    }

    public void applyScreenSize() {
        // The zero check leaves the player view untouched until updateScreenMetrics has stored a
        // size.
        if (screenWidth != 0 && screenHeight != 0) {
            mUnityPlayer.getView().getLayoutParams().width = screenWidth;
            mUnityPlayer.getView().getLayoutParams().height = screenHeight;
            Log.i("Unity", "set screen width : " + screenWidth + "  height : " + screenHeight);
        }
    }

    /**
     * Binds once; a later call only reloads the display metrics. The connection is unbound at
     * destroy. The cast to LocalBinder relies on the service living in this process.
     */
    public final void startRecordService() {
        // The metrics reload runs on every call, before the early return.
        DisplayInfo.loadMetrics(currentActivity);
        if (serviceConnection != null) return;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast needs the binder to be the service's LocalBinder; once connected, the
                // manager gets the service instance.
                ScreenRecordService.LocalBinder binder = (ScreenRecordService.LocalBinder) service;
                ScreenRecordManager.setService(binder.getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(this, ScreenRecordService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setLoadingTxt(String content)
    {
        // Returns quietly if no activity has been stored yet.
        if (activity() == null) return;

        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the Japanese overlay sets loadingText, so for other regions the update does
                // nothing.
                if (loadingText != null)
                    loadingText.setText(content);
            }
        });
    }

    /**
     * Not an override of onDestroy. It calls the superclass onDestroy directly and skips the
     * unbinding done in onDestroy below.
     */
    public void onDestory() {
        super.onDestroy();
    }

    @Override
    public void onDestroy() {
        Log.d("GameActivity", "onDestroy Form Android");
        // The connection field is not cleared after unbinding.
        if (serviceConnection != null) unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always call the superclass so it can handle it
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("GameActivity", "xxxxxxxxxxxxxxx  onActivityResult  requestCode = " + requestCode + "   xxx  resultCode = " + resultCode);
        // Every result goes to both handlers. The screen record handler ignores request codes that
        // are not its own.
        handleScreenRecordResult(requestCode, resultCode, data);
        AccountSdk.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("Unity", "OnResume .....");
        // Runs on every resume, not only the first.
        PlatformTool.getInstance().SetFromURLData();
    }

    @Override
    public void onStop() {
        // Reports lost focus by hand on stop, and onStart reports regained focus after
        // super.onStart, even when no real focus event arrives.
        onWindowFocusChanged(false);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        onWindowFocusChanged(true);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back button neither finishes nor leaves the activity.
        Log.d("Unity", "onBackPressed::");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("VivoUtility", "GameActivity-->onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Reapplies the size from the last updateScreenMetrics call. The size is not measured
        // again here.
        applyScreenSize();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onPermissionResult(requestCode,permissions,grantResults);
    }
}
