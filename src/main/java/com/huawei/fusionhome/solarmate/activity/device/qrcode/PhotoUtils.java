package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.ImageResultInfo;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Photo selection shared by the layout-scan screens: single or multiple choice, the picked paths
 * (multiple choice keeps them in 16 grid slots), the recognition results and the serial numbers
 * to bind.
 */
public class PhotoUtils {
    /**
     * Stop flags of the running multiple and single recognition; clearing one stops its run.
     */
    public static boolean isMLoading;
    public static boolean isSLoading;
    public static boolean isFromImageShowActivity;

    private static final int SLOT_COUNT = 16;

    private static boolean isMultChoose;
    private static String photoPath;
    private static String[] photosPath = new String[SLOT_COUNT];
    private static List<String> photosList = new ArrayList<>();
    private static ImageResultInfo singlePhotoData;
    private static Map<Integer, ImageResultInfo> multyPhotoData;
    private static List<String> bindSNList;
    private static List<String> futureBindSNList;

    public static boolean isIsMultChoose() {
        return isMultChoose;
    }

    public static void setMultChoose(boolean multChoose) {
        isMultChoose = multChoose;
    }

    public static void setIsFromImageShowActivity(boolean fromImageShowActivity) {
        isFromImageShowActivity = fromImageShowActivity;
    }

    public static String getPhotoPath() {
        return photoPath;
    }

    public static void setPhotoPath(String path) {
        photoPath = path;
    }

    /**
     * The grid slots; an empty slot is null.
     */
    public static String[] getPhotosPath() {
        return photosPath;
    }

    public static void setPhotosPath(int slot, String path) {
        photosPath[slot] = path;
    }

    /**
     * Fills the slots from the start with paths, the rest empty.
     */
    public static void setPhotosPath(List<String> paths) {
        Arrays.fill(photosPath, null);
        for (int i = 0; i < paths.size() && i < SLOT_COUNT; i++) {
            photosPath[i] = paths.get(i);
        }
    }

    /**
     * Rebuilds the photos list from the filled slots, in slot order.
     */
    public static void setPhotosList() {
        List<String> list = new ArrayList<>();
        for (String path : photosPath) {
            if (path != null) {
                list.add(path);
            }
        }
        photosList = list;
    }

    public static List<String> getPhotosList() {
        return photosList;
    }

    public static int getIndexOfPotosList(String path) {
        return photosList.indexOf(path);
    }

    public static ImageResultInfo getSinglePhotoData() {
        return singlePhotoData;
    }

    public static void setSinglePhotoData(ImageResultInfo data) {
        singlePhotoData = data;
    }

    /**
     * Recognition results keyed by grid slot.
     */
    public static Map<Integer, ImageResultInfo> getMultyPhotoData() {
        return multyPhotoData;
    }

    public static void setMultyPhotoData(Map<Integer, ImageResultInfo> data) {
        multyPhotoData = data;
    }

    public static List<String> getBindSNList() {
        return bindSNList;
    }

    public static void setBindSNList(List<String> list) {
        bindSNList = list;
    }

    public static List<String> getFutureBindSNList() {
        return futureBindSNList;
    }

    public static void setFutureBindSNList(List<String> list) {
        futureBindSNList = list;
    }

    public static Uri getImageStreamFromExternal(String path) {
        return Uri.fromFile(new File(path));
    }

    public static String getPath(Context context, Uri uri) {
        return SolarUtils.getFilePathFromUri(context, uri);
    }

    /**
     * Decodes the image scaled down to about width pixels wide, sampled addedScaling steps
     * coarser; null when it cannot be decoded.
     */
    public static Bitmap getBitmapByWidth(String path, int width, int addedScaling) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, options.outWidth / width) + addedScaling;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getRotateBitmap(int degrees, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
