/*
 * Turns a stored process flow version definition into a runnable ProcessFlow. createProcessFlow
 * first builds every activity: it looks up each one's registration in the runtime manager and lets
 * that registration's factory create the template. It then wires transitions between activity ids,
 * using the condition factory for conditional ones. Errors from both stages are gathered into one
 * ValidationResults and raised together as a single ValidationException. All collaborators arrive
 * through setters and must be set before the first call; the instance keeps no per-flow state, so
 * one factory can build many flows.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.g1.dcg.activity.ActivityLocationStrategyFactory;
import com.g1.dcg.activity.ActivityTemplate;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.ActivityContextImpl;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.ProcessFlowExecutionQueue;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategyFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ProcessFlowFactory {

    private ProcessFlowRuntimeManager pfMgr;

    private ConditionFactory conditionFactory;
    
    private ExecutorService executor;
    private LocalServerDirectoryStrategyFactory localServerDirectoryStrategyFactory;
    
    private ProcessFlowStatusRuntimeManager processFlowStatusManager;

    public void setProcessFlowRuntimeManager(ProcessFlowRuntimeManager pfMgr) {
        this.pfMgr = pfMgr;
    }

    public void setConditionFactory(ConditionFactory factory) {
        this.conditionFactory = factory;
    }
    
    public void setExecutor(ExecutorService executor) {
        this.executor = executor; 
    }
    
    public void setProcessFlowStatusRuntimeManager(ProcessFlowStatusRuntimeManager statusManager) {
    	this.processFlowStatusManager = statusManager;
    }
    
    public void setLocalServerDirectoryStrategyFactory(LocalServerDirectoryStrategyFactory factory) {
    	this.localServerDirectoryStrategyFactory = factory;
    }

    /**
     * Each flow built this way gets its own new execution queue, and all of these queues are
     * backed by the shared injected executor.
     */
    public ProcessFlow createProcessFlow(ProcessFlowVersionDefinition definition) throws ValidationException {
    	return createProcessFlow(definition, new ProcessFlowExecutionQueue(executor));
    }
    
    public ProcessFlow createProcessFlow(ProcessFlowVersionDefinition definition, ExecutionQueue queue) 
    		throws ValidationException {
        ValidationResults results = new ValidationResults();
        
        ProcessFlow pf = new ProcessFlow(definition.getName(), queue,processFlowStatusManager);
        
        results.mergeResults(configureActivities(pf, definition.getActivities())); 
        
        // Transitions are attempted only when every activity was built, since on failure the flow
        // holds no activities for them to join.
        if (results.isSuccess())
            results.mergeResults(configureTransitions(pf, definition.getTransitions()));
        
        if (!results.isSuccess())
            throw new ValidationException(results);
        
        return pf;        
    }

    /**
     * Keeps going after a failed activity, so one call reports the errors of every activity and
     * not just the first. A missing registration, a ValidationException from template creation
     * (whose results are merged as they are) and any other exception each become errors.
     */
    private ValidationResults configureActivities(ProcessFlow pflow, List<ProcessFlowActivityDefinition> definitions) {
        ValidationResults results = new ValidationResults();
        List<Activity> activities = new ArrayList<Activity>();
        
        for (ProcessFlowActivityDefinition definition : definitions) {
            try {
                ActivityRegistration registration = pfMgr.getRegistration(definition.getActivityName(), definition.getType());
                if (registration == null)
                    results.addError("Activity "+ definition.getActivityName() +" is not available.  Cannot create process flow.");
                else
                    activities.add(createActivity(pflow, registration, definition));
            }
            catch (ValidationException e) {
                results.mergeResults(e.getResults());
            }
            catch (Exception e) {
                results.addError("Configuring activity " + definition.getLabel() + ": " + e.toString());
            }
        }
        // All or nothing: with even one error the flow gets an empty list rather than the
        // activities that did succeed.
        pflow.setActivities(results.isSuccess() ? activities : Collections.<Activity>emptyList());
        
        return results;
    }

    /**
     * The registration's factory builds the template from the definition's template config, and
     * the activity then copies id, label, inputs and outputs from the definition. Any exception
     * thrown here is caught for this activity alone by configureActivities.
     */
    private Activity createActivity(ProcessFlow pflow, ActivityRegistration registration, ProcessFlowActivityDefinition definition) throws Exception {
        
        ActivityTemplate template = registration.getFactory().createTemplate(definition.templateConfig());
        
        Activity activity = new Activity(template, createActivityContext(pflow));
        activity.setId(definition.getActivityId());
        activity.setLabel(definition.getLabel());
        activity.setInputs(definition.getInputs());
        activity.setOutputs(definition.getOutputs());
        
        // Join and split types are set only when the definition gives one; any value other than
        // exactly "AND" (case-sensitive), for example "and" or "XOR", maps to XOR.
        if(definition.getJoin() != null && definition.getJoin().getJoinType() != null) {
        	JoinType joinType = "AND".equals(definition.getJoin().getJoinType()) ? JoinType.AND : JoinType.XOR;
        	activity.setJoinType(joinType);
        }
        
        if(definition.getSplit() != null && definition.getSplit().getSplitType() != null) {
        	SplitType splitType = "AND".equals(definition.getSplit().getSplitType()) ? SplitType.AND : SplitType.XOR;
        	activity.setSplitType(splitType);
        }

        return activity;
    }

    /**
     * Creates the activity context with the location strategy factory registered on it.
     */
    private ServerActivityContext createActivityContext(ProcessFlow pflow) {
        // Each activity gets its own context, tied to the owning flow.
        ServerActivityContext serverActivityContext = new ActivityContextImpl(pflow);
        serverActivityContext.registerInterface(ActivityLocationStrategyFactory.class, localServerDirectoryStrategyFactory);
        return serverActivityContext;
    }


    /**
     * Type matching is case-insensitive: "condition" gets a condition built by the condition
     * factory, "otherwise" marks the transition as the fallback, and any other type leaves it with
     * neither setting. Every transition is then joined from its from-activity id to its
     * to-activity id, in definition order.
     */
    private ValidationResults configureTransitions(ProcessFlow pf, List<ProcessFlowTransitionDefinition> transitions) {
        ValidationResults results = new ValidationResults();
        
        for (ProcessFlowTransitionDefinition processFlowTransitionDefinition : transitions) {
        	
            Transition transition = new Transition(processFlowTransitionDefinition.getId());
            
            if ("CONDITION".equalsIgnoreCase(processFlowTransitionDefinition.getTransitionType())) 
                transition.setCondition(conditionFactory.create(processFlowTransitionDefinition.getCondition()));
            else if ("OTHERWISE".equalsIgnoreCase(processFlowTransitionDefinition.getTransitionType())) 
                transition.setOtherwise();
            
            pf.joinActivities(transition, processFlowTransitionDefinition.getFromActivity().getActivityId(), processFlowTransitionDefinition.getToActivity().getActivityId());
        }
        
        return results;
    }

}
