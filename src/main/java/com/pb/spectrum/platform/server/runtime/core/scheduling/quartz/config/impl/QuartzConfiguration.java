/*
 * Holds Quartz scheduler settings as bean properties and turns them into a Properties object keyed
 * by Quartz's org.quartz.* names. toString renders the same properties, one key=value pair per
 * line, so both share the requirements of toProperties.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.config.impl;

import java.util.Properties;
import java.util.Set;

/**
 * A container for quartz configuration options
 *
 */
public class QuartzConfiguration {

    /**
     * instanceId, threadPoolClass and jobStoreClass must be set before toProperties or toString,
     * since Properties.setProperty throws NullPointerException for a null value.
     */
    private String instanceId;

    private boolean skipUpdateCheck;
    /**
     * The int settings default to 0 when never set and are then written as "0".
     */
    private int corePoolSize;
    private int queueCapacity;
    private String threadPoolClass;
    private int maxPoolSize;

    /* JobStore-specific properties */


    private String jobStoreClass;
    /**
     * Defaults to 60000, which Quartz reads as milliseconds, so one minute.
     */
    private long misfireThreshold = 60000L;
    /**
     * Defaults to 15 and, like misfireThreshold, is written with Long.toString.
     */
    private long estimatedTimeToReleaseAndAcquireTrigger = 15;


    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public boolean isSkipUpdateCheck() {
        return skipUpdateCheck;
    }

    public void setSkipUpdateCheck(boolean skipUpdateCheck) {
        this.skipUpdateCheck = skipUpdateCheck;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;

    }

    public String getThreadPoolClass() {
        return threadPoolClass;
    }

    public void setThreadPoolClass(String threadPoolClass) {
        this.threadPoolClass = threadPoolClass;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;

    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;

    }

    public String getJobStoreClass() {
        return jobStoreClass;
    }

    public void setJobStoreClass(String jobStoreClass) {
        this.jobStoreClass = jobStoreClass;
    }

    public long getMisfireThreshold() {
        return misfireThreshold;
    }

    public void setMisfireThreshold(long misfireThreshold) {
        this.misfireThreshold = misfireThreshold;
    }

    public long getEstimatedTimeToReleaseAndAcquireTrigger() {
        return estimatedTimeToReleaseAndAcquireTrigger;
    }

    public void setEstimatedTimeToReleaseAndAcquireTrigger(long estimatedTimeToReleaseAndAcquireTrigger) {
        this.estimatedTimeToReleaseAndAcquireTrigger = estimatedTimeToReleaseAndAcquireTrigger;
    }

    /**
     * Builds a new Properties on each call, so later setter changes show up only in later calls.
     */
    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceId",getInstanceId());
        // Written as the literal strings "true" or "false".
        props.setProperty("org.quartz.scheduler.skipUpdateCheck",isSkipUpdateCheck()?"true":"false");
        props.setProperty("org.quartz.threadPool.class",getThreadPoolClass());
        // Numbers become plain decimal strings, e.g. corePoolSize 10 gives "10".
        props.setProperty("org.quartz.threadPool.corePoolSize",Integer.toString(getCorePoolSize()));
        props.setProperty("org.quartz.threadPool.queueCapacity",Integer.toString(getQueueCapacity()));
        props.setProperty("org.quartz.threadPool.maxPoolSize",Integer.toString(getMaxPoolSize()));
        props.setProperty("org.quartz.jobStore.class",getJobStoreClass());
        props.setProperty("org.quartz.jobStore.misfireThreshold",Long.toString(getMisfireThreshold()));
        props.setProperty("org.quartz.jobStore.estimatedTimeToReleaseAndAcquireTrigger",Long.toString(getEstimatedTimeToReleaseAndAcquireTrigger()));
        return props;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        Properties props = toProperties();
        // stringPropertyNames has no defined order, so the lines can come out in any order.
        Set<String> nameSet = props.stringPropertyNames();
        for (String key : nameSet) {
            // Each entry becomes key=value followed by a newline, e.g.
            // "org.quartz.threadPool.maxPoolSize=20".
            builder.append(key+"="+props.getProperty(key)+"\n");
        }
        return builder.toString();
    }
}
