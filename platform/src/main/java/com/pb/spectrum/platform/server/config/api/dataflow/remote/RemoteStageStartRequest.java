/*
 * Carries what another server sends to start one stage here: the request and flow ids, the stage
 * name and label, its settings, options as name-value pairs, the user, the run mode and the
 * reporting tables in use. It is a plain bean with a no-argument constructor and a getter and
 * setter for each field, the shape that bean-based JSON binding reads and writes.
 */
package com.pb.spectrum.platform.server.config.api.dataflow.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * A request (sent as JSON) to run one stage on this server for another server's dataflow.
 */
public class RemoteStageStartRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    private String flowId;
    private String stageName;
    private String stageLabel;
    private String settings;
    /**
     * Options and reporting tables start empty rather than null, but their setters store whatever
     * is passed, including null.
     */
    private Map<String, String> options = new HashMap<String, String>();
    private String username;
    /**
     * A free-form string; no value is checked here.
     */
    private String runMode;
    private List<String> activeReportingTables = new ArrayList<String>();

    /**
     * Used when the request is rebuilt from its serialized form; every field is then filled
     * through the setters.
     */
    public RemoteStageStartRequest() {
    }

    /**
     * Sets only the request id and leaves every other field at its default.
     */
    public RemoteStageStartRequest(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRunMode() {
        return runMode;
    }

    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    public List<String> getActiveReportingTables() {
        return activeReportingTables;
    }

    public void setActiveReportingTables(List<String> activeReportingTables) {
        this.activeReportingTables = activeReportingTables;
    }
}
