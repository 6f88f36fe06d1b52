package com.huawei.fusionhome.solarmate.activity.device.qrcode.base;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of the phone's album and its pictures.
 */
public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList = new ArrayList<>();
}
