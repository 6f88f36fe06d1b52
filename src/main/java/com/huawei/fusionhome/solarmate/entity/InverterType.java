/*
 * Describes one inverter model: sequence number, model name, version, three power figures and
 * maximum input kept as text, and PV and MPPT counts as ints. Only the model name has a getter.
 * The rest are written through setters and shown through toString, which prints them under the
 * prefix InverterTypeEntity.
 */
package com.huawei.fusionhome.solarmate.entity;

/**
 * @description: 逆变器型号
 */
public class InverterType {
    /**
     * 序号
     */
    private int no;
    /**
     * 型号
     */
    private String type;
    /**
     * 版本
     */
    private String version;
    /**
     * 输入功率
     */
    private String inputPower;
    /**
     * 输出功率
     */
    private String outPower;
    /**
     * 额定功率
     */
    private String ratedPower;
    /**
     * 最大输入
     */
    private String maxInput;
    /**
     * PV个数
     */
    private int pvNum;
    /**
     * MPPT路数
     */
    private int mpptNum;

    public void setNo(int no) {
        this.no = no;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Power values are stored as the given text; nothing parses, converts or compares them.
     */
    public void setInputPower(String inputPower) {
        this.inputPower = inputPower;
    }

    public void setOutPower(String outPower) {
        this.outPower = outPower;
    }

    public void setRatedPower(String ratedPower) {
        this.ratedPower = ratedPower;
    }

    public void setMaxInput(String maxInput) {
        this.maxInput = maxInput;
    }

    /**
     * pvNum and mpptNum are set independently; nothing checks one against the other.
     */
    public void setPvNum(int pvNum) {
        this.pvNum = pvNum;
    }

    public void setMpptNum(int mpptNum) {
        this.mpptNum = mpptNum;
    }

    @Override
    public String toString()
    {
        return "InverterTypeEntity{" +
                "no=" + no +
                ", type='" + type + '\'' +
                ", version='" + version + '\'' +
                ", inputPower='" + inputPower + '\'' +
                ", outPower='" + outPower + '\'' +
                ", ratedPower='" + ratedPower + '\'' +
                ", maxInput='" + maxInput + '\'' +
                ", pvNum=" + pvNum +
                ", mpptNum=" + mpptNum +
                '}';
    }
}
