/*
 * Rewrites a dataflow stage definition so that a stage registered to run on another server becomes
 * a copy whose settings hold the XML-marshalled RemoteSettings. convert compares the registered
 * server id with the local server's id. The local server is fetched once from the
 * LocalServerProvider and cached, so the provider must be set before the first convert call.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageConverter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteSettings;

import java.io.StringWriter;

import javax.xml.bind.JAXB;

public class RemoteStageConverterImpl
        implements StageConverter {

    private LocalServerProvider localServerProvider;

    /**
     * Filled by the first getLocalServer call and kept for the life of this converter.
     */
    private ServerDefinition localServer;
    
    
    public void setLocalServerConfigurationProvider(LocalServerProvider configProvider) {
        this.localServerProvider = configProvider;
    }



    /**
     * Modify a <code>DataflowStageDefinition</code> based on its
     * <code>StageRegistration</code> information.  If the stage is not remote or
     * its server id is the local server, null is returned.  If a remote server id
     * is provided then a copy of the definition is returned whose settings hold
     * the marshalled <code>RemoteSettings</code>.
     */
    @Override
    public DataflowStageDefinition convert(StageRegistration stageRegistration,
                                           DataflowStageDefinition dataflowStageDefinition)
            throws MicroFlowException {


        ServerDefinition server = getLocalServer();

        DataflowStageDefinition converted = null;

        // The passed definition's server id is overwritten here even when convert ends up
        // returning null.
        if(stageRegistration.getConfiguration().isRemote() && dataflowStageDefinition != null){
            dataflowStageDefinition.setServerId(stageRegistration.getConfiguration().getServer().getId());
            // A null server id, or one equal to the local server's id, leaves converted null.
            if(dataflowStageDefinition.getServerId() != null &&
                    ! dataflowStageDefinition.getServerId().equals(server.getId())){
                //remote server
                converted = new DataflowStageDefinition(dataflowStageDefinition);

                // The original settings move inside RemoteSettings along with the server id, stage
                // name and label, because the copy's own settings are replaced below.
                RemoteSettings remoteSettings = new RemoteSettings();
                remoteSettings.setServerId(dataflowStageDefinition.getServerId());
                remoteSettings.setStageName(dataflowStageDefinition.getStageName());
                remoteSettings.setStageLabel(dataflowStageDefinition.getLabel());
                remoteSettings.setStageSettings(dataflowStageDefinition.getSettings());
                StringWriter writer = new StringWriter();
                // JAXB.marshal writes the XML form of RemoteSettings into the StringWriter.
                JAXB.marshal(remoteSettings, writer);

                converted.setSettings(writer.toString());

            }
        }

        // Null means the stage needs no conversion.
        return converted;
    }


    /**
     * The current server the code is running on, can be leveraged for dataflow
     * calls, etc.
     */
    private ServerDefinition getLocalServer(){
        if(this.localServer == null){
            this.localServer = localServerProvider.getLocalServer();
        }
        return this.localServer;
    }



}
