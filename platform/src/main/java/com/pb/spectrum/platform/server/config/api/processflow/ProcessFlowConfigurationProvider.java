package com.pb.spectrum.platform.server.config.api.processflow;

/** The stored process flows and the activities they can use. */
public interface ProcessFlowConfigurationProvider {
    String exportProcessFlow(ProcessFlowVersionDefinition definition) throws ProcessFlowConfigurationException;

    void activityRegistered(ActivityMetadata metadata, boolean update) throws ProcessFlowConfigurationException;

    void activityUnregistered(ActivityMetadata metadata, boolean deleted) throws ProcessFlowConfigurationException;
}
