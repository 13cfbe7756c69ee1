/*
 * Schedules named callbacks for one product through the shared SchedulerProvider and remembers
 * each by a generated id. scheduleCallback wraps the name, context and product name in a
 * CallbackTask, pairs it with the condition in a TaskSchedule and adds it to the scheduler; the
 * returned UUID string is the handle for deleteScheduledCallback and getNextFireTime. Those
 * methods see only tasks added through this instance. getScheduleCallback resolves a callback bean
 * by name from the product's application context.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.impl;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleCallback;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.runtime.api.scheduling.SchedulerProvider;
import com.pb.spectrum.platform.server.runtime.api.scheduling.TaskSchedule;
import com.pb.spectrum.platform.server.runtime.core.task.callback.CallbackTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Uses a SchedulerProvider to invoke callbacks for a particular product.
 *
 */
public class ProductScheduleManagerImpl implements ProductScheduleManager {
    private static final Logger logger = LoggerFactory.getLogger(ProductScheduleManager.class);

    /** The application context of the car that contains all ScheduleCallbacks */
    private final ApplicationContext carAppContext;

    /** Provides a way to schedule tasks */
    private SchedulerProvider scheduler;

    /** The product name of this schedule manager */
    private String productName;

    /** Map of callback ID to CallbackTask for reference when deleting */
    private Map<String, CallbackTask> tasks = new HashMap<String, CallbackTask>();

    /**
     * Constructs the ProductScheduleManagerImpl.
     *
     * @param scheduler The scheduler to use
     * @param carAppContext The spring application context containing the callback bean.
     * @param productName the name of product requesting this scheduler
     */
    public ProductScheduleManagerImpl(SchedulerProvider scheduler, ApplicationContext carAppContext, String productName) {
        this.scheduler = scheduler;
        this.carAppContext = carAppContext;
        this.productName = productName;
    }

    /*
     * Schedules the named callback and returns the id of the created task.
     */
    public String scheduleCallback(String scheduleCallbackName, ScheduleCondition scheduleCondition,
            Serializable scheduleCallbackContext) throws ScheduleException {
        try {
            CallbackTask task = new CallbackTask(scheduleCallbackName, scheduleCallbackContext, productName);
            // Enabled and given its id before it is wrapped and added, so the scheduler receives a
            // complete task.
            task.setEnabled(true); // By default, a task will be enabled.
            // Add a unique task id so its easy to delete/ check status.
            String id = UUID.randomUUID().toString();
            task.setId(id);
            TaskSchedule taskSchedule = new TaskSchedule(task, scheduleCondition);
            scheduler.addTask(taskSchedule);
            logger.debug("scheduleCallback({}) task={}", scheduleCallbackName, task);
            // Recorded only after addTask returns, so a task the scheduler rejects is never
            // tracked and no id is returned for it.
            tasks.put(id, task);
            return id;
        } catch (ScheduleException e) {
            // ScheduleException passes through as is; any other exception is wrapped, so callers
            // only ever see ScheduleException.
            throw e;
        } catch (Exception e) {
            throw new ScheduleException(e);
        }
    }

    /*
     * Removes the task with the given id from the scheduler, if it is known.
     */
    public void deleteScheduledCallback(String id) throws ScheduleException {
        CallbackTask task = tasks.get(id);
        logger.debug("deleteCallback({}) task={}", id, task);
        // An unknown or already deleted id is ignored apart from the debug log.
        if (task != null) {
            scheduler.deleteTask(task);
            // Removed from the map only after deleteTask succeeds; if it throws, the id stays
            // tracked and the delete can be retried.
            tasks.remove(id);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pb.spectrum.api.scheduling.ProductScheduleManager#deleteScheduledCallbacks
     * ()
     */
    @Override
    public void deleteScheduledCallbacks() throws ScheduleException {
        // Keys are copied first because each delete removes from tasks, which would break
        // iteration over the live key set; an exception on one id ends the loop and leaves the
        // remaining ids scheduled.
        List<String> ids = new ArrayList<String>(tasks.keySet());
        for (String id : ids) {
            deleteScheduledCallback(id);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.api.scheduling.ProductScheduleManager#getScheduleCallback(java.lang.String)
     */
    public ScheduleCallback getScheduleCallback(String scheduleCallbackName) {
        // Spring's getBean throws if no bean has that name, and the cast throws ClassCastException
        // if the bean is not a ScheduleCallback.
        return (ScheduleCallback)carAppContext.getBean(scheduleCallbackName);
    }

    /*
     * Returns the next fire time of the task with the given id, or null if it is unknown.
     */
    public Date getNextFireTime(String id) throws ScheduleException {
        CallbackTask task = tasks.get(id);
        logger.debug("getNextFireTime({}) task={}", id, task);
        // Null for ids this instance does not track, including deleted ones.
        return task != null ? scheduler.getNextFireTime(task) : null;
    }
}
