/*
 * Allows one recording at a time, guarded by the recording flag. The consent result is stored by
 * setProjectionResult, or taken from the start intent. startRecord turns it into a MediaProjection
 * and then drops it. startRecord wires the projection, the recorder and the virtual display in
 * that order. stopRecord and every failure path run release and then report, which sends the
 * outcome out once. release nulls each field it frees, so it may run again, for example from
 * onDestroy, without touching anything twice.
 */
package com.screenrecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.solbenor.unity_android_plugin.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import app.display.DisplayInfo;
import screenrecord.ScreenRecordManager;

/**
 * Records the screen to an MP4 file in the app's own storage with MediaProjection, MediaRecorder
 * and a VirtualDisplay at DisplayInfo's size and density (video only). GameActivity binds it; from
 * Q on it is also started in the foreground with the consent result in the extras "code" and
 * "data". The end of a recording goes to Unity through PlatformTool.<DisplayInfo.getTag()> with
 * the file's path ("" when recording failed) and to ScreenRecordManager's listeners (onMessage
 * with the reason or error, onResult with the same path). Consent is used for one recording.
 */
public class ScreenRecordService extends Service {
    /**
     * Used to create the low-importance channel and the foreground notification, both only from Q
     * on.
     */
    public static final String CHANNEL_ID = "screen_record";
    public static final int NOTIFICATION_ID = 7001;

    public class LocalBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    /**
     * Binding callers cast to LocalBinder and call getService to reach this instance and its
     * public methods.
     */
    public final IBinder binder = new LocalBinder();

    /**
     * The consent result waits here until startRecord turns it into a MediaProjection. Clearing
     * resultData there is what hasProjection relies on.
     */
    public int resultCode;
    public Intent resultData;
    public MediaProjection mediaProjection;
    public MediaRecorder mediaRecorder;
    public VirtualDisplay virtualDisplay;
    /**
     * True only between a successful mediaRecorder.start and the next stopRecord or release. It
     * makes repeated startRecord and stopRecord calls return early.
     */
    public boolean recording = false;
    /**
     * Path of the current or last file. stopRecord deletes that file when stop fails.
     */
    public String filePath;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Q on, the service goes to the foreground with the media-projection type before any
        // projection is created from the consent below. The three-argument startForeground exists
        // only from Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Screen recording")
                    .build();
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        // A start without the consent extras, or one while already recording, changes only the
        // foreground state.
        if (intent != null && intent.hasExtra("data") && !recording) {
            setProjectionResult(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
            startRecord();
        }
        // If the process is killed, the service is not restarted, so no recording ever resumes
        // without fresh consent.
        return START_NOT_STICKY;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean hasProjection() {
        // True while either an active projection or an unused consent result exists; after
        // startRecord consumes the result, only the projection counts.
        return mediaProjection != null || resultData != null;
    }

    public void setProjectionResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    public void startRecord() {
        if (recording) {
            return;
        }
        try {
            // An existing projection is reused; only without one is the stored consent turned into
            // a new projection.
            if (mediaProjection == null && resultData != null) {
                MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mediaProjection = mpm.getMediaProjection(resultCode, resultData);
            }
            // Consent is cleared even when creating the projection failed, so a failed attempt
            // also needs new consent.
            resultData = null;
            if (mediaProjection == null) {
                fail("no screen capture consent");
                return;
            }
            // Android 14 wants a callback before createVirtualDisplay; a stop from the system
            // ends the recording.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // The flag check ignores the onStop that release's own projection.stop()
                    // triggers, because recording is already false by then.
                    if (recording) {
                        stopRecord("projection stopped");
                    }
                }
            }, new Handler(Looper.getMainLooper()));

            // The video has DisplayInfo's size and a bit rate of width*height*5. For example,
            // 1080x1920 gives 2,073,600 pixels, times 5 is 10,368,000 bit/s, at 30 fps.
            int width = DisplayInfo.screenWidth;
            int height = DisplayInfo.screenHeight;
            // Falls back to internal app files when external storage is unavailable. The name
            // carries the current milliseconds, so each recording gets its own file.
            File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (dir == null) {
                dir = getFilesDir();
            }
            dir.mkdirs();
            filePath = new File(dir, "record_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();

            // MediaRecorder needs this order: source, then output format, then encoder and video
            // settings, then output file, then prepare.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(width * height * 5);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();

            // The virtual display mirrors the screen onto the recorder's input surface, which is
            // valid only after prepare.
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecord", width, height, DisplayInfo.getDensity(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
            // Set only after start succeeds. Any exception before this leaves the flag false and
            // reaches fail through the catch.
            recording = true;
            Log.i("Unity", "ScreenRecordService recording to " + filePath);
            ScreenRecordManager.notifyReady();
        } catch (Exception e) {
            fail("start failed: " + e.getMessage());
        }
    }

    /**
     * Ends the recording and reports the file together with the reason. A call when nothing is
     * recording does nothing.
     */
    public void stopRecord(String reason) {
        if (!recording) {
            return;
        }
        // Cleared before stop, so the onStop callback fired by release does not call stopRecord
        // again.
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no frame was recorded; the file is then unusable.
            new File(filePath).delete();
            fail("stop failed: " + e.getMessage());
            return;
        }
        release();
        report(filePath, reason);
    }

    /**
     * Every failure reports an empty path, which tells Unity and the listeners that no usable file
     * exists.
     */
    public void fail(String error) {
        release();
        report("", error);
    }

    /**
     * Each outcome goes out in this order: a log line, a Unity message carrying only the path,
     * then the manager's message and the result.
     */
    public void report(String path, String message) {
        Log.i("Unity", "ScreenRecordService " + message + " : " + path);
        UnityPlayer.UnitySendMessage("PlatformTool", DisplayInfo.getTag(), path);
        ScreenRecordManager.notifyMessage(message);
        ScreenRecordManager.notifyResult(path);
    }

    /**
     * Frees the recorder, then the virtual display, then the projection, and nulls each one. A
     * second call skips everything already freed.
     */
    public void release() {
        recording = false;
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            // The field is nulled before stop(), so any re-entry into release during the stop
            // finds nothing left to stop.
            MediaProjection projection = mediaProjection;
            mediaProjection = null;
            projection.stop();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The true argument also removes the notification.
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // Frees everything even if no stop was requested. No report is sent from here.
        release();
        super.onDestroy();
    }
}
