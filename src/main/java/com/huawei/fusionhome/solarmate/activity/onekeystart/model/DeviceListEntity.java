package com.huawei.fusionhome.solarmate.activity.onekeystart.model;

/**
 * One row of the device list: a device kind (deviceName) and the model found for it (name), with
 * its icon and state. show is false while no device of the kind is connected; OPT marks the
 * optimizer row, whose optStatus and optimizerCount carry the search state.
 */
public class DeviceListEntity {
    private String name;
    private String deviceName;
    private int icon;
    private int model;
    private int status;
    private int optStatus;
    private int optimizerCount;
    private boolean show;
    private boolean showDongle;
    private boolean opt;
    private int addressValue;
    private int ctValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOptStatus() {
        return optStatus;
    }

    public void setOptStatus(int optStatus) {
        this.optStatus = optStatus;
    }

    public int getOptimizerCount() {
        return optimizerCount;
    }

    public void setOptimizerCount(int optimizerCount) {
        this.optimizerCount = optimizerCount;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isShowDongle() {
        return showDongle;
    }

    public void setShowDongle(boolean showDongle) {
        this.showDongle = showDongle;
    }

    public boolean isOPT() {
        return opt;
    }

    public void setOPT(boolean opt) {
        this.opt = opt;
    }

    public int getAddressValue() {
        return addressValue;
    }

    public void setAddressValue(int addressValue) {
        this.addressValue = addressValue;
    }

    public int getCtValue() {
        return ctValue;
    }

    public void setCtValue(int ctValue) {
        this.ctValue = ctValue;
    }

    @Override
    public String toString() {
        return "DeviceListEntity{" + "name=" + name + ", deviceName=" + deviceName
                + ", icon=" + icon + ", model=" + model + ", status=" + status
                + ", optStatus=" + optStatus + ", optimizerCount=" + optimizerCount
                + ", show=" + show + ", showDongle=" + showDongle + ", opt=" + opt
                + ", addressValue=" + addressValue + ", ctValue=" + ctValue + "}";
    }
}
