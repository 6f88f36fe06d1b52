/*
 * Serializable description of one property query: a frame number, the QueryItem to fetch, and a
 * start and end time held as ints. All four are set in the constructor and only read afterwards.
 */
package com.huawei.fusionhome.solarmate.entity;

import com.huawei.fusionhome.solarmate.protocol.command.PropertyQueryCommand.QueryItem;

import java.io.Serializable;

public class PropertyQueryItem implements Serializable{

    private int frameNum;
    /**
     * Java serialization of this object succeeds only if QueryItem is serializable as well.
     */
    private QueryItem propertyId;
    private int startTime;
    private int endTime;

    public PropertyQueryItem(int frameNum, QueryItem propertyId, int startTime, int endTime) {
        this.frameNum = frameNum;
        this.propertyId = propertyId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public QueryItem getPropertyId() {
        return propertyId;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        // The printed label is PropertyDataQueryItem, not this class's name.
        return "PropertyDataQueryItem{" +
                "frameNum=" + frameNum +
                ", propertyId=" + propertyId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }


}
