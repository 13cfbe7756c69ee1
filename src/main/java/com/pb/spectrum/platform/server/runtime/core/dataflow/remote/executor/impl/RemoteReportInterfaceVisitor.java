/*
 * Post-build visitor that registers a RemoteReportInterface under Report.class in each stage
 * context it visits, so that stage's report data goes to the remote message sender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.Report;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

import java.util.List;

public class RemoteReportInterfaceVisitor implements StageContextVisitor {
	
	private List<String> activeTables;
	private RemoteStageMessageSender messageSender;
	
	public RemoteReportInterfaceVisitor( List<String> activeReportingTables, RemoteStageMessageSender messageSender ) {
		this.activeTables = activeReportingTables;
		this.messageSender = messageSender;
	}

	@Override
	public void visit(ServerStageContext context) throws Exception {
		// Each context gets a new instance, but all instances share the same sender and the same
		// active-table list.
		RemoteReportInterface remoteReportInterface = new RemoteReportInterface(messageSender,activeTables);
		context.registerInterface( Report.class, remoteReportInterface );
	}

}
