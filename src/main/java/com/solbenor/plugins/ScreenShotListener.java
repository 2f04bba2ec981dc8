/*
 * Detects screenshots by watching MediaStore's external images and matching the file path or
 * display name against KEYWORDS. startListen records the start second and registers an observer on
 * the images URI and its child URIs. Each change runs handleMediaChange on the main looper. That
 * method reads the changed or newest image, skips images added before the start and the path
 * reported last, then calls the callback. stopListen unregisters the observer; a later startListen
 * takes a new start time.
 */
package com.solbenor.plugins;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * Watches the external images in MediaStore. When an image added since startListen has a path or
 * name that looks like a screenshot, its path goes to the ScreenShotCallback, once per path.
 */
public class ScreenShotListener {

    /**
     * Matched as plain substrings of the lower-cased text. For example, "Screenshot_01.png"
     * matches through "screenshot".
     */
    public static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };

    /**
     * The same three columns serve both queries; a row with a null DATA path is skipped.
     */
    public static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_ADDED
    };

    public interface ScreenShotCallback {
        void onShot(String data);
    }

    public Context context;
    public ScreenShotCallback listener;
    public ContentObserver observer;
    /** Seconds, like MediaStore's date_added. */
    public long startTime;
    /**
     * The last path sent to the callback. Repeated change events for the same file report it only
     * once.
     */
    public String lastPath;

    public ScreenShotListener(Context context) {
        this.context = context;
    }

    public static ScreenShotListener newInstance(Context context) {
        return new ScreenShotListener(context);
    }

    public void setListener(ScreenShotCallback listener) {
        this.listener = listener;
    }

    /**
     * A second call while listening keeps the observer already registered.
     */
    public void startListen() {
        if (observer != null) {
            return;
        }
        // Kept in seconds to compare with DATE_ADDED. An image added earlier within the same
        // second still counts, since only smaller values are skipped.
        startTime = System.currentTimeMillis() / 1000;
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                handleMediaChange(uri);
            }
        };
        // The true flag also delivers child URIs, such as a single image's URI ending in its id,
        // to onChange.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stopListen() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            // Nulling the observer lets a later startListen register a fresh one.
            observer = null;
        }
    }

    /**
     * Checks the changed image; a null uri (or one without an image id) checks the newest image.
     * Errors such as a missing read permission are only logged.
     */
    public void handleMediaChange(Uri uri) {
        Cursor cursor = null;
        try {
            String id = uri == null ? null : uri.getLastPathSegment();
            // A uri ending in a numeric id queries that one row. Any other uri, such as the bare
            // collection, checks the newest image by DATE_ADDED.
            if (id == null || !TextUtils.isDigitsOnly(id)) {
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                        null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            } else {
                cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
            }
            // No row, for example because the image was already removed, means there is nothing to
            // report.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));
            // With startTime 500, an image added at 499 is skipped, while one added at 500 is
            // checked.
            if (path == null || dateAdded < startTime || path.equals(lastPath)) {
                return;
            }
            if (isScreenShot(path) || (name != null && isScreenShot(name))) {
                // lastPath changes even when no callback is set, so a listener set later will not
                // receive this shot.
                lastPath = path;
                if (listener != null) {
                    listener.onShot(path);
                }
            }
        } catch (Exception e) {
            // Query and column errors land here, and the cursor still closes in finally.
            Log.e("ScreenShotListener", "handleMediaChange: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean isScreenShot(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
