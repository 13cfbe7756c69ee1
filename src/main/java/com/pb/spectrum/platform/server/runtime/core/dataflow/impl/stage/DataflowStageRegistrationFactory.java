/*
 * Turns a dataflow version definition into a StageRegistration so the dataflow can be used as a
 * stage. getMetadata copies the definition's name, id, version, product group, service exposures
 * and a stage interface built from it into fresh StageMetadata. The definition itself is wrapped
 * in a SubflowStageRegistrationConfiguration that is paired with that metadata.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.Version;
import com.pb.spectrum.platform.server.runtime.core.stage.StageInterfaceFactory;

/**
 * Will read in the metadata of a dataflow and create a StageRegistration for it.
 */
public class DataflowStageRegistrationFactory {

    public StageRegistration createStageRegistration(DataflowVersionDefinition definition) {
        StageMetadata metadata = getMetadata(definition);
        SubflowStageRegistrationConfiguration config = new SubflowStageRegistrationConfiguration(definition);

        return new StageRegistration(metadata, config);
    }

    private StageMetadata getMetadata(DataflowVersionDefinition definition) {
        StageMetadata registration = new StageMetadata();
        // A definition without a product group is filed under "Other Services".
        registration.setProductGroup(definition.getProductGroup() != null ? definition.getProductGroup() : "Other Services");
        registration.setName(definition.getName());
        registration.setTypeName(definition.getName());
        // Only Service dataflows are flagged as services, while both Service and Subflow types
        // appear in the palette; any other type gets neither flag.
        registration.setService(definition.getType() == DataflowType.Service);
        registration.setPaletteItem(definition.getType() == DataflowType.Service || definition.getType() == DataflowType.Subflow);
        registration.setServiceExposures(definition.getServiceExposures());
        registration.setStageInterface(StageInterfaceFactory.make(definition));
        // Dynamic input and output ports are always disabled, and the stage is always remotable,
        // distributable and not passthrough, whatever the definition contains.
        registration.setAllowDynamicInputPorts(false);
        registration.setAllowDynamicOutputPorts(false);
        registration.setRemotable(true);
        registration.setDistributable(true);
        registration.setVersion(new Version(definition.getVersion()));
        registration.setPassthrough(false);
        registration.setDataflow(definition.getName());
        registration.setDataflowId(definition.getId());

        return registration;
    }
}
