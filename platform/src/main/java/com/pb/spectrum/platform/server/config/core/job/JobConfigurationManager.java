package com.pb.spectrum.platform.server.config.core.job;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;

import java.util.List;

/**
 * Server-wide job settings, and the exposed jobs.
 */
public interface JobConfigurationManager {

    /** The malformed-record count at which a job is stopped; -1 for never. */
    long getMaximumMalformedRecords();

    void setMaximumMalformedRecords(long maximumMalformedRecords);

    /** The names of the exposed job dataflows. */
    List<String> listExposedJobs() throws DataflowConfigurationException, ExposureConfigurationException;
}
