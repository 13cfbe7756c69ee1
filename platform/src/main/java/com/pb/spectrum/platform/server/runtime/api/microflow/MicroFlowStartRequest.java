/*
 * Serializable request passed to startFlow that asks a server to run numInstances copies of one
 * distributed stage. It carries the job identity, the stage and its settings XML, option values,
 * the user and the asking server. It only stores these values: it does no checks and runs nothing
 * itself. toString leaves out the settings and the options.
 */
package com.pb.spectrum.platform.server.runtime.api.microflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a server needs to run instances of a distributed stage for a job: the job identity, the
 * stage (name, label, settings XML), the stage options, how many instances, the user and the id
 * of the server that asked.
 */
public class MicroFlowStartRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jobId;
    private String jobNum;
    private String stageName;
    private String stageLabel;
    private String settings;
    /**
     * Starts empty so the no-argument constructor gives a non-null map.
     */
    private Map<String, String> options = new HashMap<String, String>();
    /**
     * Not checked here: zero or a negative count is stored unchanged.
     */
    private int numInstances;
    private String username;
    private String serverId;

    public MicroFlowStartRequest() {
    }

    public MicroFlowStartRequest(String jobId, String jobNum, String stageName, String stageLabel, String settings,
            Map<String, String> options, int numInstances, String username, String serverId) {
        this.jobId = jobId;
        this.jobNum = jobNum;
        this.stageName = stageName;
        this.stageLabel = stageLabel;
        this.settings = settings;
        // A copy, so later changes to the caller's map don't reach the request, and null becomes
        // an empty map; setOptions, by contrast, stores the given map itself, null included.
        this.options = options != null ? new HashMap<String, String>(options) : new HashMap<String, String>();
        this.numInstances = numInstances;
        this.username = username;
        this.serverId = serverId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobNum() {
        return jobNum;
    }

    public void setJobNum(String jobNum) {
        this.jobNum = jobNum;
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

    public int getNumInstances() {
        return numInstances;
    }

    public void setNumInstances(int numInstances) {
        this.numInstances = numInstances;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public String toString() {
        // For example MicroFlowStartRequest[job=j1/7, stage=Sort (Sort1), instances=4, user=admin,
        // server=s2].
        return "MicroFlowStartRequest[job=" + jobId + "/" + jobNum + ", stage=" + stageName + " (" + stageLabel
                + "), instances=" + numInstances + ", user=" + username + ", server=" + serverId + "]";
    }
}
