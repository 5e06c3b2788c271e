/*
 * Each public load method passes load a MediaStore collection and a MediaModel flag: images 0,
 * audio 1, video 2. load runs query on a new thread and posts the list to the main looper. query
 * reads each file path, plus the duration for non-images, sorted by date added, newest first, and
 * drops rows whose file no longer exists. deleteFile removes a file both from disk and from
 * MediaStore.
 */
package com.pelbetec.business.card.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.pelbetec.business.card.entity.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Loads pictures, videos and audio from MediaStore, newest first, off the main thread, and hands
 * them back on the main thread.
 */
public class MediaPicker {

    public interface Callback {
        void onLoaded(ArrayList<MediaModel> mediaModels);
    }

    public static void loadImage(Context context, Callback callback) {
        load(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0, callback);
    }

    public static void loadVideo(Context context, Callback callback) {
        load(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, callback);
    }

    public static void loadAudio(Context context, Callback callback) {
        load(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1, callback);
    }

    private static void load(Context context, Uri uri, int flag, Callback callback) {
        // Keeps the application context, so the worker thread doesn't hold on to the caller's
        // Activity.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ArrayList<MediaModel> list = query(app, uri, flag);
            // The callback always runs on the main thread, even when the query failed, and in that
            // case it gets an empty list.
            main.post(() -> callback.onLoaded(list));
        }).start();
    }

    private static ArrayList<MediaModel> query(Context context, Uri uri, int flag) {
        ArrayList<MediaModel> list = new ArrayList<>();
        // Images ask for no duration column, so only audio and video have the second column that
        // cursor.getLong(1) reads.
        String[] projection = flag == 0
                ? new String[]{MediaStore.MediaColumns.DATA}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DURATION};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                list.add(new MediaModel(path, flag, flag == 0 ? "" : formatDuration(cursor.getLong(1))));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Milliseconds as m:ss, e.g. 65000 is "1:05".
     */
    static String formatDuration(long millis) {
        // Integer division drops the part under a second. For example, 65999 ms gives 65 s, shown
        // as 1:05. Minutes are never wrapped into hours.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Deletes the file and removes it from MediaStore.
     */
    public static void deleteFile(Context context, String path) {
        if (path == null) {
            return;
        }
        // The delete result isn't checked, so the MediaStore row is removed by exact path match
        // whether or not the file went away.
        new File(path).delete();
        try {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
