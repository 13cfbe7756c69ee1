/*
 * Attaches data inspection to a dataflow process, with one collector shared by an event listener
 * and a per-stage port visitor. decorate registers the listener for the flow's start and
 * completion events and adds a visitor that runs before each stage executes and fills the
 * collector. The visitor is also given the row limit. The listener later writes the collected data
 * out under the preview path.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.util.UUID;

public class DataflowInspectionDecorator implements DataflowDecorator
{

	private String previewPath;
	private DataflowDataCollector collector;
	private int maxRows;
	private ConversionRuntimeManager conversionRuntimeManager;
	
	private TypeRuntimeManager typeRuntimeManager;
	
	public DataflowInspectionDecorator(DataflowVersionDefinition dataflowVersionDefinition, int maxRows, TypeRuntimeManager typeRuntimeManager, ConversionRuntimeManager conversionManager)
	{
		this.collector = new DataflowDataCollector(dataflowVersionDefinition);
		this.maxRows = maxRows;
		// A fresh random UUID per decorator gives each inspection run its own preview path. The
		// listener builds its output URL from this value, so getPreviewPath returns the same key
		// the results are written under.
		this.previewPath = UUID.randomUUID().toString();
		this.conversionRuntimeManager = conversionManager;
		this.typeRuntimeManager = typeRuntimeManager;
	}
	
	public String getPreviewPath()
	{
		return previewPath;
	}
	
	@Override
	public void decorate(DataflowProcess dataflowProcess) throws Exception
	{
		//Monitor for start and completion of flow
		EventListener eventListener = new DataflowInspectionEventListener(dataflowProcess, previewPath, collector, typeRuntimeManager, conversionRuntimeManager);
		dataflowProcess.registerListener(eventListener, DataflowStartedEvent.class);
		dataflowProcess.registerListener(eventListener, DataflowCompletedEvent.class);
		
		//Add visitor to each stage, which will hook up Ports and do the acual collection
		StageContextVisitor visitor = new DataflowDataCollectorPortDecorator(collector, maxRows);
		dataflowProcess.addPreExecuteVisitor(visitor);
	}

}
