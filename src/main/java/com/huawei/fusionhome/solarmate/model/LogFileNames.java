package com.huawei.fusionhome.solarmate.model;

import com.huawei.diagnose.log.LogEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The inverter's log directory as it arrives in the "log_fileNames_data" extra: whether it was
 * read, and its entries.
 */
public class LogFileNames implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;

    private List<LogEntry> logItems = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public List<LogEntry> getLogItems() {
        return logItems;
    }
}
