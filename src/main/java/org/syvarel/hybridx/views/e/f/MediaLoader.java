/*
 * Builds the folder list on the worker thread. run queries the image and video tables as asked,
 * adding each row to the all-media folder and to the folder for its bucket name. It then adds
 * MediaCache's copies of the wanted kinds to the all-media folder only, sorts every folder newest
 * first and hands the list to the callback. Query failures are logged per table, so the callback
 * still gets whatever was read.
 */
package org.syvarel.hybridx.views.e.f;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.views.d.c.FolderItem;
import org.syvarel.hybridx.views.d.c.MediaItem;
import org.syvarel.hybridx.views.e.d.FoldersCallback;
import org.syvarel.hybridx.views.e.e.MediaCache;

/**
 * Reads the media store into folders (the first holds every item, cropped copies included), each
 * newest first, and always answers the callback, on this worker thread.
 */
abstract class MediaLoader implements Runnable {
    private static final String TAG = "MediaLoader";
    private final Context context;
    private final FoldersCallback callback;
    private final boolean images;
    private final boolean videos;

    MediaLoader(Context context, FoldersCallback callback, boolean images, boolean videos) {
        // The application context keeps the task from holding on to an activity while it runs.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.images = images;
        this.videos = videos;
    }

    @Override
    public void run() {
        // Insertion order keeps bucket folders in the order each name is first seen, with images
        // before videos.
        Map<String, FolderItem> folders = new LinkedHashMap<>();
        FolderItem all = new FolderItem(context.getString(AppStrings.allMedia));
        if (images) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaItem.MediaType.IMAGE, all, folders);
        }
        if (videos) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaItem.MediaType.VIDEO, all, folders);
        }
        // this session's cropped copies (the picker resets the cache before it loads), of the kinds asked for
        for (MediaItem item : MediaCache.getInstance().getItems()) {
            if (item.getMediaType() == MediaItem.MediaType.VIDEO ? videos : images) {
                all.getItems().add(item);
            }
        }
        List<FolderItem> result = new ArrayList<>();
        result.add(all);
        result.addAll(folders.values());
        for (FolderItem folder : result) {
            // List.sort is stable, so items with equal times keep their insertion order.
            folder.getItems().sort((a, b) -> Long.compare(b.getDateTaken(), a.getDateTaken()));
        }
        // Called on the executor's thread, so UI work in the callback must be moved to the main
        // thread.
        callback.onFoldersLoaded(result);
    }

    private void query(Uri table, MediaItem.MediaType type, FolderItem all, Map<String, FolderItem> folders) {
        boolean video = type == MediaItem.MediaType.VIDEO;
        // Column order matters: the reads below use index 0 for id, 1 for bucket, 2 for date
        // taken, 3 for date added and, for videos only, 4 for duration.
        String[] projection = video
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DURATION}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor cursor = context.getContentResolver().query(table, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                MediaItem item = new MediaItem();
                item.setMediaId(cursor.getLong(0));
                item.setUri(ContentUris.withAppendedId(table, item.getMediaId()));
                item.setMediaType(type);
                long taken = cursor.getLong(2);
                // DATE_TAKEN is in milliseconds and reads as 0 when missing. DATE_ADDED is in
                // seconds, so 1000 becomes 1000000 ms.
                item.setDateTaken(taken > 0 ? taken : cursor.getLong(3) * 1000);
                if (video) {
                    item.setDuration(cursor.getLong(4));
                }
                all.getItems().add(item);
                String bucket = cursor.getString(1);
                // Rows without a bucket name appear only in the all-media folder.
                if (bucket != null) {
                    FolderItem folder = folders.get(bucket);
                    if (folder == null) {
                        folders.put(bucket, folder = new FolderItem(bucket));
                    }
                    folder.getItems().add(item);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "query " + table, e);
        }
    }
}
