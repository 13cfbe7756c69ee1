/*
 * Turns a stage definition marked as distributed into a definition for the microflow distributor
 * stage. The original stage's settings, name, label, grouping field, batch size and instance count
 * are packed into a DistributorSettings object and serialized to XML with JAXB, which becomes the
 * new definition's settings. A null result means the caller should keep the original definition.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageConverter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.DistributorSettings;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.io.StringWriter;

import javax.xml.bind.JAXB;

public class MicroFlowStageConverterImpl implements StageConverter {

    /**
     * Stage name given to every converted definition, so the engine runs the distributor instead
     * of the original stage.
     */
    public static final String STAGE_NAME = "microFlowDistributor";

    @Override
    public DataflowStageDefinition convert(StageRegistration stageRegistration, DataflowStageDefinition dataflowStageDefinition) throws MicroFlowException {
        // Stays null, and is returned as null, when the input is null, the server runs in
        // INSPECTION mode, or the stage is not distributed.
        DataflowStageDefinition newDef = null;
        //check to see if this one should be converted
        if (dataflowStageDefinition != null && RunMode.getMode() != RunMode.INSPECTION && dataflowStageDefinition.isDistributed()) {
            //it should, so we make a copy of the original and update that
            newDef = new DataflowStageDefinition(dataflowStageDefinition);
            // Carries everything the distributor needs to rebuild and run the original stage
            // later, since the new definition's own name and settings are overwritten below.
            DistributorSettings settings = new DistributorSettings();
            //take all the settings from the original and copy them in
            settings.setSettings(dataflowStageDefinition.getSettings());
            settings.setStageLabel(dataflowStageDefinition.getLabel());
            settings.setStageName(dataflowStageDefinition.getStageName());
            settings.setGroupFieldName(dataflowStageDefinition.getGroupFieldName());
            settings.setBatchSize(dataflowStageDefinition.getBatchSize());
            settings.setNumInstances(dataflowStageDefinition.getNumInstances());
            
            StringWriter sw = new StringWriter();
            // JAXB.marshal throws an unchecked DataBindingException if the settings cannot be
            // serialized, and that exception is not caught here.
            JAXB.marshal(settings, sw);
            
            // The original stage name survives only inside the marshalled settings; for example a
            // stage labelled "geocode" becomes "geocode-distributor", and the builder's
            // nested-stage check strips that suffix back off.
            newDef.setStageName(STAGE_NAME);
            newDef.setSettings(sw.toString());
            
            //the new label is the original object's label + "-distributor";
            //we use the label of the original stage to tie the two together
            newDef.setLabel(dataflowStageDefinition.getLabel() + "-distributor");
        }
        return newDef;
    }

}
