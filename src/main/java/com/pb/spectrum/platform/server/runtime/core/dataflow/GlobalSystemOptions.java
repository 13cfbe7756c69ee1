/*
 * Collects server-wide settings into one option map handed to a dataflow: the malformed-record
 * limit from the job configuration and the default type-conversion action, locale and options.
 * Both collaborators are injected through setters and must be set before getSystemOptions is
 * called, or that call fails with a NullPointerException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.ConversionManager;
import com.pb.spectrum.platform.server.common.locale.LocaleUtil;
import com.pb.spectrum.platform.server.config.api.job.JobConfigurationProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides refrenced to system global options deemed important for passing into
 * a dataflow
 * 
 * 
 */
public class GlobalSystemOptions {

    private JobConfigurationProvider jobConfigurationProvider;

    private ConversionManager conversionManager;

    /**
     * @param jobConfigurationProvider
     *          the jobConfigurationProvider to set
     */
    public void setJobConfigurationProvider(final JobConfigurationProvider jobConfigurationProvider) {
        this.jobConfigurationProvider = jobConfigurationProvider;
    }

    public void setConversionManager(final ConversionManager conversionManager) {
        this.conversionManager = conversionManager;
    }

    /**
     * @return the global options keyed by option name
     */
    public Map<String, Serializable> getSystemOptions() {
        // A new map is built on every call, so a caller can change its copy without affecting any
        // other caller.
        Map<String, Serializable> systemOptions = new HashMap<String, Serializable>();

        systemOptions.put("maximum_malformed_records",
                jobConfigurationProvider.getMaximumMalformedRecords());

        ConversionConfiguration conversionConfig = conversionManager.getConversionConfiguration();
        systemOptions.put("type_converter.default.action", conversionConfig.getDefaultAction()
                .toString());
        systemOptions.put("type_converter.default.locale",
                LocaleUtil.format(conversionConfig.getLocale()));
        // putAll runs last, so a conversion option whose key matches one of the three entries
        // above replaces that entry.
        systemOptions.putAll(conversionConfig.getOptions());

        return systemOptions;
    }

}
