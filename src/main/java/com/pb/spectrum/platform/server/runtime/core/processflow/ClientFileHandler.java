/*
 * JobActivity.execute fetches this from its activity context and calls it only for a non-empty
 * collection.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow;

import com.pb.spectrum.platform.server.runtime.api.job.FileResource;

import java.util.Collection;

/**
 * Receives the file resources of a job run from a process flow activity.
 */
public interface ClientFileHandler {
	public void registerFileResources(Collection<FileResource> fileResources);
}
