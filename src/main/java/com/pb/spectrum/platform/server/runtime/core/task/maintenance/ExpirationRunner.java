/*
 * Scheduled task runner that triggers an expiration check through the provider's
 * checkExpirationAsSystem call. Failures are caught, logged and appended to the inherited
 * exceptions list instead of propagating out of runTask, so the caller has to inspect that list to
 * learn of them. The task is kept only so getTask can return it.
 */
package com.pb.spectrum.platform.server.runtime.core.task.maintenance;

import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpirationRunner extends GeneralTaskRunner {
    private static final Log log = LogFactory.getLog(ExpirationRunner.class);
    private ExpirationConfigurationProvider expirationConfigurationProvider;
    private GeneralTask task;

    public void setExpirationConfigurationProvider(
            ExpirationConfigurationProvider expirationConfigurationProvider) {
        this.expirationConfigurationProvider = expirationConfigurationProvider;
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
        try {
            log.debug("Running expiration maintenance task.");
            expirationConfigurationProvider.checkExpirationAsSystem();
        } catch (Exception ex) {
            log.error("Error running expiration maintenance task.", ex);
            exceptions.add(ex);
        }
    }

    @Override
    public GeneralTaskRunner prototype() {
        // Builds a fresh runner that shares the scheduler manager and the expiration provider. The
        // task is not copied, so setTask has to be called on the new instance before it is used.
        ExpirationRunner runner = new ExpirationRunner();
        runner.setSchedulerManager(this.schedulerManager);

        runner.setExpirationConfigurationProvider(this.expirationConfigurationProvider);

        return runner;
    }
}
