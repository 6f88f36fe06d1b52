package com.huawei.fusionhome.solarmate.activity.device.qrcode.model;

import android.graphics.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * What one photo of the module layout gave: the result of each cell by (row, column), the
 * rows and columns that hold a module, and the angle of the page.
 */
public class ImageResultInfo {
    private int angle;
    private int minRow;
    private int maxRow;
    private int minCol;
    private int maxCol;
    private Map<Point, ResultInfo> pointResultInfoMap = new HashMap<>();

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getMinRow() {
        return minRow;
    }

    public void setMinRow(int minRow) {
        this.minRow = minRow;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getMinCol() {
        return minCol;
    }

    public void setMinCol(int minCol) {
        this.minCol = minCol;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public Map<Point, ResultInfo> getPointResultInfoMap() {
        return pointResultInfoMap;
    }

    public void setPointResultInfoMap(Map<Point, ResultInfo> pointResultInfoMap) {
        this.pointResultInfoMap = pointResultInfoMap;
    }


}
