/*
 * Looks up the requested stage, then creates one queue-backed input and source channel per input
 * port and one message-sending sink channel per output port. The dataflow runtime manager builds a
 * process from these channels. The process is marked remote and top-level, given the requesting
 * user, and set to batch, realtime or inspection mode from the request. Batch mode adds visitors
 * that set the job id and register remote reporting and resource bundles. Both runtime managers
 * must be set before createProcess is called.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.CollectionSinkChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.IterableSourceChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.AddJobIdVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.CollectionDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.IterableDataMapInputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteStageProcessBuilderImpl implements RemoteStageProcessBuilder {

	private static final Log log = LogFactory.getLog(RemoteStageProcessBuilderImpl.class);
	
	private DataflowRuntimeManager dataflowRuntimeManager;
	private StageRuntimeManager stageRuntimeManager;

	public void setDataflowRuntimeManager( DataflowRuntimeManager runtimeMgr ) {
		dataflowRuntimeManager = runtimeMgr;
	}
	
	public void setStageRuntimeManager( StageRuntimeManager runtimeMgr ) {
		stageRuntimeManager = runtimeMgr;
	}

	@Override
	public RemoteStageProcess createProcess( RemoteStageStartRequest startRequest, RemoteStageMessageSender messageSender ) throws ValidationException {
		if( log.isDebugEnabled() ) {
			log.debug( "Creating process startRequest=" + startRequest );
		}
		

		StageRegistration registeredStage = stageRuntimeManager.getRegisteredStage(startRequest.getStageName());
		if(registeredStage == null){
			// An unknown stage fails here, before any input or channel is created.
			throw new MicroFlowException("No stage named " + startRequest.getStageName()+ " found");
		}
		// inputs follows input port order; ReceiveDataMapMessageRunner depends on this when it
		// treats a message's port index as a list position.
		List<RemoteStageInput> inputs = createInputs( registeredStage.getMetadata().getStageInterface().getInputPorts() );
		// Channel i is built from input i, so the channels keep the same port order.
		List<Channel> inputChannels = createInputChannels(inputs);
		List<Channel> outputChannels = createOutputChannels( registeredStage.getMetadata().getStageInterface().getOutputPorts(), messageSender );

		DataflowProcess process = dataflowRuntimeManager.createDataflowProcess( startRequest.getStageName(), startRequest.getStageLabel(), inputChannels, outputChannels, startRequest.getSettings(), startRequest.getOptions() );
		process.setUser( startRequest.getUsername() );
		process.setRemote(true);
		
		process.setTopLevelProcess(true);
		
		// The mode string is compared with the toString of the RunMode constants. Any other value,
		// including null, falls through to INSPECTION.
		if(RunMode.BATCH.toString().equals(startRequest.getRunMode())){
			// The visitors must be added before the postBuild call below.
			process.addPostBuildVisitor( new AddJobIdVisitor( startRequest.getFlowId() ) );
			process.addPostBuildVisitor( new RemoteReportInterfaceVisitor( startRequest.getActiveReportingTables(), messageSender ) );
			process.addPostBuildVisitor( new RemoteResourceBundleFactoryVisitor( messageSender ) );
			
			process.setRunMode(RunMode.BATCH);
		}
		else if(RunMode.REALTIME.toString().equals(startRequest.getRunMode())){
			process.setRunMode(RunMode.REALTIME);
		}
		else
			process.setRunMode(RunMode.INSPECTION);

		try {
			process.postBuild();			
		} catch( Exception e ) {
			// Any postBuild failure becomes an unchecked MicroFlowException, not a
			// ValidationException.
			throw new MicroFlowException( e );
		}
		
		return createProcess(process, inputs);
	}


	private RemoteStageProcess createProcess(DataflowProcess process, List<RemoteStageInput> inputs) {
		return new RemoteStageProcess(process, inputs);
	}

	private List<RemoteStageInput> createInputs( ArrayList<Port> ports ) {
		List<RemoteStageInput> inputs = new ArrayList<RemoteStageInput>();
		// Only the number of ports matters here: each port yields one input with its own adapter
		// and queue.
		for( Port port : ports ) {
			IterableDataMapInputAdapter inputAdapter = new IterableDataMapInputAdapter();
			RemoteStageInput input = new RemoteStageInput( inputAdapter );
			
			inputs.add(input);
		}
		return inputs;
	}

	private List<Channel> createInputChannels( List<RemoteStageInput> inputs ) {
		List<Channel> channels = new ArrayList<Channel>();
		for( RemoteStageInput input : inputs ) {
			// A random UUID gives each channel a distinct id.
			String channelId = UUID.randomUUID().toString();
			IterableSourceChannel channel = new IterableSourceChannel( channelId, input.getIterableAdapter() );
			channels.add(channel);
		}
		return channels;
	}

	private List<Channel> createOutputChannels( ArrayList<Port> outputPorts, RemoteStageMessageSender sender ) {
		List<Channel> channels = new ArrayList<Channel>();
		// x is the output port index: the first output port gets 0, the second 1, and so on. Each
		// DataMapMessage sent from that port carries this index.
		int x=0;
		for( Port port : outputPorts ) {
			String channelId = UUID.randomUUID().toString();
			
			// Create sink channel
			DataMapOutput dataMapOutput = new RemoteStageMessageDataMapOutput(x,sender);
			// Chain: the sink channel writes through the collection adapter into the message
			// output, which sends each map.
			CollectionDataMapOutputAdapter collectionAdapter = new CollectionDataMapOutputAdapter(dataMapOutput);
			CollectionSinkChannel channel = new CollectionSinkChannel(channelId, collectionAdapter);
			channels.add(channel);
			x++;
		}
		return channels;
	}
}
