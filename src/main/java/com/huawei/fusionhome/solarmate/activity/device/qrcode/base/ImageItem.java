package com.huawei.fusionhome.solarmate.activity.device.qrcode.base;

import java.io.Serializable;

/**
 * One picture of the phone's album, with its thumbnail and whether it is picked.
 */
public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean hasSelected = false;

    public String getImagePath() {
        return imagePath;
    }

    public void setSelected(boolean selected) {
        this.hasSelected = selected;
    }
}
