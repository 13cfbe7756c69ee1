package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import java.io.Serializable;

/** One watched file pattern of a hot-folder condition: folder, wildcard and how many files are needed. */
public class HotFileConditionFileSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    private String monitorPath;
    private String wildcard;
    private int count = 1;

    public String getMonitorPath() {
        return monitorPath;
    }

    public void setMonitorPath(String monitorPath) {
        this.monitorPath = monitorPath;
    }

    public String getWildcard() {
        return wildcard;
    }

    public void setWildcard(String wildcard) {
        this.wildcard = wildcard;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
