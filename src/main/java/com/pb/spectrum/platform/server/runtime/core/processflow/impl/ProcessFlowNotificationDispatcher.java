/*
 * Sends templated notifications when a registered process flow starts or completes. Callers
 * register a copied list of notification definitions under a process id. As a ProcessFlowListener,
 * each process-flow event looks up that list, matches the event's name against each definition's
 * event types, and checks the type's filters against the event state. For each match it fills the
 * subject and body templates with the flow's transaction status and passes the result to the
 * notification configuration provider. Both provider setters must have been called before events
 * arrive. A failed send is written to the audit log and added as a comment on the flow's
 * transaction, not thrown to the event source.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.g1.cdq.util.velocity.TemplateEngine;
import com.g1.cdq.util.velocity.TemplateException;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.EventType;
import com.pb.spectrum.platform.server.config.api.dataflow.Filter;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.evaluator.Evaluator;
import com.pb.spectrum.platform.server.runtime.core.evaluator.EvaluatorFactory;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * ProcessFlowNotificationDispatcher. This classes implements ProcessFlowListener In order to dispatch notifications at
 * the appropriate time in the lifecycle of process flow execution.
 * 
 */
public class ProcessFlowNotificationDispatcher implements ProcessFlowListener {

    /**
     * Log.
     */
    private static final Log log = LogFactory.getLog(ProcessFlowNotificationDispatcher.class);

    /**
     * Audit log.
     */
    private static final Log auditLog = LogFactory.getLog("audit.notification");

    /**
     * Status param.
     */
    public static final String STATUS_PARAM = "status";

    /**
     * Store the notifications indexed by ProcessId.
     */
    private Map<Object, Collection<NotificationDefinition>> registeredNotifications =
        Collections.synchronizedMap(new HashMap<Object, Collection<NotificationDefinition>>());

    /**
     * Notification configuration provider.
     */
    private NotificationConfigurationProvider notificationConfigurationProvider;

    /**
     * Process flow transaction provider.
     */
    private ProcessFlowTransactionProvider processFlowTransactionProvider;

    /**
     * Template engine.
     */
    private TemplateEngine engine;

    /**
     * Constructor.
     * 
     * @throws TemplateException
     *             Template Exception
     */
    public ProcessFlowNotificationDispatcher() throws TemplateException {
        // One engine is created per dispatcher and reused for every subject and body merge; a
        // TemplateException here makes construction itself fail.
        engine = new TemplateEngine();
    }

    /**
     * Set the notification configuration provider.
     * 
     * @param configProvider
     *            NotificationConfigurationProvider reference.
     */
    public void setNotificationConfigurationProvider(NotificationConfigurationProvider configProvider) {
        this.notificationConfigurationProvider = configProvider;
    }

    /**
     * Set the process flow transaction provider.
     * 
     * @param provider
     *            ProcessFlowTransactionProvider reference.
     */
    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider provider) {
        this.processFlowTransactionProvider = provider;
    }

    /**
     * Register notifications for the specified process.
     * 
     * @param processId
     *            a unique id for the process about to execute.
     * @param definitions
     *            NotificationDefinition.
     */
    public void register(Object processId, List<NotificationDefinition> definitions) {
        // The list is copied, so later changes to the caller's list do not alter what gets sent.
        // Registering the same id again replaces the earlier definitions rather than adding to
        // them.
        registeredNotifications.put(processId, new ArrayList<NotificationDefinition>(definitions));
    }

    /**
     * Unregister notifications for the specified process id on process execution completion.
     * 
     * @param processId
     *            a unique id for the process about to execute.
     */
    public void unregister(Object processId) {
        // Removing an id that was never registered does nothing. After removal,
        // processFlowStateChanged ignores every further event for that id.
        registeredNotifications.remove(processId);
    }

    /**
     * @param evt
     *            A ProcessFlowEvent.
     * {@inheritDoc}
     * @see com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener#processFlowStateChanged(com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent)
     */
    public void processFlowStateChanged(ProcessFlowEvent evt) {
        // Events for ids that were never registered, or were already unregistered, return null
        // here and produce no notifications.
        Collection<NotificationDefinition> notifications = registeredNotifications.get(evt.getProcessId());
        if (notifications != null) {
            evaluate(evt, notifications);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener#activityStateChanged(com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent)
     */
    public void activityStateChanged(ActivityEvent evt) {
        // no-op
    }

    /**
     * This method evaluates the collection of notifications with respect to an incoming ProcessFlowEvent and if the
     * notification meets the filter criteria the notification is sent.
     * 
     * @param event
     *            ProcessFlowEvent.
     * @param notifications
     *            Collection of NotificationDefinition.
     */
    private void evaluate(ProcessFlowEvent event, Collection<NotificationDefinition> notifications) {
        if (event != null) {
            // Only started and completed events get a name; any other event yields null, so no
            // event type can match and nothing is sent.
            String eventName = eventToName(event);
            Object processId = event.getProcessId();
            // The event's own state is used only as the filter input; the template parameters come
            // separately from the transaction provider's status.
            String status = event.getState().toString();
            for (NotificationDefinition notificationDefinition : notifications) {
                List<EventType> eventTypes = notificationDefinition.getEventTypes();
                // The loop does not stop after a send, so a definition that lists the same event
                // name twice sends twice for one event.
                for (EventType eventType : eventTypes) {
                    if ((eventName != null) && eventName.equals(eventType.getName())) {
                        if (evaluateFilters(eventType.getFilters(), status)) {
                            sendNotification(processId, notificationDefinition);
                        }
                    }
                }
            }
        }
    }

    /**
     * Simple method to get the name of the event.
     * 
     * @param event
     *            ProcessFlowEvent.
     * @return event Name String.
     */
    private String eventToName(ProcessFlowEvent event) {
        // These strings must equal the names held in the definitions' EventType entries, or the
        // notification never matches.
        if (event instanceof ProcessFlowStartedEvent) {
            return "ProcessFlowStarted";
        } else if (event instanceof ProcessFlowCompletedEvent) {
            return "ProcessFlowCompleted";
        }
        if (log.isTraceEnabled()) {
            log.trace("Unrecognized event: " + event);
        }
        return null;
    }

    /**
     * Evaluate the list of filters with respect to the given status.
     * 
     * @param filters
     *            List of Filter.
     * @param status
     *            the state of the current process flow.
     * @return a boolean.
     */
    private boolean evaluateFilters(List<Filter> filters, String status) {
        // If we don't have any Filters default to true.
        if (filters.size() == 0) {
            // An empty filter list matches every state, so the notification is sent for every
            // occurrence of the event.
            return true;
        }
        // Filters are OR'd and checking stops at the first true result. For example, if the first
        // filter is false and the second is true, the method returns true without evaluating any
        // later filters.
        for (Filter filter : filters) {
            if (evaluateFilter(filter, status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluate a particular Filter against the current process flow state.
     * 
     * @param filter
     *            Filter.
     * @param status
     *            the state of the process flow.
     * @return a boolean.
     */
    private boolean evaluateFilter(Filter filter, String status) {
        try {
            // The expression sees only one variable, "status", holding the event state's string
            // form.
            Map<String, String> context = new HashMap<String, String>();
            context.put(STATUS_PARAM, status);
            Evaluator evaluator = EvaluatorFactory.getEvaluator(filter.getFilterExpression());
            // A non-Boolean result throws ClassCastException, and a null result throws on unboxing
            // at the return. Both are caught below and count as false.
            try {
                Boolean result = (Boolean) evaluator.evaluate(context);
                return result;
            } finally {
                evaluator.close();
            }
        } catch (Exception e) {
            // Errors are logged only at trace level, so a bad expression quietly never matches
            // unless trace logging is on.
            if (log.isTraceEnabled()) {
                log.trace("Error evaluating filter expression: " + e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Build the notification payload and actually send the notification.
     * 
     * @param processId
     *            the id of the process meant to generate the notification.
     * @param notificationDefinition
     *            the notification definition.
     */
    private void sendNotification(Object processId, NotificationDefinition notificationDefinition) {
        try {
            // With no definition or no destinations, the method returns without building a payload
            // and without logging anything.
            if ((notificationDefinition == null) || (notificationDefinition.getDestinations() == null)
                || notificationDefinition.getDestinations().isEmpty()) {
                return;
            }
            // Build template parameters.
            ProcessFlowStatus processFlowStatus = processFlowTransactionProvider.getProcessFlowStatus((String) processId);
            Map parameters = buildParameters(processFlowStatus);

            // Create the notification instance.
            Notification notification = new Notification();

            // Get the Subject if available.
            String subjectTemplate = notificationDefinition.getSubjectTemplate();
            // A missing template is merged as empty text, so the notification still gets a subject
            // value.
            if (subjectTemplate == null) {
                subjectTemplate = "";
            }
            String subject = engine.mergeTemplate(subjectTemplate, parameters);
            notification.setSubject(subject);

            // Get the Body if available.
            String messageTemplate = notificationDefinition.getMessageTemplate();
            // A missing body template is likewise merged as empty text, so the message is never
            // left unset.
            if (messageTemplate == null) {
                messageTemplate = "";
            }
            String message = engine.mergeTemplate(messageTemplate, parameters);
            notification.setMessage(message);

            // Destinations.
            notification.setDestinations(notificationDefinition.getDestinations());

            // Any exception from the status lookup, either merge or the send itself ends up in the
            // catch below.
            notificationConfigurationProvider.send(notification);
        } catch (Exception e) {
            // The innermost cause's message is used, so the audit line and the transaction comment
            // show the underlying failure rather than a wrapper.
            Throwable t = ThrowableUtil.getRootCause(e);
            String errorComment =
                "Exception occurred while attempting to send process flow notification: " + t.getMessage();
            auditLog.error(errorComment);

            // Add a comment to the ProcessFlowTransaction
            try {
                // The failure is recorded on the flow's transaction so it appears among the flow's
                // comments. Only a failure to add that comment escapes, wrapped in
                // SpectrumRuntimeException.
                processFlowTransactionProvider.addComment((String) processId, errorComment);
            } catch (ProcessFlowTransactionException e1) {
                throw new SpectrumRuntimeException(e1);
            }
        }
    }

    /**
     * Build the paramter Map for use when merging the notification template.
     * 
     * @param processFlowStatus
     *            the state of the current process flow.
     * @return a Map of Strings.
     */
    private Map buildParameters(ProcessFlowStatus processFlowStatus) {
        // These keys are the names templates can reference. Note that "processFlowId" holds
        // getProcessNum() while "processFlowName" holds getProcessFlowId().
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("processFlowId", processFlowStatus.getProcessNum());
        parameters.put("processFlowName", processFlowStatus.getProcessFlowId());
        parameters.put("username", processFlowStatus.getStartedBy());
        parameters.put("status", processFlowStatus.getState());
        parameters.put("startTime", processFlowStatus.getStarted());
        parameters.put("endTime", processFlowStatus.getFinished());
        // Arrays are flattened with ArrayUtils.toString, which writes them in brace form and turns
        // a null array into "{}", so templates always receive a string.
        parameters.put("comments", ArrayUtils.toString(processFlowStatus.getComments()));
        parameters.put("activities", ArrayUtils.toString(processFlowStatus.getActivitiesStatus()));
        return parameters;
    }
}
