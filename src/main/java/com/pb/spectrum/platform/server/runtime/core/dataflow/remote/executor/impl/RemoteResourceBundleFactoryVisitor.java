/*
 * Builds one RemoteResourceBundleFactory in its constructor and registers that same instance as
 * the ResourceBundleFactory of every stage context it visits. All stages in the process therefore
 * share one factory and one sender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.ResourceBundleFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

public class RemoteResourceBundleFactoryVisitor implements StageContextVisitor {
	
	private RemoteResourceBundleFactory factory;
	
	public RemoteResourceBundleFactoryVisitor( RemoteStageMessageSender messageSender ) {
		factory = new RemoteResourceBundleFactory( messageSender );
	}

	@Override
	public void visit(ServerStageContext context) throws Exception {
		context.registerInterface( ResourceBundleFactory.class, factory );
	}
}
