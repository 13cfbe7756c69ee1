/*
 * Report implementation for a stage that runs remotely. Map rows stored for a table are wrapped in
 * a ReportDataMessage and pushed through the shared message sender. isTableActive answers from the
 * list of table names given at construction.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.Report;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ReportDataMessage;

import java.util.List;
import java.util.Map;

public class RemoteReportInterface implements Report {
	
	private RemoteStageMessageSender sender;
	private List<String> activeTableNames;
	
	RemoteReportInterface( RemoteStageMessageSender sender, List<String> tablenames ) {
		this.sender = sender;
		this.activeTableNames = tablenames;
	}

	@Override
	public boolean isTableActive( String tablename ) {
		// With a null list, every table is reported as inactive.
		return activeTableNames != null ?
				activeTableNames.contains( tablename ) :
					false;
	}

	public void storeData( String tablename, DataRow data ) {
		// Only the Map form of storeData is supported; DataRow rows are rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeData( String tablename, Map data ) {
		try {
			sender.send( new ReportDataMessage(tablename,data) );
		} catch (RemoteStageException e) {
			// The checked RemoteStageException is rethrown unchecked because this override
			// declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
