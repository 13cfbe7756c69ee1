/*
 * Registration configuration for remote stages that returns the RemoteStage's class loader,
 * captured at construction, in place of the one the parent class would supply. Its property names
 * share the "remote.stage." prefix, giving "remote.stage.batchsize" and "remote.stage.timeout".
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.stage;

import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStage;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;

public class RemoteStageRegistrationConfiguration extends AnnotatedStageRegistrationConfiguration {
	public static final String REMOTE_PROPERTY_PREFIX = "remote.stage.";
	public static final String BATCH_SIZE_PROPERTY = REMOTE_PROPERTY_PREFIX + "batchsize";
	public static final String TIMEOUT_PROPERTY = REMOTE_PROPERTY_PREFIX + "timeout";
	private ClassLoader remoteClassLoader;

	public RemoteStageRegistrationConfiguration(RemoteStage stage) {
		super(stage);
		this.remoteClassLoader = stage.getClassLoader();
	}

	@Override
	public ClassLoader getClassLoader() {
		return remoteClassLoader;
	}
}
