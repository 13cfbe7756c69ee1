/*
 * Declares one call that runs a pooled dataflow for a user, run mode and remote flag, and returns
 * its output records.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

/**
 * Provides an interface to execute a pooled dataflow. The interface is required
 * in order to allow aspects and auxiliary processing to have a known point upon
 * which to attach.
 */
public interface PooledDataflowProcess {
	/**
	 * PooledDataflowProcessImpl replaces a null username with the logged-in user.
	 */
	List<DataMap> execute(String username, RunMode runMode,
            List<DataMap> input, Map<String, String> overrideProperties, boolean remote)
			throws DataflowRuntimeException;
}
