/*
 * Writes the data gathered by a shared collector to a stream that is opened when the flow starts.
 * A DataflowStartedEvent opens the stream once, through an "esclient:" URL built from the preview
 * path. A DataflowCompletedEvent copies the process state and comments into the collected data,
 * marshals it to that stream and always closes it. Checked IO, type and conversion failures come
 * back out as DataflowRuntimeException. The start event must be handled before the completion
 * event.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class DataflowInspectionEventListener implements EventListener
{

	private DataflowProcess dataflowProcess;
	private DataflowDataCollector collector;
	private String previewPath;
	private OutputStream outputStream;
	private TypeRuntimeManager typeRuntimeManager;
	private ConversionRuntimeManager conversionRuntimeManager;
	
	public DataflowInspectionEventListener(DataflowProcess dataflowProcess, String previewPath, DataflowDataCollector collector, TypeRuntimeManager typeRuntimeManager, ConversionRuntimeManager conversionManager)
	{
		this.dataflowProcess = dataflowProcess;
		this.previewPath = previewPath;
		this.collector = collector;
		this.typeRuntimeManager = typeRuntimeManager;
		this.conversionRuntimeManager = conversionManager;
	}
	
	@Override
	public void handleEvent(Event event)
	{
		try
		{
			if(event instanceof DataflowStartedEvent)
			{
				connect();
			}
			else if(event instanceof DataflowCompletedEvent)
			{
				// A completion with no earlier successful connect leaves the stream null. This
				// exception is not in the multi-catch below, so it propagates unwrapped.
				if(null == outputStream)
				{
					throw new IllegalStateException("OutputStream not created to write inspectrion results");
				}
				try
				{
					DataflowData dataflowData = collector.getDataflowData();
					// State and comments are read from the process at completion, so the
					// marshalled data carries their values as of the end of the run, not the
					// start.
					dataflowData.setState(dataflowProcess.getState());
					dataflowData.setComments(dataflowProcess.getComments());
					
					DataflowDataMarshaller marshaller = new DataflowDataMarshaller(outputStream, conversionRuntimeManager);
					
					marshaller.marshall(dataflowData);
				}
				finally
				{
					// Closing in finally releases the stream even when marshalling throws.
					// closeQuietly swallows close errors, so they never replace the marshalling
					// exception.
					IOUtils.closeQuietly(outputStream);
				}
			}
		}
		catch(IOException | TypeRuntimeException | TypeConverterException | ConversionRuntimeException e)
		{
			// Wraps every listed checked failure, from connect or from marshalling, in one
			// unchecked runtime exception, since handleEvent declares none.
			throw new DataflowRuntimeException(e);
		}
	}
	
	/**
	 * Synchronized with the null check so the connection is opened at most once, even if the start
	 * event is delivered more than once or on several threads.
	 */
	private synchronized void connect() throws IOException
	{
		if(null == outputStream)
		{
			// The "esclient:" scheme needs a registered URL stream handler. With none, the URL
			// constructor throws MalformedURLException, an IOException that handleEvent wraps.
			URL url = new URL("esclient:" + previewPath);
			outputStream = url.openConnection().getOutputStream();
		}
	}

}
