/*
 * Runs one dataflow per request and returns a response. For each request it binds the first input
 * to a data map read from the request's input URL, binds every output to a newly created file,
 * runs the dataflow, and builds a response from those output files. Collaborators are injected
 * through setters after construction, and all of them must be set before execute is called. A
 * preset exception makes every execute return an error response without running anything. Inputs
 * and outputs are closed at the end of every normal execute, and close is public so the caller can
 * close them again.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowResponseFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.InputStreamDataMapInputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.OutputStreamDataMapOutputFactory;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MicroFlowProcessImpl
	implements MicroFlowProcess
{
	/**
	 * The logger is named after the MicroFlowProcess interface rather than this class, so its
	 * messages appear under that category.
	 */
	private static final Log log =
		LogFactory.getLog(MicroFlowProcess.class);

	private DataflowProcess process;

	/**
	 * Only the first element is ever given a data source, but every element is closed after each
	 * request.
	 */
	private List<MicroFlowInput> inputs;

	/**
	 * Each output gets a fresh file per request, and the order of this list sets the order of URLs
	 * in the success response.
	 */
	private List<MicroFlowOutput> outputs;

	private InputStreamDataMapInputFactory inputFactory;

	private OutputStreamDataMapOutputFactory outputFactory;

	private MicroFlowResponseFactory responseFactory;

	private MicroFlowFileFactory fileFactory;

	private MicroFlowStartRequest startRequest;

	/**
	 * When this is non-null, execute never runs the dataflow and answers every request with an
	 * error response built from it.
	 */
	private MicroFlowException exception;

	/**
	 * Package-private, so instances are created within this package; all other collaborators
	 * arrive through the setters.
	 */
	MicroFlowProcessImpl(MicroFlowStartRequest startRequest)
	{
		this.startRequest = startRequest;
	}

	public void setDataflowProcess(DataflowProcess process)
	{
		this.process = process;
	}

	public void setMicroFlowInputs(List<MicroFlowInput> inputs)
	{
		this.inputs = inputs;
	}

	public void setMicroFlowOutputs(List<MicroFlowOutput> outputs)
	{
		this.outputs = outputs;
	}

	public void setDataMapInputFactory(InputStreamDataMapInputFactory inputFactory)
	{
		this.inputFactory = inputFactory;
	}

	public void setDataMapOutputFactory(OutputStreamDataMapOutputFactory outputFactory)
	{
		this.outputFactory = outputFactory;
	}

    public void setMicroFlowResponseFactory(MicroFlowResponseFactory factory)
    {
        this.responseFactory = factory;
    }

    public void setMicroFlowFileFactory(MicroFlowFileFactory factory)
    {
        this.fileFactory = factory;
    }

	public MicroFlowStartRequest getStartRequest()
	{
		return startRequest;
	}

	public void setException(MicroFlowException exception)
	{
		this.exception = exception;
	}

	public MicroFlowResponse execute(MicroFlowRequest request)
	{
		// This returns before the try block, so no monitor is started and inputs and outputs are
		// not closed on this path.
		if (exception != null) return generateResponse(request, exception);

		if (log.isDebugEnabled()) log.debug("Executing request: " + request);

		// Stopped in the finally block, so the timing covers failed requests as well as successful
		// ones.
		Monitor processMonitor = MonitorFactory.start("MicroFlowProcess.execute");
		MicroFlowResponse response = null;

		try
		{
			Monitor preMonitor = MonitorFactory.start("MicroFlowProcess.pre");
			// Inputs are bound before outputs; if either step throws, the dataflow is not run and
			// the catch block builds an error response.
			initializeInputs(request);
			initializeOutputs(request);
			preMonitor.stop();

			// After run returns, the response is built from the output files that were bound
			// during initialization.
			process.run();

			Monitor postMonitor = MonitorFactory.start("MicroFlowProcess.post");
			response = generateResponse(request);
			postMonitor.stop();
		}
		catch (Throwable e)
		{
			// Throwable is caught, so Errors are handled as well and execute never throws; every
			// failure, including one from building the response, becomes an error response.
			if (log.isDebugEnabled()) log.debug("Throwable occurred running request", e);
			response = generateResponse(request, e);
		}
		finally
		{
			// Runs on both success and failure, so input and output resources are released before
			// the response is returned.
			close();

			processMonitor.stop();
		}

		return response;
	}

	public void cancel()
	{
		// The process arrives through a setter, so it may still be null if cancel is called before
		// the setter.
		if (process != null)
		{
			try
			{
				process.cancel("Microflow cancelled");
			}
			catch (Exception e)
			{
				// Failures are logged and not rethrown, so a caller that is stopping a runner can
				// still finish.
				log.warn("Error cancelling microflow: " + e.toString());
				if (log.isDebugEnabled()) log.debug(e);
			}
		}
	}

	public void close()
	{
		closeInputs();
		closeOutputs();
	}

	private void initializeInputs(MicroFlowRequest request)
	{
		// An empty inputs list makes get(0) throw IndexOutOfBoundsException, which execute's catch
		// turns into an error response.
		MicroFlowInput input = inputs.get(0);

		input.setDataMapInput(inputFactory.create(request.getInputUrl()));
	}

	private void closeInputs()
	{
		for(MicroFlowInput input : inputs)
		{
			input.close();
		}
	}

	private void closeOutputs()
	{
		for (MicroFlowOutput output : outputs)
		{
			output.close();
		}
	}

	private void initializeOutputs(MicroFlowRequest request)
		throws DataMapIOException, MalformedURLException
	{
		for (MicroFlowOutput output : outputs)
		{
			// One file is created per output for each request, and all of them are created from
			// the same request identifier.
			MicroFlowFile microFlowFile =
				fileFactory.createFile(request.getIdentifier(),true);

			DataMapOutput dataMapOutput =
				outputFactory.create(microFlowFile.getURL());
			output.setDataMapOutput(dataMapOutput);
			output.setOutputFile(microFlowFile);
		}
	}

	/**
	 * URLs follow the order of the outputs list; for example, two outputs give a response with two
	 * URLs in that order.
	 */
	private MicroFlowResponse generateResponse(MicroFlowRequest request)
		throws MalformedURLException, UnknownHostException
	{
		List<MicroFlowFile> outputFiles = new ArrayList<MicroFlowFile>();
		for (MicroFlowOutput output : outputs)
			outputFiles.add(output.getOutputFile());

		return responseFactory.generateResponse(request, outputFiles);
	}

	private MicroFlowResponse generateResponse(MicroFlowRequest request, Throwable throwable)
	{
		return responseFactory.generateResponse(request, throwable);
	}
}
