/*
 * Runs process flows on a thread pool and keeps a registry of activities keyed by type and name. A
 * submission resolves or receives a definition and writes a transaction entry under a new UUID. It
 * then builds the flow through ProcessFlowBuilder, tracks it in an id-to-flow map, registers its
 * notifications with the dispatcher and hands it to the executor. start() must run before any
 * submission: it creates the temp output directory, gives the executor to the flow factory, and
 * adds a listener that drops a flow's map entry and notifications when it completes. stop() aborts
 * the tracked flows, shuts down the executor and unregisters every activity. The activity registry
 * is changed only under this object's lock, through register and unregister.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.g1.cdq.util.ConcurrentUtil;
import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityNotFoundException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.RefActivityLocation;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * ProcessFlowRuntimeManagerImpl. Manage the execution of ProcessFlows and the registration of activities.
 * 
 */
public class ProcessFlowRuntimeManagerImpl implements ProcessFlowRuntimeManager {

    /**
     * Logger object.
     */
    private static final Log log = LogFactory.getLog(ProcessFlowRuntimeManager.class);

    /**
     * ProcessFlowThread.
     */
    private static final String PROCESS_FLOW_THREAD_NAME = "ProcessFlow";

    /**
     * Builds the ProcessFlow instances through each ProcessFlowBuilder, and receives the shared
     * executor in start().
     */
    private ProcessFlowFactory pfFactory;

    /**
     * PlatformRuntimeManager.
     */
    private PlatformRuntimeManager platformRuntimeManager;

    /**
     * ProcessFlowConfigurationProvider.
     */
    private ProcessFlowConfigurationProvider processFlowConfigurationProvider;

    /**
     * ProcessFlowTransactionProvider.
     */
    private ProcessFlowTransactionProvider processFlowTransactionProvider;

    /**
     * ProcessFlowStatusRuntimeManager.
     */
    private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager;

    /**
     * ProcessFlow NotificationDispatcher.
     */
    private ProcessFlowNotificationDispatcher notificationDispatcher;

    /**
     * ExposureConfigurationProvider.
     */
    private ExposureConfigurationProvider exposureConfigurationProvider;

    /**
     * List of Activity registrations.
     */
    private Map<String, ActivityRegistration> activities = new HashMap<String, ActivityRegistration>();

    /**
     * Store all the running processFlows.
     */
    private final Map<String, ProcessFlow> processIdToProcessFlowMap =
        Collections.synchronizedMap(new HashMap<String, ProcessFlow>());

    /**
     * directory where process flow files will be temporayrly places. If this directory does not exist It shall be
     * created at startup.
     */
    private File outputDir;

    /**
     * ExecutorService.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(PROCESS_FLOW_THREAD_NAME));

    /**
     * Set the PlatformRuntimeManager.
     * 
     * @param platformRuntimeManager
     *            PlatformRuntimeManager.
     */
    public void setPlatformRuntimeManager(PlatformRuntimeManager platformRuntimeManager) {
        this.platformRuntimeManager = platformRuntimeManager;
    }

    /**
     * Set the ProcessFlowConfigurationProvider.
     * 
     * @param processFlowConfigurationProvider
     *            ProcessFlowConfigurationProvider.
     */
    public void setProcessFlowConfigurationProvider(ProcessFlowConfigurationProvider processFlowConfigurationProvider) {
        this.processFlowConfigurationProvider = processFlowConfigurationProvider;
    }

    /**
     * Set the ProcessFlowTransactionProvider.
     * 
     * @param processFlowTransactionProvider
     *            ProcessFlowTransactionProvider.
     */
    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }

    /**
     * Set the ProcessFlowFactory.
     * 
     * @param factory
     *            ProcessFlowFactory.
     */
    public void setProcessFlowFactory(ProcessFlowFactory factory) {
        this.pfFactory = factory;
    }

    /**
     * Set the ProcessFlowStatusRuntimeManager.
     * 
     * @param mgr
     *            ProcessFlowStatusRuntimeManager.
     */
    public void setProcessFlowStatusRuntimeManager(ProcessFlowStatusRuntimeManager mgr) {
        this.processFlowStatusRuntimeManager = mgr;
    }

    /**
     * Set the ProcessFlowNotificationDispatcher.
     * 
     * @param dispatcher
     *            ProcessFlowNotificationDispatcher.
     */
    public void setNotificationDispatcher(ProcessFlowNotificationDispatcher dispatcher) {
        this.notificationDispatcher = dispatcher;
    }

    /**
     * Set the ExposureConfigurationProvider.
     * 
     * @param exposureConfigurationProvider
     *            ExposureConfigurationProvider.
     */
    public void setExposureConfigurationProvider(ExposureConfigurationProvider exposureConfigurationProvider) {
        this.exposureConfigurationProvider = exposureConfigurationProvider;
    }

    /**
     * Start the ProcessFlowRuntimeManager including process flows.
     * 
     * @throws Exception
     *             thrown if there is a problem starting the processflow runtime manager
     */
    public void start() throws Exception {
        // The directory sits under the common temp directory. If it cannot be created, startup
        // only logs a warning and continues, and the same File is still given to every builder.
        outputDir = new File(CommonSystemUtils.TMP_DIR, "pflow");
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            log.warn("Could not create process flow output dir: " + outputDir.getAbsolutePath());
        }

        // Flows built later by this factory run their work on the same cached pool that
        // executeProcessFlow submits them to.
        pfFactory.setExecutor(executor);

        // Drop notifications and the running flow entry once a process flow completes.
        processFlowStatusRuntimeManager.addProcessFlowListener(new ProcessFlowListener() {
            @Override
            public void processFlowStateChanged(ProcessFlowEvent evt) {
                // Cleanup happens only on completion. Once unregister runs, any further delivery
                // of this id's events to the dispatcher finds no definitions and sends nothing.
                // Removing the map entry means stopProcessFlow and shutdown no longer see the
                // flow.
                if (evt instanceof ProcessFlowCompletedEvent) {
                    notificationDispatcher.unregister(evt.getProcessId());
                    processIdToProcessFlowMap.remove(evt.getProcessId());
                }
            }

            @Override
            public void activityStateChanged(ActivityEvent evt) {
            }
        });

        log.info("Started");
    }

    /**
     * Stop the ProcessFlowRuntimeManager.
     * 
     * @throws Exception
     *             thrown if there is a problem stopping the processflow runtime manager
     */
    public void stop() throws Exception {

        // kill the remaining process flows
        abortProcessFlows();

        // The executor is shut down only after every tracked flow has been told to abort.
        ConcurrentUtil.shutdown(executor);

        // Take care of cleaning up any remaining activity regisrations.
        Collection<ActivityRegistration> activityRegistrations;
        synchronized (this) {
            activityRegistrations = new ArrayList<ActivityRegistration>(activities.values());
        }
        // The loop walks a copy because unregister removes entries from activities; iterating
        // values() directly while removing would throw ConcurrentModificationException.
        for (ActivityRegistration activityRegistration : activityRegistrations) {
            // Passing false tells the configuration provider these activities are only
            // unregistered at shutdown, not deleted.
            unregister(activityRegistration.getMetadata().getName(), activityRegistration.getMetadata().getType(), false);
        }

        log.info("Stopped");
    }

    /**
     * The permission check runs on the exposed id. The lookup result is cast to a version
     * definition, and its reference locations are linked before execution. A missing or unexposed
     * id becomes a ProcessFlowRuntimeException with a readable message. Every other exception,
     * including runtime exceptions thrown from executeProcessFlow, is wrapped in
     * SpectrumRuntimeException.
     */
    @Override
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'EXECUTE')")
    public ProcessFlowSubmitInfo submitProcessFlow(@Header("processId") String processId,
                                                   ProcessflowSettings processflowSettings)
        throws ValidationException {
        try {
            ProcessFlowVersionDefinition def = (ProcessFlowVersionDefinition) exposureConfigurationProvider
                .getExposedEntity(processId, EntityType.ProcessFlow);
            updateActivityLocations(def);
            return executeProcessFlow(def, processflowSettings);

        } catch (ExposedEntityNotFoundException e) {
            throw new ProcessFlowRuntimeException("Process Flow [" + processId + "] does not exist or is not exposed");
        } catch (Exception e) {
            throw new SpectrumRuntimeException(e);
        }
    }

    /**
     * This path runs the given definition as is. Unlike submitProcessFlow, it does not call
     * updateActivityLocations, and it passes null settings to the builder.
     */
    @PreAuthorize("hasPermission(#definition.id, 'Platform.ProcessFlow', 'EXECUTE')")
    public synchronized ProcessFlowSubmitInfo submitProcessFlowDefinition(ProcessFlowVersionDefinition definition)
        throws ValidationException {
        if (definition == null) {
            throw new IllegalArgumentException("Cannot start a null process flow");
        }

        return executeProcessFlow(definition, null);
    }

    /**
     * Synchronized on this object, so submissions from both entry points run one at a time. A
     * definition's generated name, transaction entry and registrations are therefore never
     * interleaved with another submission's.
     */
    private synchronized ProcessFlowSubmitInfo executeProcessFlow(ProcessFlowVersionDefinition definition,
                                                                  ProcessflowSettings processflowSettings) {

        // Prefix for the name given to definitions that arrive without one.
        String ANONYMOUS_PF_DEFINITION_ID = "PF-";

        try {

            if (definition == null) {
                throw new IllegalArgumentException("Cannot start a null process flow");
            }

            // Generate the processID.
            String processId = UUID.randomUUID().toString();

            // Check if process flow has name, else create one.
            String definitionName = definition.getName();
            // A null or empty name is replaced with "PF-" followed by the generated UUID. This
            // changes the caller's definition object.
            if (definitionName == null || definitionName.length() == 0) {
                definition.setName(ANONYMOUS_PF_DEFINITION_ID + processId);
            }

            // Export happens after the name may have been filled in, so the stored XML carries the
            // same name as the transaction entry.
            String definitionXML = processFlowConfigurationProvider.exportProcessFlow(definition);
            // The agent's runtime id is stored with the transaction entry; cleanup() later uses
            // the same id to select this agent's flows.
            AgentRuntimeIdentifier agentRuntimeIdentifier = platformRuntimeManager.getAgentRuntimeIdentifier();

            // Create a new process flow transaction entry with the process id.
            processFlowTransactionProvider.createProcessFlow(processId, definition.getName(),
                agentRuntimeIdentifier.toString(), definitionXML);

            // The user is read from the security context on the submitting thread and handed to
            // the builder before the flow moves to a pool thread.
            ProcessFlowBuilder builder = createProcessFlowBuilder(processId, definition, getCurrentUser());
            builder.setOutputDir(outputDir);
            ProcessFlow pf = builder.createProcessFlow(processflowSettings);
            // Tracking the flow lets stopProcessFlow and abortProcessFlows reach it; the listener
            // added in start() removes the entry on completion.
            processIdToProcessFlowMap.put(pf.getProcessId(), pf);

            // Notifications are registered before the flow is handed to the executor, so events
            // from the running flow find its definitions.
            notificationDispatcher.register(pf.getProcessId(), definition.getNotifications());
            ProcessFlowSubmitInfo info = new ProcessFlowSubmitInfo(pf.getProcessId());
            // The flow runs asynchronously. The caller receives only the id and can poll it with
            // waitForProcessFlow or getState.
            executor.submit(pf);

            return info;
        } catch (ProcessFlowConfigurationException | ProcessFlowTransactionException e) {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    @Override
    public boolean waitForProcessFlow(String id, long pollInterval, long timeoutInMillis) throws ValidationException {
        // A timeout of zero or less gives a deadline of 0, which the check below treats as "wait
        // with no limit".
        long timeout = (timeoutInMillis > 0) ? System.currentTimeMillis() + timeoutInMillis : 0L;
        // The first sleep is always 600 ms, even when pollInterval is smaller.
        long progressiveInterval = 600L;
        boolean timedOut = false;
        while (true) {
            // The deadline is checked only before each sleep, so the call can return up to one
            // interval after the timeout has passed.
            if ((timeout > 0L) && (System.currentTimeMillis() > timeout)) {
                timedOut = true;
                break;
            }
            try {
                Thread.sleep(progressiveInterval);
            } catch (InterruptedException ie) {
                // The interrupt ends the wait early, and the thread's interrupted flag is restored.
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
            String status = getState(id);
            // The interval grows by 25% per poll until it reaches pollInterval, then stays there.
            // With pollInterval 1000 the sleeps are 600, 750, 937, 1171, then 1000 from then on.
            progressiveInterval = (progressiveInterval >= pollInterval) ? pollInterval : (long) (progressiveInterval * 1.25);

            // if process flow completed, then break out of waiting loop
            if ("failed".equals(status) || "succeeded".equals(status) || "completed".equals(status)
                || "cancelled".equals(status)) {
                // Only these four state strings end the wait. Any other value, including null for
                // an unknown id, keeps polling until the deadline, or forever without one.
                break;
            }
        }
        // True means a terminal state was seen; false means the deadline passed first or the wait
        // was interrupted.
        return !timedOut;
    }

    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'EXECUTE')")
    public void stopProcessFlow(String processId) {
        try {
            ProcessFlow pf = null;
            // A synchronizedMap locks on itself, so this block uses the same lock as the map's own
            // operations.
            synchronized (processIdToProcessFlowMap) {
                pf = processIdToProcessFlowMap.get(processId);
            }
            // Unknown ids, and flows already removed on completion, are ignored without error.
            if (pf != null) {
                pf.stop(getCurrentUser());
            }
        } catch (RuntimeException e) {
            // The error is logged only at debug level and then rethrown unchanged to the caller.
            if (log.isDebugEnabled()) {
                log.debug("Error occurred stopping process flow " + processId, e);
            }
            throw e;
        }
    }

    public Collection<FileResource> getClientFiles(String processId) {
        return processFlowStatusRuntimeManager.getClientFiles(processId);
    }

    public String getState(String processId) {
        return processFlowStatusRuntimeManager.getState(processId);
    }

    /**
     * This method looks through the Map of executing process flows and aborts them.
     * 
     */
    private void abortProcessFlows() {
        // The copy is made under the map's lock, but abort runs outside it. That keeps the
        // completion listener's remove calls from blocking, and from changing the map while it is
        // iterated.
        Map<String, ProcessFlow> localMap = null;
        synchronized (processIdToProcessFlowMap) {
            // make a local copy to iterate outside the lock.
            localMap = new HashMap<String, ProcessFlow>(processIdToProcessFlowMap);
        }

        for (Object o : localMap.values()) {
            ProcessFlow flow = (ProcessFlow) o;
            // Every flow still tracked at shutdown receives the same abort reason.
            flow.abort("Process flow aborted on server shutdown");
        }
    }

    /**
     * the builder is a way to create process flows. It is responsible for building the needed activity instances and
     * assembling the activity dependencies of the process.
     * 
     * @param processId
     *            the process Id.
     * @param definition
     *            the process flow definition.
     * @param user
     *            the user being used to execute the process flow.
     * @return the ProcessFlowBuilder instance.
     */
    private ProcessFlowBuilder createProcessFlowBuilder(String processId, ProcessFlowVersionDefinition definition,
                                                        String user) {
        // Each submission gets a fresh builder that shares the status manager and the factory, so
        // no builder state carries over between flows.
        ProcessFlowBuilder builder = new ProcessFlowBuilder(processFlowStatusRuntimeManager);
        builder.setProcessFlowFactory(pfFactory);
        builder.setProcessId(processId);
        builder.setDefinition(definition);
        builder.setUser(user);
        return builder;
    }

    /**
     * Get the current user.
     * 
     * @return username String current user.
     */
    private String getCurrentUser() {
        // The username comes from the calling thread's security context, so this must be called on
        // the thread that made the request.
        return SecurityHelper.getLoggedInUsername();
    }

    /**
     * Register an activity for later use.
     * 
     * @param activity
     *            ActivityRegistration.
     * @param isUpdate
     *            boolean an indication if the registration is for an update.
     * @throws ProcessFlowRuntimeException
     *             an exception while attempting to register the activity.
     */
    public synchronized void register(ActivityRegistration activity, boolean isUpdate) throws ProcessFlowRuntimeException {
        // Duplicate keys are rejected even when isUpdate is true, so an update requires the old
        // registration to be unregistered first.
        log.debug("Registering " + activity.getMetadata().getType());
        String key = getKey(activity.getMetadata().getName(), activity.getMetadata().getType());
        if (activities.containsKey(key)) {
            throw new ProcessFlowRuntimeException("Activity already exists type=" + activity.getMetadata().getType()
                + " name=" + activity.getMetadata().getName());
        } else {
            try {
                // The configuration provider is told before the map is changed. If it throws, the
                // activity is not added and the exception is rethrown as
                // ProcessFlowRuntimeException.
                processFlowConfigurationProvider.activityRegistered(activity.getMetadata(), isUpdate);
            } catch (ProcessFlowConfigurationException e) {
                throw new ProcessFlowRuntimeException(e);
            }
            activities.put(key, activity);
        }
    }

    /**
     * Unregister an Activity with the given name and type.
     * 
     * @param activityName
     *            the name of the activity being registered.
     * @param activityType
     *            the type that the activity being registered applies to.
     * @param deleted
     *            boolean an indication of whether or not the activity has been deleted.
     */
    public synchronized void unregister(String activityName, String activityType, boolean deleted) {
        log.debug("Unregistering " + activityName);
        String key = getKey(activityName, activityType);
        ActivityRegistration activity = activities.get(key);
        // The entry is removed before the provider is told. If the provider then throws, the
        // activity is still gone from this registry.
        activities.remove(key);
        try {
            // An unknown name and type pair removes nothing and does not notify the provider.
            if (activity != null) {
                processFlowConfigurationProvider.activityUnregistered(activity.getMetadata(), deleted);
            }
        } catch (ProcessFlowConfigurationException e) {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    private String getKey(String activityName, String activityType) {
        // Type "T" with name "N" gives "T.N", and a null name gives just "T". An empty name gives
        // "T.", which is a different key.
        return activityType + (activityName != null ? "." + activityName : "");
    }

    /**
     * Fetch an ActivityRegistration with the specified name and type.
     * 
     * @param name
     *            Name of ActivityRegistration.
     * @param type
     *            Type that the ActivityRegistration applies to.
     * @return ActivityMetadata.
     */
    public synchronized ActivityMetadata getActivity(String name, String type) {
        ActivityRegistration registration = activities.get(getKey(name, type));
        // Returns null when no activity is registered under this name and type.
        return (registration != null) ? registration.getMetadata() : null;
    }

    /**
     * Returns a new list with the metadata of the current activities.
     * @return Collection<ActivityMetadata>
     */
    public synchronized Collection<ActivityMetadata> listAllActivities() {
        // A new list is built on each call, so callers can change it without affecting the
        // registry.
        List<ActivityMetadata> metadatas = new ArrayList<ActivityMetadata>();
        for (ActivityRegistration registration : activities.values()) {
            metadatas.add(registration.getMetadata());
        }
        return metadatas;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager#cleanup()
     */
    public void cleanup() {
        try {
            // Cleanup covers only the transactions recorded under this agent's runtime id, the
            // same id written by executeProcessFlow.
            String agentRuntimeId = platformRuntimeManager.getAgentRuntimeIdentifier().toString();
            processFlowTransactionProvider.cleanupProcessFlows(agentRuntimeId);
        } catch (ProcessFlowTransactionException e) {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager#getRegistration(java.lang.String,
     *      java.lang.String)
     */
    public synchronized ActivityRegistration getRegistration(String name, String type) {
        // Unlike getActivity, this returns the whole registration, or null if there is none.
        return activities.get(getKey(name, type));
    }

    /**
     * This method evaluates each activity and its inputs and outputs and update the location type accordingly.
     * 
     * @param def
     *            ProcessFlowVersionDefinition.
     */
    private void updateActivityLocations(ProcessFlowVersionDefinition def) {

        // Store all the concrete locations first.
        Map<String, ActivityInterfaceLocation> activityInterfaceLocation = new HashMap<String, ActivityInterfaceLocation>();
        // The first pass collects every concrete location by id from the inputs and outputs of all
        // activities. This lets a reference point at a location declared on a later activity. A
        // later concrete location with the same id overwrites an earlier one.
        for (ProcessFlowActivityDefinition activityDefinition : def.getActivities()) {
            // input locations.
            for (ActivityInterfaceLocation activityLocation : activityDefinition.getInputs()) {
                if (activityLocation instanceof ConcreteActivityLocation) {
                    activityInterfaceLocation.put(activityLocation.getId(), activityLocation);
                }
            }
            // output locations.
            for (ActivityInterfaceLocation activityLocation : activityDefinition.getOutputs()) {
                if (activityLocation instanceof ConcreteActivityLocation) {
                    activityInterfaceLocation.put(activityLocation.getId(), activityLocation);
                }
            }
        }

        // Update the RefActivityLocation instances.
        for (ProcessFlowActivityDefinition activityDefinition : def.getActivities()) {
            // input locations.
            for (ActivityInterfaceLocation activityLocation : activityDefinition.getInputs()) {
                // Each reference's target is replaced with the concrete location whose id it
                // holds. An id with no concrete match sets the reference to null.
                if (activityLocation instanceof RefActivityLocation) {
                    ((RefActivityLocation) activityLocation).setRef(activityInterfaceLocation
                        .get(((RefActivityLocation) activityLocation).getRef().getId()));
                }
            }
            // output locations.
            for (ActivityInterfaceLocation activityLocation : activityDefinition.getOutputs()) {
                // Output references are resolved the same way as inputs, against the same id map.
                if (activityLocation instanceof RefActivityLocation) {
                    ((RefActivityLocation) activityLocation).setRef(activityInterfaceLocation
                        .get(((RefActivityLocation) activityLocation).getRef().getId()));
                }
            }
        }
    }
}
