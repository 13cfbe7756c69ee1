/*
 * Builds a reusable microflow process for one registered stage. For each input port it creates an
 * iterable-backed source channel, and for each output port a collection-backed sink channel, so
 * data can be fed in and collected per request. The dataflow runtime builds the stage around these
 * channels. The result is then checked for nested distributor stages, tagged with user, job id and
 * job number, and post-built. The setters must all be called before createMicroFlowProcess,
 * because the managers are used directly and the factories are passed to the process.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.CollectionSinkChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.IterableSourceChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowDistributorSettings;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcessBuilder;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowResponseFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.CollectionDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.IterableDataMapInputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.InputStreamDataMapInputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.OutputStreamDataMapOutputFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MicroFlowProcessBuilderImpl implements MicroFlowProcessBuilder {

    private static final Log log = LogFactory.getLog(MicroFlowProcessBuilder.class);

    private DataflowRuntimeManager dataflowRuntimeManager;
    private StageRuntimeManager stageRuntimeManager;

    private InputStreamDataMapInputFactory inputFactory;
    private OutputStreamDataMapOutputFactory outputFactory;
    private MicroFlowFileFactory fileFactory;
    private MicroFlowResponseFactory responseFactory;

    public void setDataflowRuntimeManager(DataflowRuntimeManager runtimeMgr) {
        this.dataflowRuntimeManager = runtimeMgr;
    }

    public void setStageRuntimeManager(StageRuntimeManager runtimeMgr) {
        this.stageRuntimeManager = runtimeMgr;
    }

    public void setDataMapInputFactory(InputStreamDataMapInputFactory inputFactory) {
        this.inputFactory = inputFactory;
    }

    public void setDataMapOutputFactory(OutputStreamDataMapOutputFactory outputFactory) {
        this.outputFactory = outputFactory;
    }

    public void setMicroFlowFileFactory(MicroFlowFileFactory factory) {
        this.fileFactory = factory;
    }

    public void setMicroFlowResponseFactory(MicroFlowResponseFactory factory) {
        this.responseFactory = factory;
    }

    /**
     * Errors before the dataflow is created, such as an unknown stage or a failure inside
     * createDataflowProcess, are thrown to the caller. Errors after that point are caught and
     * stored on the returned process, so a process is always returned once the dataflow exists.
     */
    @Override
    public MicroFlowProcess createMicroFlowProcess(MicroFlowStartRequest startRequest) throws MicroFlowException, ValidationException {
        if (log.isDebugEnabled()) {
            log.debug("Creating process: " + startRequest);
        }
        
        // Unlike the converter, this uses the stage name as it was requested, so it resolves the
        // original stage and not the distributor.
        StageRegistration registeredStage = stageRuntimeManager.getRegisteredStage(startRequest.getStageName());
        if (registeredStage == null) {
            throw new MicroFlowException("No stage named " + startRequest.getStageName() + " found");
        }

        //track the input and output information
        List<MicroFlowInput> inputs = createInputs(registeredStage.getMetadata().getStageInterface().getInputPorts());
        // Port lists are walked in order, so inputs.get(i), inputChannels.get(i) and input port i
        // all refer to the same port; the same holds for outputs.
        List<MicroFlowOutput> outputs = createOutputs(registeredStage.getMetadata().getStageInterface().getOutputPorts());

        //create microflow channels and build the dataflow
        List<Channel> inputChannels = createInputChannels(inputs);
        List<Channel> outputChannels = createOutputChannels(outputs);
        // Lies outside the try block, so its exceptions propagate instead of being folded into the
        // process.
        DataflowProcess process = dataflowRuntimeManager.createDataflowProcess(startRequest.getStageName(), startRequest.getStageLabel(), inputChannels, outputChannels, startRequest.getSettings(), startRequest.getOptions());
        
        MicroFlowException exception = null;
        try {
            //reject nested distributed stages
            NestedMicroflowVisitor visitor = new NestedMicroflowVisitor();
            // Walks every stage context in the built dataflow and collects those whose settings
            // are distributor settings.
            process.accept(visitor);
            if (visitor.getNestedMicroflowStages().size() > 0){
                // The leading comma is stripped by substring(1); for example, labels a and b give
                // ",a,b" and then "a,b". The order follows the HashSet, so it is not fixed.
                StringBuilder sb = new StringBuilder();
                for (String s: visitor.getNestedMicroflowStages()){
                    sb.append(",").append(s);
                }
                throw new MicroFlowException("Attempting to run nested distributed stages. Parent=[" + startRequest.getStageLabel() + "]" + " Nested=[" + sb.toString().substring(1) + "]");
            }
            
            process.setUser(startRequest.getUsername());
            // Marks this as a local, top-level process before post-build runs the visitors
            // registered just below.
            process.setRemote(false);
            process.setTopLevelProcess(true);
            process.addPostBuildVisitor(new AddJobIdVisitor(startRequest.getJobId()));
            //add the jobnum
            process.addPostBuildVisitor(new AddJobNumVisitor(startRequest.getJobNum()));
            //Add the runtime exception resource bundle
            process.addPostBuildVisitor(new ExceptionResourceBundleVisitor());

            //build 
            process.postBuild();

        } catch (MicroFlowException e) {
                    //in case of exception, we fold this exception info into our response
                    exception = e;
            
        }catch (Exception e){
            // Any other failure, including runtime exceptions from post-build, is wrapped so that
            // the process carries a single exception type.
            exception = new MicroFlowException(e);
        }

        return createMicroFlowProcess(startRequest, inputs, outputs, process, exception);
    }

    /**
     * Each port gets its own adapter, which its source channel reads and to which a DataMapInput
     * is attached later.
     */
    private List<MicroFlowInput> createInputs(List<Port> ports) {
        List<MicroFlowInput> inputs = new ArrayList<MicroFlowInput>();
        for (Port port : ports) {
            IterableDataMapInputAdapter inputAdapter = new IterableDataMapInputAdapter();
            MicroFlowInput input = new MicroFlowInput(inputAdapter);
            inputs.add(input);
        }
        return inputs;
    }

    private List<MicroFlowOutput> createOutputs(List<Port> ports) {
        List<MicroFlowOutput> outputs = new ArrayList<MicroFlowOutput>();
        for (Port port : ports) {
            CollectionDataMapOutputAdapter outputAdapter = new CollectionDataMapOutputAdapter();
            MicroFlowOutput output = new MicroFlowOutput(outputAdapter);
            outputs.add(output);
        }
        return outputs;
    }

    /**
     * Each channel gets a random UUID id, so channel ids never repeat across processes.
     */
    private List<Channel> createInputChannels(List<MicroFlowInput> inputs) {
        List<Channel> channels = new ArrayList<Channel>();
        for (MicroFlowInput input : inputs) {
            String channelId = UUID.randomUUID().toString();
            IterableSourceChannel channel = new IterableSourceChannel(channelId, input.getIterableAdapter());
            channels.add(channel);
        }
        return channels;
    }

    private List<Channel> createOutputChannels(List<MicroFlowOutput> outputs) {
        List<Channel> channels = new ArrayList<Channel>();
        for (MicroFlowOutput output : outputs) {
            String channelId = UUID.randomUUID().toString();
            CollectionSinkChannel channel = new CollectionSinkChannel(channelId, output.getCollectionAdapter());
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Passes on the input/output wiring, the factories and any build exception, which may be null;
     * the process does its per-request work with these.
     */
    private MicroFlowProcessImpl createMicroFlowProcess(MicroFlowStartRequest startRequest, List<MicroFlowInput> inputs, List<MicroFlowOutput> outputs, DataflowProcess process, MicroFlowException exception) {
        MicroFlowProcessImpl microFlowProcess = new MicroFlowProcessImpl(startRequest);
        microFlowProcess.setDataflowProcess(process);
        microFlowProcess.setDataMapInputFactory(inputFactory);
        microFlowProcess.setDataMapOutputFactory(outputFactory);
        microFlowProcess.setMicroFlowInputs(inputs);
        microFlowProcess.setMicroFlowOutputs(outputs);
        microFlowProcess.setMicroFlowFileFactory(fileFactory);
        microFlowProcess.setMicroFlowResponseFactory(responseFactory);
        microFlowProcess.setException(exception);
        
        return microFlowProcess;
    }
    
    /**
     * Finds distributor stages inside the dataflow being built; such stages exist when a
     * distributed stage contains another distributed stage.
     */
    private class NestedMicroflowVisitor implements StageContextVisitor{

        private Set<String> nestedMicroflowStages = new HashSet<String>();
        
        @Override
        public void visit(ServerStageContext context) throws Exception {
            Settings s = context.getSettings();
            if (s instanceof MicroFlowDistributorSettings){
                //strip the distributor suffix to get the original stage label
                String label = context.get("StageLabel");
                int idx = label.indexOf("-distributor");
                // For example, "orders-distributor" gives idx 6 and the label "orders". A label
                // without the suffix, or one that starts with it (idx 0), is kept unchanged.
                label = idx > 0 ? label.substring(0,idx) : label;
                nestedMicroflowStages.add(label);
            }
        }
        
        public Set<String> getNestedMicroflowStages(){
            return nestedMicroflowStages;
        }
        
    };
    

}
