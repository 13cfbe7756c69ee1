/*
 * Runs a scheduled product callback. The task supplies a product name, a callback name and a
 * serializable context. The runner resolves the product's ProductScheduleManager through the
 * injected factory, looks up the named ScheduleCallback and invokes it with the context. setTask
 * accepts only CallbackTask instances. Any failure during the run is logged and appended to the
 * inherited exceptions list instead of being thrown.
 */
package com.pb.spectrum.platform.server.runtime.core.task.callback;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleCallback;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a callback task by loading a callback schedule.
 **/
public class CallbackRunner extends GeneralTaskRunner
{
    private static final Log log = LogFactory.getLog(CallbackRunner.class);
    private CallbackTask callbackTask;
    private ProductScheduleManagerFactory productScheduleManagerFactory;

    /**
     * Sets the callback schedule factory
     **/
    public void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory) {
        this.productScheduleManagerFactory = productScheduleManagerFactory;
    }

    /**
     * Sets the task to be run
     **/
    public void setTask(GeneralTask task) throws TaskConfigurationException
    {
        // Rejecting other task types here keeps the CallbackTask-specific getters used by runTask
        // valid.
        if (task instanceof CallbackTask)
        {
            callbackTask = (CallbackTask) task;
        }
        else
        {
            throw new TaskConfigurationException("Task is not a CallbackTask.");
        }
    }

    /**
     * Gets the task that is to be run
     **/
    public GeneralTask getTask()
    {
        return callbackTask;
    }

    /**
     * Runs the current schedule item.
     **/
    public void runTask()
    {
        try
        {
            if (log.isDebugEnabled()) log.debug("Running task " + callbackTask.getName());
            String scheduleCallbackName = callbackTask.getScheduleCallbackName();
            assert scheduleCallbackName != null;
            String productName = callbackTask.getProductName();
            ProductScheduleManager productScheduleManager = productScheduleManagerFactory.get(productName);
            ScheduleCallback scheduleCallback = productScheduleManager.getScheduleCallback(scheduleCallbackName);
            // Assertions run only when the JVM enables them. With them off, a missing callback
            // fails as a NullPointerException at the callback call below, which the catch block
            // logs and records.
            assert scheduleCallback != null;

            // get the context
            Serializable context = callbackTask.getScheduleCallbackContext();

            // make callback
            scheduleCallback.callback(context);
        }
        catch (Exception ex)
        {
            log.error("Error running callback.", ex);
            // Recording the exception lets the caller see the failure after runTask returns
            // normally.
            exceptions.add(ex);
        }
    }

    /**
     * Creates a copy of this runner.
     **/
    public GeneralTaskRunner prototype()
    {
        CallbackRunner runner = new CallbackRunner();
        // The copy carries only the scheduler manager; it receives its task later through setTask.
        runner.setSchedulerManager(schedulerManager);
        return runner;
    }
}
