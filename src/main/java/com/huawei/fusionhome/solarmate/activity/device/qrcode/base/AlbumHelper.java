/*
 * Builds a map from media-store folder id to ImageBucket, on the first request or whenever a
 * refresh is asked for, and hands out the buckets. It reads the thumbnail table first and then
 * every picture row, so each picture can pick up its thumbnail path. The singleton keeps the
 * resolver and the built flag between calls, so init must run with a context before the first list
 * request.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode.base;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's pictures from the media store, grouped by folder, each with its thumbnail
 * when the store holds one. The list is read once and kept until a refresh is asked for.
 */
public class AlbumHelper {
    private static final AlbumHelper INSTANCE = new AlbumHelper();

    private ContentResolver resolver;
    /**
     * Keyed by folder id; the linked map keeps folders in the order their first picture came from
     * the cursor.
     */
    private final Map<String, ImageBucket> buckets = new LinkedHashMap<>();
    private boolean built = false;

    private AlbumHelper() {
    }

    public static AlbumHelper getHelper() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Only the first context's resolver is kept; later calls do nothing.
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
    }

    public List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (refresh || !built) {
            buildImagesBucketList();
        }
        // A new list on each call, though the buckets in it are the ones the map holds.
        return new ArrayList<>(buckets.values());
    }

    private void buildImagesBucketList() {
        // Clearing first keeps a refresh from adding every picture twice.
        buckets.clear();
        // Thumbnail paths keyed by image id; a picture with no thumbnail row gets a null
        // thumbnailPath.
        Map<String, String> thumbnails = new HashMap<>();
        Cursor thumbs = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA}, null, null, null);
        if (thumbs != null) {
            while (thumbs.moveToNext()) {
                // When one image id has several thumbnail rows, the last one read wins.
                thumbnails.put(thumbs.getString(0), thumbs.getString(1));
            }
            thumbs.close();
        }
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The folder name is taken from the first picture row of that folder.
                ImageBucket bucket = buckets.get(cursor.getString(1));
                if (bucket == null) {
                    bucket = new ImageBucket();
                    bucket.bucketName = cursor.getString(2);
                    buckets.put(cursor.getString(1), bucket);
                }
                ImageItem item = new ImageItem();
                item.imageId = cursor.getString(0);
                item.imagePath = cursor.getString(3);
                item.thumbnailPath = thumbnails.get(item.imageId);
                bucket.imageList.add(item);
                bucket.count++;
            }
            cursor.close();
        }
        // Set even when a query returned no cursor, so an empty list is kept until a refresh.
        built = true;
    }
}
