/*
 * Fetches a report data schema from each remote server and registers it with ReportRuntimeManager,
 * keyed by the server and its name. It unregisters the schema when the server goes away. An update
 * removes the current entry and then adds the new one, so the schema is always fetched again. Both
 * setters must run before any process call.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.dataschema;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.api.report.ReportDataSchemaProvider;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

public class RemoteDataSchemaProcessor implements RemoteServerProcessor {

	private ClassLoaderManager classLoaderManager;
	private ReportRuntimeManager reportRuntimeManager;

	public void setClassLoaderManager( ClassLoaderManager clMgr ) {
		this.classLoaderManager = clMgr;
	}

	public void setReportRuntimeManager( ReportRuntimeManager runtimeMgr ) {
		this.reportRuntimeManager = runtimeMgr;
	}

	@Override
	public void processAddEntry( RemoteServerEntry entry ) throws SpectrumException {

		// The remote service is created and called with the manager's class loader as the thread
		// context loader. The loader that was current on entry is saved here and put back in the
		// finally block when it was non-null, even if the remote call throws.
		ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(classLoaderManager.getClassLoader());
			ReportDataSchemaProvider svc = entry.createService( ReportDataSchemaProvider.class );
			DataSchema dataSchema = svc.getDataSchema();
			reportRuntimeManager.registerDataSchema( entry.getRemoteServer(), entry.getRemoteServer().getName(), dataSchema );
		} finally {
			if (currentContextClassLoader != null) {
			Thread.currentThread().setContextClassLoader(currentContextClassLoader);
			}
		}
	}

	@Override
	public void processUpdateEntry( RemoteServerEntry currentEntry, RemoteServerEntry newEntry ) throws SpectrumException {
		// Removal runs first with the current entry's server and name, so a renamed server does
		// not leave its old schema registered.
		processRemoveEntry( currentEntry );
		processAddEntry( newEntry );
	}

	@Override
	public void processRemoveEntry( RemoteServerEntry entry ) throws SpectrumException {
		reportRuntimeManager.unregisterDataSchema( entry.getRemoteServer(), entry.getRemoteServer().getName() );
	}

}
