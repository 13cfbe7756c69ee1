/*
 * Record counts a progress source reports; the implementations here return the count since the
 * previous call.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

public interface JobProgressListener
{
    public long getRecordsSucceeded();
    public long getRecordsFailed();
    public long getRecordsMalformed();
}
