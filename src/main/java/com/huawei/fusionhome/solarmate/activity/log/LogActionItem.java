/*
 * Holds the mutable state shown by one row of LogActionAdapter: its name, check mark, progress
 * value and text, tip text, and whether the progress area and tip are visible. Fields start at
 * Java defaults, so a new item is unchecked with progress and tip hidden, and its name and texts
 * stay null until set.
 */
package com.huawei.fusionhome.solarmate.activity.log;

public class LogActionItem {
    private int type;
    private boolean check;
    private boolean show;
    private String name;
    private String textProgress;
    /**
     * Passed straight to ProgressBar.setProgress, so it is read against that bar's range, which is
     * 0 to 100 by default.
     */
    private int progress;
    private boolean progressShow;
    private String tip;
    private boolean showTip;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isProgressShow() {
        return progressShow;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isShowTip() {
        return showTip;
    }

    public void setShowTip(boolean showTip) {
        this.showTip = showTip;
    }

    public void setProgressShow(boolean progressShow) {
        this.progressShow = progressShow;
    }

    public boolean isCheck() {
        return check;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProgress() {
        return progress;
    }

    public String getTextProgress() {
        return textProgress;
    }

    public void setTextProgress(String textProgress) {
        this.textProgress = textProgress;
    }

    /**
     * The value is stored as given, with no range check here.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
