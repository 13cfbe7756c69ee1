/*
 * Keeps the server's malformed-record limit in a volatile field and builds the list of exposed
 * jobs fresh on each call. It asks the exposure provider for its exposed dataflows, keeps those of
 * type Job and sorts their names. Nothing is cached, so the list follows the provider's state at
 * the moment of the call.
 */
package com.pb.spectrum.platform.server.config.core.job;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.job.JobConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server's job settings, kept in memory: the malformed-record limit (-1, the start value,
 * for none). The exposed jobs are the exposed dataflows of type Job.
 */
public class JobConfigurationManagerImpl implements JobConfigurationManager, JobConfigurationProvider {

    /**
     * Volatile, so a limit set on one thread is seen by a job reading it on another. There is no
     * range check: any long is stored as given.
     */
    private volatile long maximumMalformedRecords = -1;
    private ExposureConfigurationProvider exposureConfigurationProvider;

    public void setExposureConfigurationProvider(ExposureConfigurationProvider exposureConfigurationProvider) {
        this.exposureConfigurationProvider = exposureConfigurationProvider;
    }

    @Override
    public long getMaximumMalformedRecords() {
        return maximumMalformedRecords;
    }

    @Override
    public void setMaximumMalformedRecords(long maximumMalformedRecords) {
        this.maximumMalformedRecords = maximumMalformedRecords;
    }

    @Override
    public List<String> listExposedJobs() throws ExposureConfigurationException {
        List<String> names = new ArrayList<String>();
        // The exposure provider must be set before this runs. Each exposed dataflow entity is cast
        // to a dataflow version definition, so the provider is relied on to return only those for
        // this entity type.
        for (Version version : exposureConfigurationProvider.listExposedEntities(EntityType.Dataflow)) {
            DataflowVersionDefinition dataflow = (DataflowVersionDefinition) version;
            if (dataflow.getType() == DataflowType.Job) {
                names.add(dataflow.getName());
            }
        }
        // Names sort in natural String order, which is case-sensitive, so "Zeta" comes before
        // "alpha". Duplicate names stay.
        Collections.sort(names);
        return names;
    }
}
