/*
 * Manages groups of MicroFlowRunners keyed by selectorId, exposed as a JMX managed resource.
 * startFlow decides how many runners this server should run, gives each runner its own receiver,
 * sender and process, submits them to a cached thread pool, and records each runner together with
 * its future. stopFlow and cancelFlow remove the group, signal every runner, and then wait for all
 * of them to finish. start must be called before startFlow has any effect, because it sets
 * serverId and the started flag. The flow operations are synchronized on the manager, so starting
 * and stopping groups never interleave.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowMessageFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcessBuilder;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowResponseFactory;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(
	objectName = "com.pb.spectrum.platform.runtime:manager=MicroFlowRuntimeManager",
	description = "MicroFlow Runtime Manager"
)
@PersistentManager(persistName = "MicroFlowRuntimeManager")
public class MicroFlowRuntimeManagerImpl
	implements MicroFlowRuntimePublisher, Closeable
{
	private static final Log log =
		LogFactory.getLog(MicroFlowRuntimeManagerImpl.class);

	/**
	 * Maps a selectorId to its runner registrations; it is modified only inside synchronized
	 * methods.
	 */
	private Map<String, List<MicroFlowRunnerRegistration>> registeredRunners = new HashMap<String, List<MicroFlowRunnerRegistration>>();

	private MicroFlowProcessBuilder processBuilder;

	private MicroFlowFileFactory microFlowFileFactory;

	private MicroFlowResponseFactory microFlowResponseFactory;

	private MicroFlowMessageFactory microFlowMessageFactory;

	private PlatformRuntimeManager platformRuntimeManager;

	private MicroFlowConfigurationProvider microFlowConfigProvider;

	/**
	 * Set by start and compared with the request's server id in calculateNumRunners; startFlow
	 * returns early before start, so that comparison is only reached after serverId has been set.
	 */
	private String serverId;

	private boolean started;

	/**
	 * A cached pool creates threads on demand, so each submitted runner gets its own thread.
	 */
	private ExecutorService executor =
		Executors.newCachedThreadPool(new NamedThreadFactory("MicroFlow"));

	public MicroFlowRuntimeManagerImpl()
	{
	}

	/**
	 * @param builder the processBuilder to set
	 */
	public void setMicroFlowProcessBuilder(MicroFlowProcessBuilder builder)
	{
		this.processBuilder = builder;
	}

	public void setMicroFlowFileFactory(MicroFlowFileFactory microFlowFileFactory)
	{
		this.microFlowFileFactory = microFlowFileFactory;
	}

    public void setMicroFlowMessageFactory(MicroFlowMessageFactory factory)
    {
        this.microFlowMessageFactory = factory;
    }

	public void setPlatformRuntimeManager(PlatformRuntimeManager mgr)
	{
		this.platformRuntimeManager = mgr;
	}

	public void setMicroFlowConfigurationProvider(MicroFlowConfigurationProvider provider)
	{
		this.microFlowConfigProvider = provider;
	}

	public void setMicroFlowResponseFactory(MicroFlowResponseFactory responseFactory)
	{
		this.microFlowResponseFactory = responseFactory;
	}

	public void start()
	{
		serverId = platformRuntimeManager.getAgentRuntimeIdentifier().getAgentRuntimeId();
		log.info("Started");
		started = true;
	}

	/**
	 * Only clears the flag, so later startFlow calls are ignored; runners that are already running
	 * and the executor are left as they are.
	 */
	public void close()
	{
		log.info("Stopped");
		started = false;
	}

	public synchronized void startFlow(@Header("selectorId") String selectorId, MicroFlowStartRequest startRequest)
	{
		// Requests that arrive before start, or after close, are dropped silently.
		if (!started) return;

		if (log.isDebugEnabled()) log.debug("Starting runners for selectorId=" + selectorId + ", startRequest=" + startRequest);

		try
		{
			// All runners are created before any is submitted, so a failure during creation leaves
			// no threads running and the map unchanged.
			List<MicroFlowRunner> microFlowRunners = createRunners(selectorId, startRequest);
			List<MicroFlowRunnerRegistration> registeredRunnerList = startRunners(microFlowRunners);
			// A later startFlow with the same selectorId adds its runners to this entry, so every
			// runner recorded for the selectorId is still reached through the map.
			List<MicroFlowRunnerRegistration> existing = registeredRunners.get(selectorId);
			if (existing != null) existing.addAll(registeredRunnerList);
			else registeredRunners.put(selectorId, registeredRunnerList);
		}
		catch (Exception e)
		{
			log.error("Failed to start runners for selectorId=" + selectorId, e);
			throw new MicroFlowException(e);
		}
	}

	@ManagedOperation(
		description = "Stop a running MicroFlow"
	)
	@ManagedOperationParameter(
		name = "selectorId",
		description = "Selector ID for the running MicroFlow"
	)
	public synchronized void stopFlow(@Header("selectorId") String selectorId)
	{
		if (log.isDebugEnabled()) log.debug("Stopping runners for selectorId=" + selectorId);

		try
		{
			// Runners are not cancelled, so each finishes its current request, and this call
			// blocks until every runner has returned.
			stopRunners(selectorId, false);
		}
		finally
		{
			// Runs even when stopRunners throws or no runners were registered for this selectorId.
			microFlowFileFactory.deleteFile(selectorId);
		}
	}

	@ManagedOperation(
		description = "Cancel a running MicroFlow"
	)
	@ManagedOperationParameter(
		name = "selectorId",
		description = "Selector ID for the running MicroFlow"
	)
	public synchronized void cancelFlow(@Header("selectorId") String selectorId)
	{
		if (log.isDebugEnabled()) log.debug("Cancelling runners for selectorId=" + selectorId);
		// Unlike stopFlow, this interrupts the running dataflows and does not delete the
		// selector's files.
		stopRunners(selectorId, true);
	}

	@ManagedAttribute(
		description = "Active MicroFlow runners"
	)
	public synchronized Map<String, List<MicroFlowRunner>> getMicroFlowRunners()
	{
		// Builds a new map that holds only the runners, so JMX callers never see the futures.
		Map<String, List<MicroFlowRunner>> runners = new HashMap<String, List<MicroFlowRunner>>();
		for(String key : registeredRunners.keySet())
		{
			List<MicroFlowRunner> runnerList = new ArrayList<MicroFlowRunner>();
			for(MicroFlowRunnerRegistration executingRunner : registeredRunners.get(key))
			{
				runnerList.add(executingRunner.runner);
			}
			runners.put(key, runnerList);
		}
		return runners;
	}

	private List<MicroFlowRunnerRegistration> startRunners(List<MicroFlowRunner> runners)
	{
		List<MicroFlowRunnerRegistration> registeredRunners = new ArrayList<MicroFlowRunnerRegistration>();
		for (MicroFlowRunner runner : runners)
		{
			// submit runs the runner's call on a pool thread, and the future later yields its
			// execution count.
			MicroFlowRunnerRegistration registeredRunner =
				new MicroFlowRunnerRegistration(runner, executor.submit(runner));
			registeredRunners.add(registeredRunner);
		}
		return registeredRunners;
	}

	private void stopRunners(String selectorId, boolean cancel)
	{
		// Removing the entry first means a second stop for the same selectorId finds null and does
		// nothing.
		List<MicroFlowRunnerRegistration> runners = registeredRunners.remove(selectorId);
		if (runners != null)
		{
			if (log.isDebugEnabled()) log.debug("Stopping " + runners.size() + " runners, cancel=" + cancel);
			// Every runner is signalled before any is waited on, so they wind down in parallel
			// rather than one after another.
			for (MicroFlowRunnerRegistration executingRunner : runners)
			{
				executingRunner.runner.stop(cancel);
			}

			long count = 0;
			for (MicroFlowRunnerRegistration executingRunner : runners)
			{
				try
				{
					// Blocks until the runner's call returns, including its cleanup drain; for
					// example, three runners returning 4, 0 and 7 give a count of 11.
					count += executingRunner.future.get();
				}
				catch (InterruptedException e)
				{
					// Shouldn't get interrupted exception, but if we do just mark
					// the thread as interrupted
					Thread.currentThread().interrupt();
				}
				catch (ExecutionException e)
				{
					// Errors from the runner end up here; they are only logged
				    log.error("MicroFlow runner failed", e.getCause());
				}
			}
			if (log.isDebugEnabled()) log.debug("Executed " + count + " microbatches");
		}
	}

	private List<MicroFlowRunner> createRunners(String selectorId, MicroFlowStartRequest startRequest)
		throws MicroFlowException, ValidationException
	{
		List<MicroFlowRunner> runners = new ArrayList<MicroFlowRunner>();

		// The count depends on whether this server is the one that originated the request.
		int numRunners = calculateNumRunners(startRequest.getServerId(), startRequest.getNumInstances());

		for (int x = 0; x < numRunners; x++)
		{
			// Each runner gets its own receiver, sender and process for the same selectorId, so no
			// process is shared between threads.
			MicroFlowRequestReceiver receiver = microFlowMessageFactory.createRequestReceiver(selectorId);
			MicroFlowResponseSender sender = microFlowMessageFactory.createResponseSender(selectorId);
			MicroFlowProcess process = processBuilder.createMicroFlowProcess(startRequest);
			MicroFlowRunner runner =
				new MicroFlowRunner(receiver, sender, microFlowResponseFactory, process);
			runners.add(runner);
		}

		return runners;
	}

	/**
	 * Other servers run numInstances unchanged. The originating server runs none if the multiplier
	 * is negative; otherwise it runs floor(numInstances × multiplier), with a minimum of 1. For
	 * example, 4 × 0.5 gives 2, 3 × 0.2 gives floor(0.6) = 0, which is raised to 1, and
	 * numInstances 0 also becomes 1.
	 */
	private int calculateNumRunners(String requestServerId, int numInstances)
	{
		int numRunners = numInstances;

		// Read on every call, so a configuration change applies to the next startFlow.
		double multiplier = microFlowConfigProvider.getMultiplier();
		if (serverId.equals(requestServerId))
		{
			// This is the server where the request originated. Use the multiplier
			// factor to determine how many instances to run.
			// < 0 means run no instances here
			if (multiplier < 0.0)
			{
				numRunners = 0;
			}
			else
			{
				double value = ((double)numRunners) * multiplier;
				numRunners = (int) Math.floor(value);
				numRunners = numRunners == 0 ? 1 : numRunners;
			}
		}

		return numRunners;
	}

	/**
	 * Pairs a runner with its future: the runner receives the stop signal, and the future is used
	 * to wait for it and collect its execution count.
	 */
	private class MicroFlowRunnerRegistration
	{
		MicroFlowRunner runner;
		Future<Integer> future;

		MicroFlowRunnerRegistration(MicroFlowRunner runner, Future<Integer> future)
		{
			this.runner = runner;
			this.future = future;
		}
	}
}
