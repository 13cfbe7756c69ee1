/*
 * Serializable task holding what a callback run needs: the schedule callback's name, the context
 * object passed to it, and the product whose schedule manager owns it. It reports
 * RunnableType.CALLBACK so it is handled as a callback. Its toString appends these three values to
 * the base description.
 */
package com.pb.spectrum.platform.server.runtime.core.task.callback;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

import java.io.IOException;
import java.io.Serializable;

/**
 * Task that runs a scheduler callback's callback
 **/
public class CallbackTask extends GeneralTask implements Serializable
{
    private String scheduleCallbackName;
    /**
     * Typed as Serializable so that the whole task, including its context, can be serialized
     * together.
     */
    private Serializable scheduleCallbackContext;
    private String productName;

    /**
     * Create a new CallbackTask
     **/
    public CallbackTask(String scheduleCallbackName, Serializable scheduleCallbackContext, String productName) throws IOException
    {
        this.scheduleCallbackName = scheduleCallbackName;
        this.scheduleCallbackContext = scheduleCallbackContext;
        this.productName = productName;
    }

    /**
     * Gets the callback name
     **/
    public String getScheduleCallbackName()
    {
        return scheduleCallbackName;
    }

    /**
     * Gets the callback context
     **/
    public Serializable getScheduleCallbackContext()
    {
        return scheduleCallbackContext;
    }

    /**
     * Gets the product name
     **/
    public String getProductName()
    {
        return productName;
    }

    /**
     * Gets the callback runnable type
     **/
    public RunnableType getRunnableType()
    {
        return RunnableType.CALLBACK;
    }

    /**
     * Gives a string representation of the task
     **/
    public String toString()
    {
        // The context is printed through its own toString, or as "null" when absent.
        return super.toString() +
                " scheduleCallbackName=" + scheduleCallbackName +
                " scheduleCallbackContext=" + scheduleCallbackContext +
                " productName=" + productName;
    }
}
