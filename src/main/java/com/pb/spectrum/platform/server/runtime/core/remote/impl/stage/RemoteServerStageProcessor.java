/*
 * Mirrors the stages of a remote server into the local stage runtime. Adding an entry asks the
 * remote server, through a proxy from the entry, for its stage descriptors. Each descriptor is
 * registered as a local stage backed by the shared RemoteStage and bound to that server. Updating
 * unregisters all of the old server's stages and then adds the new entry's, while removal only
 * unregisters. Both setters must be called before any entry is processed.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.stage;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.webservice.exposure.ServiceExposureBuilder;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStageSettings;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

public class RemoteServerStageProcessor implements RemoteServerProcessor {
	private RemoteStage remoteStage;
	private StageRuntimeManager stageRuntimeManager;

	public void setRemoteStage(RemoteStage stage) {
		this.remoteStage = stage;
	}

	public void setStageRuntimeManager(StageRuntimeManager runtimeMgr) {
		this.stageRuntimeManager = runtimeMgr;
	}

	public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
		StageDescriptorProvider sdp = entry.createService(StageDescriptorProvider.class);

		// Each stage is registered with isUpdate set to false, even when reached from
		// processUpdateEntry, because that method has already unregistered the old server's
		// stages.
		for (StageMetadata descriptor : sdp.getStages())
			registerStage(entry, descriptor, false);
	}

	public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
		stageRuntimeManager.unregisterAll(currentEntry.getRemoteServer(), false);
		processAddEntry(newEntry);
	}

	public void processRemoveEntry(RemoteServerEntry entry) throws StageRuntimeException {
		stageRuntimeManager.unregisterAll(entry.getRemoteServer(), true);
	}

	private void registerStage(RemoteServerEntry remoteEntry, StageMetadata descriptor, boolean isUpdate)
			throws StageRuntimeException {
		RemoteServer rs = remoteEntry.getRemoteServer();

		// copy the remote descriptor into local metadata
		StageMetadata metadata = new StageMetadata();
		metadata.setName(descriptor.getName());
		metadata.setTypeName(descriptor.getTypeName());
		metadata.setProductGroup(descriptor.getProductGroup());
		metadata.setStageInterface(descriptor.getStageInterface());
		metadata.setVersion(descriptor.getVersion());
		metadata.setAllowDynamicInputPorts(descriptor.isAllowDynamicInputPorts());
		metadata.setAllowDynamicOutputPorts(descriptor.isAllowDynamicOutputPorts());
		// The license module is cleared and the settings class is replaced by RemoteStageSettings,
		// so locally the stage is configured as a remote stage rather than with the remote
		// descriptor's settings class.
		metadata.setLicenseModule(null);
		metadata.setSchema(descriptor.getSchema());
		metadata.setPassthrough(descriptor.isPassthrough());
		metadata.setPaletteItem(descriptor.isPaletteItem());
		metadata.setService(descriptor.isService());
		metadata.setSettingsClassname(RemoteStageSettings.class.getName());
		
		// Stages flagged as services are additionally given the default SOAP and REST exposures.
		if (metadata.isService()) {
			metadata.addServiceExposure(ServiceExposureBuilder.createDefaultSOAP());
			metadata.addServiceExposure(ServiceExposureBuilder.createDefaultREST());
		}

		// The configuration ties the registration to the shared RemoteStage, whose class loader it
		// keeps, and records this entry's server with it.
		RemoteStageRegistrationConfiguration config = new RemoteStageRegistrationConfiguration(remoteStage);
		config.setServer(rs);
		config.setSettingsClass(RemoteStageSettings.class);
		StageRegistration stageRegistration = new StageRegistration(metadata, config);
		stageRuntimeManager.register(stageRegistration, isUpdate);
	}
}
