/*
 * Coordinates screen recording through one static ScreenRecordService, which has to be registered
 * with setService before the other calls do anything. startRecord either starts the service
 * directly when it already holds a projection, or opens the system capture consent screen.
 * onProjectionResult then passes the consent's resultCode and data to the service and starts
 * recording. The notify methods send events to every registered RecordListener.
 */
package screenrecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.widget.Toast;

import com.screenrecord.ScreenRecordService;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecordManager {
    public static List<RecordListener> listeners = new ArrayList<>();
    public static List<Object> items = new ArrayList<>();

    /**
     * Fixed to true, so every isEnabled guard in this class passes.
     */
    public static boolean isEnabled(){
        return true;
    }

    public static boolean recording = false;
    public static ScreenRecordService service =  null;

    public static void onProjectionResult(int resultCode,Intent data) {
        if(!isEnabled()) {return;}
        // Ignored while no service is registered or a recording is already running, so a late
        // consent result cannot restart recording.
        if(service==null|| service.isRecording()) {
            return;
        }
        service.setProjectionResult(resultCode,data);
        service.startRecord();
    }

    public static void setService(ScreenRecordService s){
        service = s;
    }

    public static void startRecord(Activity activity, int requestCode){
        Log.i("Unity","startScreenRecord isScreenRecordEnable() "+ ScreenRecordManager.isEnabled());
        if(!ScreenRecordManager.isEnabled())
        {
            return;
        }
        Log.i("Unity","startScreenRecord 2 ");
        if (service==null)   {
            return;
        }
        if (service.isRecording())  {
            return;
        }
        Log.i("Unity","startScreenRecord 3 ");
        if (!service.hasProjection()) {
            Log.i("Unity","startScreenRecord 4 ");
            // The consent intent is started only if some activity resolves it; otherwise a short
            // toast is shown. If the manager service is unavailable, the call returns without any
            // feedback.
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                Log.i("Unity","startScreenRecord 6 ");
                Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    Log.i("Unity","startScreenRecord 7 ");
                    // The consent result returns to this activity's onActivityResult under
                    // requestCode. Recording begins only once that pair is passed to
                    // onProjectionResult.
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    Toast.makeText(activity, "暂时无法录制", Toast.LENGTH_SHORT).show();
                }


            }
        }else{
            Log.i("Unity","startScreenRecord  startRecord 5 ");
            service.startRecord();


        }
    }

    public static void stopRecord(Context context){
        if(!ScreenRecordManager.isEnabled()) {return ;}
        // Does nothing unless a service is registered and currently recording.
        if(service==null||!service.isRecording()) {return ;}
        service.stopRecord("停止录制");


    }



    public interface RecordListener {
        void onReady();
        void onMessage(String message);
        void onResult(String result);
    }

    public static void notifyMessage(String msg){
        if(listeners.size()>0) {
            // Listeners are called in insertion order on the caller's thread. Adding or removing a
            // listener inside a callback throws ConcurrentModificationException.
            for(RecordListener l: listeners){
                l.onMessage(msg);
            }
        }
    }
    public static void notifyResult(String msg){
        if(listeners.size()>0) {
            for(RecordListener l: listeners){
                l.onResult(msg);
            }
        }
    }
    public static void notifyReady(){
        if(listeners.size()>0) {
            for(RecordListener l: listeners){
                l.onReady();
            }
        }
    }



}
