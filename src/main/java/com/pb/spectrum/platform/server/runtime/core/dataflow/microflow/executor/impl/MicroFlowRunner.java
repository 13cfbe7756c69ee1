/*
 * Runs as a Callable on an executor thread. It repeatedly takes a request from its receiver,
 * executes it through its single MicroFlowProcess, and sends back any non-null response until stop
 * sets the flag. On exit it drains any remaining requests, answering each with a null response,
 * and then returns the number of requests it executed. Only the stopped flag is volatile; stop is
 * meant to be called from another thread.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowResponseFactory;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public class MicroFlowRunner
	implements Callable<Integer>
{
	private static final Log log =
		LogFactory.getLog(MicroFlowRunner.class);

	private MicroFlowResponseFactory responseFactory;

	private MicroFlowProcess process;

	/**
	 * Volatile so that a stop from another thread becomes visible to the loop, which checks it
	 * only between iterations; a request already in progress runs to completion.
	 */
	private volatile boolean stopped;

	/**
	 * Counts every non-null request that was started, including ones that failed; call returns
	 * this count.
	 */
	private int numExecutions;

	private boolean runningRequest;

	private MicroFlowRequestReceiver receiver;

	private MicroFlowResponseSender sender;

	public MicroFlowRunner(
		MicroFlowRequestReceiver receiver,
		MicroFlowResponseSender sender,
		MicroFlowResponseFactory responseFactory,
		MicroFlowProcess process)
	{
		this.receiver = receiver;
		this.sender = sender;
		this.responseFactory = responseFactory;
		this.process = process;
	}

	public Integer call()
	{
		if (log.isDebugEnabled()) log.debug("Starting");

		try
		{
			while (!stopped)
			{
				try
				{
					// A null request produces a null response, which sendResponse skips, so the
					// loop simply goes back to check stopped.
					MicroFlowResponse response = executeRequest(nextRequest());
					sendResponse(response);
				}
				catch (Exception e)
				{
					// Exceptions from receiving, executing or sending are logged and the loop
					// continues; Errors escape the loop, but cleanup still runs in the finally
					// block.
					log.error("Unable to get request", e);
				}
			}
		}
		finally
		{
			cleanup();
		}

		if (log.isDebugEnabled()) log.debug("Finished");

		return numExecutions;
	}

	public MicroFlowResponse executeRequest(MicroFlowRequest request)
	{
		if (log.isDebugEnabled()) log.debug("Executing MicroFlow: " + request);

		if (request == null) return null;

		MicroFlowResponse response = null;
		try
		{
			// Incremented before execute, so a request that throws is still counted.
			numExecutions++;
			runningRequest = true;

			response = process.execute(request);
		}
		finally
		{
			// Runs even if execute throws, so the process's inputs and outputs are closed before
			// the next request.
			process.close();
			runningRequest = false;
		}

		return response;
	}

	public void stop(boolean cancelProcess)
	{
		stopped = true;
		// Without cancelProcess, the request in progress finishes normally; with it, the running
		// dataflow is cancelled as well.
		if (cancelProcess) process.cancel();
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MicroFlowRunner [");
		builder.append("numExecutions=");
		builder.append(numExecutions);
		builder.append(", runningRequest=");
		builder.append(runningRequest);
		builder.append(", stopped=");
		builder.append(stopped);
		builder.append(", startRequest=");
		builder.append(process.getStartRequest());
		builder.append("]");
		return builder.toString();
	}

	private MicroFlowRequest nextRequest()
	{
		return receiver.receive();
	}

	private void sendResponse(MicroFlowResponse response)
	{
		if (log.isDebugEnabled()) log.debug("Sending response: " + response);
		if (response != null) sender.send(response);
	}

	private void cleanup()
	{
		if (log.isDebugEnabled()) log.debug("Cleaning up...");

		MicroFlowRequest request = null;
		// Drains the receiver until it returns null and answers each pending request with a
		// NullResponse, so every request taken from the receiver gets a reply.
		while ((request = nextRequest()) != null)
		{
			if (log.isDebugEnabled()) log.debug("...sending null response...");
			sendResponse(responseFactory.generateNullResponse(request));
		}

		if (log.isDebugEnabled()) log.debug("...Cleaned up");
	}
}
