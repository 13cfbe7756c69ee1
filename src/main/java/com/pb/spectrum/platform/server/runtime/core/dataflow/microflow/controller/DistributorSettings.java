/*
 * What a distributing stage needs to know about the stage it distributes: its name, label and
 * settings, how rows are batched (size, and a field whose equal values stay in one batch) and
 * how many instances each server runs. Carried as XML in the distributor's settings.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DistributorSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class DistributorSettings {

    private String stageName;
    private String stageLabel;
    private String settings;
    private String groupFieldName;
    private int batchSize;
    private int numInstances;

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

    public String getGroupFieldName() {
        return groupFieldName;
    }

    public void setGroupFieldName(String groupFieldName) {
        this.groupFieldName = groupFieldName;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getNumInstances() {
        return numInstances;
    }

    public void setNumInstances(int numInstances) {
        this.numInstances = numInstances;
    }
}
