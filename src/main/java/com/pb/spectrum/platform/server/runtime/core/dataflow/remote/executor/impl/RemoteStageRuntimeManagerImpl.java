/*
 * Starts remote stages by wrapping each start request in a RemoteStageRunner, submitting it to a
 * shared cached thread pool, and recording it under its request id so that cleanup can later drop
 * it. Callers wire in the process builder and class loader manager through the setters, then call
 * initialize, and only then call start and cleanup. start returns at once with the stream ids the
 * caller uses for request and response traffic, while the runner does its work on a pool thread.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageRuntimeManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteStageRuntimeManagerImpl implements RemoteStageRuntimeManager
{
    /**
     * The logger category comes from the RemoteStageRuntimeManager interface, not from this class,
     * so log settings for the interface name control these messages.
     */
    private static final Log log = LogFactory.getLog(RemoteStageRuntimeManager.class);

    /**
     * A cached pool creates a new thread for each submitted runner when no idle thread is free and
     * reuses idle ones. All its threads share the name prefix given to NamedThreadFactory.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Dataflow-RemoteExecutor"));

    /**
     * Maps request id to registration. It stays null until initialize runs, so calling start or
     * cleanup before then throws NullPointerException.
     */
    private Map<String, RemoteStageRunnerRegistration> registeredRunners;
    private RemoteStageProcessBuilder processBuilder;
    private ClassLoaderManager classLoaderManager;

    public void setRemoteStageProcessBuilder(RemoteStageProcessBuilder builder)
    {
        this.processBuilder = builder;
    }

    public void setClassLoaderManager(ClassLoaderManager clMgr)
    {
        this.classLoaderManager = clMgr;
    }

    public void initialize()
    {
        this.registeredRunners = Collections.synchronizedMap(new HashMap<String, RemoteStageRunnerRegistration>());
    }

    /**
     * Starts executing the remote stage. This is a service API call and expected to be quick. Actual execution happens
     * on separate threads someplace else. When launching stage in same JVM, return cleanup Id that should be called
     * once stage finishes.
     */
    public RemoteStageStartResponse start(RemoteStageStartRequest startRequest) throws RemoteStageException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Start: " + startRequest);
        }

        // Create a new stage runner
        try
        {
            // The runner gets the shared executor, the process builder and the class loader
            // fetched at this moment. It is then submitted, and its Future is stored under the
            // request id. A repeated request id overwrites the earlier entry without touching the
            // task that is already running.
            RemoteStageRunner runner = new RemoteStageRunner(startRequest, executor, processBuilder, classLoaderManager
                    .getClassLoader());
            // register running instance
            registeredRunners.put(startRequest.getRequestId(), new RemoteStageRunnerRegistration(runner,
                    executor.submit(runner)));

            // Create response message indicating the request paths (i.e. stream names).
            RemoteStageStartResponse response = new RemoteStageStartResponse(startRequest.getRequestId());
            // The response echoes the request id and carries the runner's two stream ids as the
            // request and response paths.
            response.setRequestPath(runner.getRequestStreamId());
            response.setResponsePath(runner.getResponseStreamId());

            return response;
        }
        catch (MalformedURLException e)
        {
            // MalformedURLException is a kind of IOException, so both branches wrap the cause the
            // same way in a RemoteStageException.
            throw new RemoteStageException(e);
        }
        catch (IOException e)
        {
            throw new RemoteStageException(e);
        }
    }

    /**
     * Called to release any resources allocated on behalf of running stage who's id is passed in. In our case, we don't
     * need to do much.
     */
    public void cleanup(String requestId)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Cleanup: " + requestId);
        }
        // Only the map entry is dropped, and the submitted task is not cancelled. An unknown id is
        // a no-op.
        registeredRunners.remove(requestId);
    }

    /**
     * Registration entry created for a runner and the Future returned when running it.
     */
    private class RemoteStageRunnerRegistration
    {
        RemoteStageRunnerRegistration(RemoteStageRunner runner, Future<Long> future)
        {}
    }

}
