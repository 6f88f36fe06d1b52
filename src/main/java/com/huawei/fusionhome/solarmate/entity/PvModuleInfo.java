/*
 * Describes where one PV panel sits: a serial string, group number, x and y position, a
 * group-level position and a rotation angle. Equality treats two panels as the same when group,
 * serial and group position match exactly and x and y each differ by at most 2, logging a warning
 * whenever the comparison fails. hashCode uses only the exact-match fields, so panels that are
 * equal under that tolerance still hash alike.
 */
package com.huawei.fusionhome.solarmate.entity;

import com.huawei.fusionhome.solarmate.logging.Logger2;

public class PvModuleInfo {
    private final String logTag = "PVModuleInfo";
    /**
     * Starts empty rather than null, because equals and hashCode call methods on it.
     */
    private String plcSn = "";
    private int groupNo;
    private int oppositeLocNo;
    private int pvNo;
    private int xLocation;
    private int yLocation;
    /**
     * Group position stays -1 until set; two unset panels match each other on these fields.
     */
    private int groupXLocation = -1;
    private int groupYLocation = -1;
    private int rotateAngle;

    public PvModuleInfo() {
    }

    /**
     * Leaves the serial empty and the group position at -1.
     */
    public PvModuleInfo(int x, int y, int rotateAngle, int groupNo) {
        xLocation = x;
        yLocation = y;
        this.rotateAngle = rotateAngle;
        this.groupNo = groupNo;
    }

    @Override
    public String toString() {
        return "plcSN:" + plcSn + ";pvNo:" + pvNo + ";oppositeLocNo:"
                + oppositeLocNo + ";xLocation:" + xLocation
                + ";yLocation:" + yLocation + ";rotateAngle:" + rotateAngle
                + ";groupNo:" + groupNo + ";groupXLocation:" + groupXLocation + ";groupYLocation:" + groupYLocation + "\n";
    }

    public void setPlcSn(String plcSn) {
        this.plcSn = plcSn;
    }
    public String getPlcSn() {
        return plcSn;
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }
    public int getRotateAngle() {
        return rotateAngle;
    }

    public void setGroupNo(int groupNo) {
        this.groupNo = groupNo;
    }
    public int getGroupNo() {
        return groupNo;
    }

    public void setOppositeLocNo(int oppositeLocNo) {
        this.oppositeLocNo = oppositeLocNo;
    }
    public int getOppositeLocNo() {
        return oppositeLocNo;
    }

    public void setPvNo(int pvNo) {
        this.pvNo = pvNo;
    }
    public int getPvNo() {
        return pvNo;
    }

    public void setXLocation(int xLocation) {
        this.xLocation = xLocation;
    }
    public int getXLocation() {
        return xLocation;
    }

    public void setYLocation(int yLocation) {
        this.yLocation = yLocation;
    }
    public int getYLocation() {
        return yLocation;
    }

    public void setGroupXLocation(int groupXLocation) {
        this.groupXLocation = groupXLocation;
    }
    public int getGroupXLocation() {
        return groupXLocation;
    }

    public void setGroupYLocation(int groupYLocation) {
        this.groupYLocation = groupYLocation;
    }
    public int getGroupYLocation() {
        return groupYLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PvModuleInfo) {
            PvModuleInfo that = (PvModuleInfo) o;

            // The x and y tolerance is inclusive: x 10 against 12 still matches, 10 against 13
            // does not.
            boolean result = groupNo == that.groupNo && plcSn.equals(that.plcSn)
                    && groupXLocation == that.groupXLocation && groupYLocation == that.groupYLocation
                    && Math.abs(xLocation - that.xLocation) <= 2 && Math.abs(yLocation - that.yLocation) <= 2;

            if (!result) {
                // Any failed comparison logs, including ones made by collections searching for a
                // match.
                Logger2.warn(logTag,"not a same Panel --- \nthis:" + this + "\nthat:" + o);
            }
            return result;
        }
        // Falls back to identity for objects of other types, which therefore never equal a panel.
        return super.equals(o);
    }

    /**
     * x and y are left out because equals allows them to differ; including them would give unequal
     * hashes for equal panels.
     */
    @Override
    public int hashCode() {
        // operator precedence makes each step a shift by (5 - hash)
        int hash = 17;
        // First step worked through: 5 - 17 is -12, and an int shift uses only its low five bits,
        // so it shifts by 20, giving 17 << 20 = 17825792 before groupNo is added.
        hash = (hash << 5 - hash) + groupNo;
        hash = (hash << 5 - hash) + plcSn.hashCode();
        hash = (hash << 5 - hash) + groupXLocation;
        hash = (hash << 5 - hash) + groupYLocation;
        return hash;
    }
}
