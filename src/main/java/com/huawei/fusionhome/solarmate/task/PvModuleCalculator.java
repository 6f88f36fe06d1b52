/*
 * Converts a group's module grid into individual module positions, and converts module positions
 * back into group summaries. calcPvModulePoints centres the grid's rows and columns on the group
 * origin and rotates each occupied cell by the group's inclination angle. It then scales each cell
 * by columnSpacing and ten into integer coordinates, attaching a serial from msnMap where one
 * exists. calcPvModuleGroupInfo collects points per group number and angle, rotates their
 * positions back, and derives each group's centre and row and column counts, plus every point's
 * row and column within its group. columnSpacing is read by both methods; rowSpacing is read only
 * by calcPvModulePoints.
 */
package com.huawei.fusionhome.solarmate.task;

import android.graphics.Point;
import android.util.Log;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.PvGroup;
import com.huawei.fusionhome.solarmate.entity.PvModuleInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 计算组串排列信息
 */

public class PvModuleCalculator {
    /**
     * Distance between row centres; read only by calcPvModulePoints.
     */
    private double rowSpacing = 1.6;
    /**
     * Distance between column centres. It is also the divisor that turns rotated cell positions
     * into integer coordinates and the multiplier that scales group centres.
     */
    private double columnSpacing = 1.0;

    public void setRowSpacing(double space) {
        rowSpacing = space;
    }

    public void setColumnSpacing(double space) {
        columnSpacing = space;
    }

    /**
     * Builds one PvModuleInfo per nonzero cell of flag, which must have exactly getRowNum() rows
     * and getColNum() columns. It returns null for a null group, a negative row count, column
     * count or angle, a size mismatch, or any exception. An empty flag array makes flag[0] throw,
     * so that case also ends as null.
     */
    public List<PvModuleInfo> calcPvModulePoints(PvGroup groupInfo, int[][] flag, Map<Point, String> msnMap) {
        List<PvModuleInfo> lstModulePoints = null;
        try {
            if (groupInfo == null) {
                Logger2.error("HandlePVModuleInfo", "groupInfo is null.");
                return null;
            }

            Log.d("HandlePVModuleInfo", "calcPVModulePoint() called with: groupInfo = [" + groupInfo + "], " +
                    "flag = [" + Arrays.toString(flag) + "], msnMap = [" + msnMap + "]");
            lstModulePoints = new ArrayList<>();
            int iRow = groupInfo.getRowNum();
            int iColumn = groupInfo.getColNum();
            int iInclinationAngle = groupInfo.getGroupAngle();
            int iTrackerType = groupInfo.getGroupNo();
            int iTopLeftCornerLatitude = groupInfo.getXLocation();
            int iTopLeftCornerLongitude = groupInfo.getYLocation();

            if (iRow < 0 || iColumn < 0 || iInclinationAngle < 0) {
                Logger2.error("HandlePVModuleInfo", "rowNum:" + iRow + ",colNum:" + iColumn + ",angle:" + iInclinationAngle);
                return null;
            } else if (flag.length != iRow) {
                Logger2.error("HandlePVModuleInfo", "arrLength:" + flag.length);
                return null;
            } else if (flag[0].length != iColumn) {
                Logger2.error("HandlePVModuleInfo", "arrWidth:" + flag[0].length);
                return null;
            }

            // Each row and column gets an offset from the grid centre. For rows, both branches
            // give (rows/2 - row) * rowSpacing - rowSpacing/2; for columns, both give (col -
            // cols/2) * columnSpacing + columnSpacing/2. For example, 3 rows at spacing 1.6 give
            // 1.6, 0, -1.6, and 2 columns at spacing 1 give -0.5, 0.5. The values pass through
            // float, so they carry float precision.
            double[] dRowCompensationDistance = new double[iRow];
            double[] dColCompensationDistance = new double[iColumn];
            for (int iCalcRow = 0; iCalcRow < iRow; iCalcRow++) {
                if (iCalcRow * 2 > iRow) {
                    dRowCompensationDistance[iCalcRow] = (float) (((iRow * 1.0d / 2) - iCalcRow) * rowSpacing - rowSpacing / 2);
                } else {
                    dRowCompensationDistance[iCalcRow] = (float) (0 - (iCalcRow - iRow * 1.0d / 2) * rowSpacing - rowSpacing / 2);
                }
            }
            for (int iCalcCol = 0; iCalcCol < iColumn; iCalcCol++) {
                if (iCalcCol * 2 > iColumn) {
                    dColCompensationDistance[iCalcCol] = (float) (0 - ((iColumn * 1.0d / 2) - iCalcCol) * columnSpacing + columnSpacing / 2);
                } else {
                    dColCompensationDistance[iCalcCol] = (float) ((iCalcCol - iColumn * 1.0d / 2) * columnSpacing + columnSpacing / 2);
                }
            }

            for (int iCalcRow = 0; iCalcRow < iRow; iCalcRow++) {
                for (int iCalcCol = 0; iCalcCol < iColumn; iCalcCol++) {
                    if (flag[iCalcRow][iCalcCol] != 0) {
                        // The angle becomes radians of 360 minus the inclination, so the rotation
                        // runs opposite to the inclination.
                        double d = 3.1415926535897932384626433832d * (360 - iInclinationAngle) / 180;
                        // Rotates the cell's centre offsets and adds the group origin, then
                        // divides by columnSpacing and multiplies by ten before rounding. For
                        // example, at angle 0, spacing 1 and origin (0, 0), row 0, column 0 of a 3
                        // by 2 grid (offsets 1.6 and -0.5) gives -5 here and -16 for iElementCol.
                        int iElementRow = (int) Math.round(((dColCompensationDistance[iCalcCol] * Math.cos(d)
                                - dRowCompensationDistance[iCalcRow] * Math.sin(d)) + iTopLeftCornerLatitude) / columnSpacing * 10);
                        int iElementCol = (int) Math
                                .round((0 - (dColCompensationDistance[iCalcCol] * Math.sin(d) + dRowCompensationDistance[iCalcRow] * Math.cos(d)) + iTopLeftCornerLongitude)
                                        / columnSpacing * 10);
                        PvModuleInfo element = new PvModuleInfo(iElementRow, iElementCol, iInclinationAngle, iTrackerType);
                        // The grid row and column are stored as the module's group location,
                        // matching the Point key used for the serial lookup.
                        element.setGroupXLocation(iCalcRow);
                        element.setGroupYLocation(iCalcCol);
                        // Point compares by its x and y values, so any key with the same row and
                        // column matches; a cell without a key gets no serial.
                        String msn = msnMap.get(new Point(iCalcRow, iCalcCol));
                        if (msn != null) {
                            element.setPlcSn(msn);
                        }
                        lstModulePoints.add(element);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error("HandlePVModuleInfo", "calcPVModulePoint exception " + e);
            return null;
        }
        return lstModulePoints;
    }

    /**
     * Groups points by a new PvGroup(groupNo, angle), so points land in the same list exactly
     * when PvGroup's equals and hashCode match. It then writes each group's centre, size and
     * per-point grid position. Returns null for null or empty input, or on any exception.
     */
    public Map<PvGroup, List<PvModuleInfo>> calcPvModuleGroupInfo(List<PvModuleInfo> modulePoints) {
        try {
            // LinkedHashMap keeps the groups in the order their first point appears in the input.
            Map<PvGroup, List<PvModuleInfo>> lstModuleGroupInfo = new LinkedHashMap<PvGroup, List<PvModuleInfo>>();
            if (modulePoints == null) {
                Logger2.error("HandlePVModuleInfo", "pointList is null.");
                return null;
            }
            for (PvModuleInfo point : modulePoints) {
                PvGroup pvGroup = new PvGroup(point.getGroupNo(), point.getRotateAngle());
                List<PvModuleInfo> group = lstModuleGroupInfo.get(pvGroup);
                if (group == null) {
                    group = new ArrayList<>();
                    group.add(point);
                    lstModuleGroupInfo.put(pvGroup, group);
                } else {
                    lstModuleGroupInfo.get(pvGroup).add(point);
                }
            }
            // Only an empty input list can leave the map empty here.
            if (lstModuleGroupInfo.isEmpty()) {
                Logger2.error("HandlePVModuleInfo", "groupMap size is 0.");
                return null;
            }
            for (Map.Entry<PvGroup, List<PvModuleInfo>> entry : lstModuleGroupInfo.entrySet()) {
                List<PvModuleInfo> lstPointList = entry.getValue();
                int groupAngle = entry.getKey().getGroupAngle();
                if (lstPointList.isEmpty()) {
                    Logger2.error("HandlePVModuleInfo", "groupMap key " + entry.getKey() + " value is null.");
                    continue;
                }
                // The first point of each group is the reference origin for all offsets in that
                // group.
                double topLeftCornerLongigude = lstPointList.get(0).getXLocation();
                double topLeftCornerLatitude = lstPointList.get(0).getYLocation();
                double maxColLength = -Double.MAX_VALUE;
                double minColLength = Double.MAX_VALUE;
                double maxRowLength = -Double.MAX_VALUE;
                double minRowLength = Double.MAX_VALUE;
                for (PvModuleInfo point : lstPointList) {
                    int curLongigude = point.getXLocation();
                    // Rotates each point's offset from the reference by the group angle and
                    // divides by ten. The extremes of rowOffset are kept in minColLength and
                    // maxColLength, and those of colOffset in minRowLength and maxRowLength.
                    double d = 3.1415926535897932384626433832d * groupAngle / 180;
                    double rowOffset = ((curLongigude - topLeftCornerLongigude) * Math.cos(d) - (topLeftCornerLatitude - point.getYLocation()) * Math.sin(d)) / 10;
                    double colOffset = ((point.getXLocation() - topLeftCornerLongigude) * Math.sin(d) + (topLeftCornerLatitude - point.getYLocation()) * Math.cos(d)) / 10;
                    if (minColLength > rowOffset) {
                        minColLength = rowOffset;
                    }
                    if (minRowLength > colOffset) {
                        minRowLength = colOffset;
                    }
                    if (maxColLength <= rowOffset) {
                        maxColLength = rowOffset;
                    }
                    if (maxRowLength <= colOffset) {
                        maxRowLength = colOffset;
                    }
                }
                // width spans rowOffset and high spans colOffset. Their midpoints are rotated back
                // by 360 minus the angle, shifted by the reference divided by ten, and scaled by
                // columnSpacing to give the group centre.
                double width = maxColLength - minColLength;
                double high = maxRowLength - minRowLength;
                double gX = (minColLength + maxColLength) / 2;
                double dSin = Math.sin((360 - groupAngle) * 3.1415926535897932384626433832d / 180);
                double dCos = Math.cos((360 - groupAngle) * 3.1415926535897932384626433832d / 180);
                double x = gX * dCos - ((minRowLength + maxRowLength) / 2) * dSin + topLeftCornerLongigude / 10;
                int groupX = (int) Math.round(columnSpacing * x);
                double y = topLeftCornerLatitude / 10 - (gX * dSin + ((minRowLength + maxRowLength) / 2) * dCos);
                int groupY = (int) Math.round(columnSpacing * y);
                entry.getKey().setXLocation(groupX);
                entry.getKey().setYLocation(groupY);
                // The counts divide by the fixed values 1 and 1.6, not by the spacing fields, then
                // add one for the end module. For example, a width of 2 gives 3 columns and a
                // height of 3.2 gives 3 rows.
                int cntCol = (int) Math.round(width / 1 + 1);
                entry.getKey().setColNum(cntCol);
                int cntRow = (int) Math.round(high / 1.6 + 1);
                entry.getKey().setRowNum(cntRow);
                for (PvModuleInfo point : lstPointList) {
                    double rowOffset = point.getXLocation() - topLeftCornerLongigude;
                    double colOffset = topLeftCornerLatitude - point.getYLocation();
                    double d = 3.1415926535897932384626433832d * groupAngle / 180;
                    rowOffset = (rowOffset * Math.cos(d) - colOffset * Math.sin(d)) / 10;
                    colOffset = ((point.getXLocation() - topLeftCornerLongigude) * Math.sin(d) +
                            (topLeftCornerLatitude - point.getYLocation()) * Math.cos(d)) / 10;
                    // When the width is whole, a point at maxColLength lands in column cntCol - 1
                    // and one at minColLength in column 0 (2 and 0 for width 2). Rows count down
                    // from the largest colOffset: the point at maxRowLength is row 0, and one 3.2
                    // below it is row 2.
                    int gridCol = cntCol - (int) Math.round(maxColLength - rowOffset) - 1;
                    int gridRow = (int) Math.round((maxRowLength - colOffset) / 1.6);
                    point.setGroupXLocation(gridRow);
                    point.setGroupYLocation(gridCol);
                }
            }
            return lstModuleGroupInfo;
        } catch (Exception e) {
            Logger2.error("HandlePVModuleInfo", "calcPVModuleGroupInfo exception " + e);
            return null;
        }
    }
}
