/*
 * Settings of a stage that runs on a remote server: the server, and the stage's own name, label
 * and settings, carried as XML in the remote stage's settings.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RemoteSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoteSettings {

    private String serverId;
    private String stageName;
    private String stageLabel;
    private String stageSettings;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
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

    public String getStageSettings() {
        return stageSettings;
    }

    public void setStageSettings(String stageSettings) {
        this.stageSettings = stageSettings;
    }
}
