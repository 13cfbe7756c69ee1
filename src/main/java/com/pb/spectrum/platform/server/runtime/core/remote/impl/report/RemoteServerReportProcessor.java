/*
 * Mirrors the report templates a remote server offers into ReportRuntimeManager. On add, it asks
 * the server's ReportTemplateConfigurationProvider for its templates and copies each into a local
 * ReportTemplateSpecification. It then attaches the class loader named by the entry and registers
 * the specification against the server. Removal unregisters every template of that server at once,
 * and an update removes everything for the current entry before adding the new entry's templates.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.report;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;

public class RemoteServerReportProcessor implements RemoteServerProcessor {

	private ReportRuntimeManager reportRuntimeManager;
	private ClassLoaderManager classLoaderManager;
	
	public void setReportRuntimeManager(ReportRuntimeManager runtimeManager) {
		this.reportRuntimeManager = runtimeManager;
	}
	
	public void setClassLoaderManager(ClassLoaderManager mgr) {
		
		this.classLoaderManager = mgr;
	}
	
	@Override
	public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
		ReportTemplateConfigurationProvider svc = entry.createService(ReportTemplateConfigurationProvider.class);
		for (ReportTemplateConfiguration desc : svc.getReportTemplates()) {
			ReportTemplateSpecification spec = createRemoteTemplate(desc, entry.getRemoteServer());
			// The loader is looked up in the shared manager by the entry's class loader name, so
			// every template from one entry gets the same loader.
			ClassLoader cl = classLoaderManager.getNamedClassLoader(entry.getClassLoaderName());
			spec.setTemplateClassLoader(cl);
			reportRuntimeManager.registerTemplate(spec, entry.getRemoteServer());			
		}
	}

	@Override
	public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
		processRemoveEntry(currentEntry);
		processAddEntry(newEntry);
	}

	@Override
	public void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
		reportRuntimeManager.unregisterAllTemplates(entry.getRemoteServer());
	}
	
	/**
	 * Copies only the template, table names and type from the descriptor; the caller sets the
	 * class loader afterwards.
	 */
	private  ReportTemplateSpecification createRemoteTemplate(ReportTemplateConfiguration descriptor, final RemoteServer remoteServer) {
		ReportTemplateSpecification templateSpec = new ReportTemplateSpecification();
		templateSpec.setTemplate(descriptor.getTemplate());
		templateSpec.setTableNames(descriptor.getTablenames());
		templateSpec.setType(descriptor.getType());
		return templateSpec;
	}

}
