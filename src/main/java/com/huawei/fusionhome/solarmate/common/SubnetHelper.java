/*
 * Holds two process-wide lists of Integer subnet values, grid and other, in a singleton that is
 * created lazily. The setters replace the list reference without copying, so the holder and the
 * caller share the list that was passed. Both lists start empty.
 */
package com.huawei.fusionhome.solarmate.common;

import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

public class SubnetHelper {
    private static final String TAG = "SubnetHelper";
    private List<Integer> gridSubnet = new ArrayList<>();
    private List<Integer> otherSubnet = new ArrayList<>();


    /**
     * Lazy holder idiom: INSTANCE is created on the first getInstance call, and the JVM's class
     * initialisation makes that thread-safe.
     */
    public static class SubnetHelperHolder{
        public static final SubnetHelper INSTANCE = new SubnetHelper() ;
    }

    private SubnetHelper(){

    }

    public static SubnetHelper getInstance(){
        return SubnetHelperHolder.INSTANCE ;
    }

    public List<Integer> getGridSubnet() {
        return gridSubnet;
    }

    public void setGridSubnet(List<Integer> gridSubnet) {
        this.gridSubnet = gridSubnet;
    }

    public List<Integer> getOtherSubnet() {
        return otherSubnet;
    }

    public void setOtherSubnet(List<Integer> otherSubnet) {
        this.otherSubnet = otherSubnet;
        Logger2.debug(TAG,"otherSubnet : " + otherSubnet);
    }
}
