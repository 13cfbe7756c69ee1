/*
 * Creates, removes and closes resources. remove and close are separate methods, so an
 * implementation can handle a permanent removal differently from a plain shutdown.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;

import java.util.Properties;

public interface ResourceLifecycleController {
	Resource create(String name, Properties properties, int maxActive) throws ResourceException;
	void remove(Resource resource) throws ResourceException;
	void close(Resource resource) throws ResourceException;
}
