/*
 * Scheduled task runner that asks the license configuration provider to refresh its configuration
 * each time it runs. The assigned task is only stored and returned; runTask does not read it.
 */
package com.pb.spectrum.platform.server.runtime.core.task.license;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUpdateRunner extends GeneralTaskRunner {
    private static final Logger logger = LoggerFactory.getLogger(LicenseUpdateRunner.class);

    private LicenseConfigurationProvider licenseConfigurationProvider;
    private GeneralTask task;

    public void setLicenseConfigurationProvider(LicenseConfigurationProvider licenseConfigurationProvider) {
        this.licenseConfigurationProvider = licenseConfigurationProvider;
    }

    @Override
    public void setTask(GeneralTask task) throws TaskConfigurationException {
        this.task = task;
    }

    @Override
    public GeneralTask getTask() {
        return task;
    }

    @Override
    public void runTask() {
        logger.debug("Start license update");
        // Not wrapped in a try block, so an exception from the provider leaves runTask at once and
        // the closing debug line is never logged.
        licenseConfigurationProvider.updateConfiguration();
        logger.debug("End license update");
    }

    @Override
    public GeneralTaskRunner prototype() {
        // The copy shares the scheduler manager and the provider but starts with no task, so
        // setTask has to be called on it separately.
        LicenseUpdateRunner runner = new LicenseUpdateRunner();
        runner.setSchedulerManager(this.schedulerManager);

        runner.setLicenseConfigurationProvider(this.licenseConfigurationProvider);

        return runner;
    }
}
