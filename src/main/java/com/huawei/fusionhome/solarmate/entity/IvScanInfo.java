/*
 * Holds one IV scan entry: five numeric IDs, a control mode, an input text, a status, an enabled
 * flag and a name. Equality and hashing use only ivId1 to ivId4. Entries that differ in ivId0,
 * mode, input, status, name or flag therefore still count as the same entry in sets and maps.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.io.Serializable;

public class IvScanInfo implements Serializable {
    private String name;            //备注
    private int ivId0;
    private int ivId1;
    private int ivId2;
    private int ivId3;
    private int ivId4;
    private int controlMode;         //IV 模式
    private String etInput;
    private int status;              //状态
    private boolean enabled;         //是否启用

    /**
     * Sets all five IDs and takes status from the caller; enabled stays false and name stays null.
     */
    public IvScanInfo(int ivId0, int ivId1, int ivId2, int ivId3, int ivId4, String etInput, int grpStatus, int controlModeN) {
        this.ivId0 = ivId0;
        this.ivId1 = ivId1;
        this.ivId2 = ivId2;
        this.ivId3 = ivId3;
        this.ivId4 = ivId4;
        this.controlMode = controlModeN;
        this.etInput = etInput;
        this.status = grpStatus;
    }
    /**
     * Leaves ivId0 at 0 and always sets status to 1 and enabled to true. The argument order
     * differs from the eight-argument constructor: here controlModeN comes before etInput.
     */
    public IvScanInfo(int ivId1, int ivId2, int ivId3, int ivId4, int controlModeN, String etInput) {
        this.ivId1 = ivId1;
        this.ivId2 = ivId2;
        this.ivId3 = ivId3;
        this.ivId4 = ivId4;
        this.controlMode = controlModeN;
        this.etInput = etInput;
        this.status = 1;
        this.enabled=true;
    }
    public IvScanInfo() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getControlMode() {
        return controlMode;
    }

    public int getIvId0() {
        return ivId0;
    }

    public void setIvId0(int ivId0) {
        this.ivId0 = ivId0;
    }

    public int getIvId1() {
        return ivId1;
    }

    public void setIvId1(int ivId1) {
        this.ivId1 = ivId1;
    }

    public int getIvId2() {
        return ivId2;
    }

    public void setIvId2(int ivId2) {
        this.ivId2 = ivId2;
    }

    public int getIvId3() {
        return ivId3;
    }

    public void setIvId3(int ivId3) {
        this.ivId3 = ivId3;
    }

    public int getIvId4() {
        return ivId4;
    }

    public void setIvId4(int ivId4) {
        this.ivId4 = ivId4;
    }

    public String getEtInput() {
        return etInput;
    }

    public void setEtInput(String etInput) {
        this.etInput = etInput;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof IvScanInfo)) {
            return false;
        } else {
            IvScanInfo ivScanInfo = (IvScanInfo) obj;
            if (this.ivId1 == ivScanInfo.getIvId1() &&
                    this.ivId2 == ivScanInfo.getIvId2() &&this.ivId3 == ivScanInfo.getIvId3()&&
                    this.ivId4 == ivScanInfo.getIvId4()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from 17 × 1048576 = 17825792 and folds in the four IDs with factor 31 in int
        // arithmetic, which wraps. IDs 1, 2, 3, 4 give 17825793, then 552599585, then 17130587138
        // wrapping to -49282046, then -1527743422. It uses the same four IDs as equals, so equal
        // entries hash alike.
        int hash = 17 * 1048576 + ivId1;
        hash = 31 * hash + ivId2;
        hash = 31 * hash + ivId3;
        hash = 31 * hash + ivId4;
        return hash;
    }

    @Override
    public String toString() {
        // Omits ivId0, name, status and enabled, and ends with a newline so several entries
        // concatenate one per line.
        return "ivID1:" + ivId1 + ";ivID2:" + ivId2 + ";ivID3:" + ivId3+";ivID4:"+ivId4+";controlMode:"+controlMode+";etInput:"+ etInput + "\n";
    }
}
