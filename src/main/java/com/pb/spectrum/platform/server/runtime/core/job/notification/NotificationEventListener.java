/*
 * Sends a notification when a top-level dataflow starts or completes, using the subject and
 * message templates of a NotificationDefinition. On each event it reads the job's current status
 * from the job transaction provider and turns it into a parameter map. It merges both templates
 * against that map with a TemplateEngine, appends any extra destinations and hands the result to
 * the notification configuration provider. Any exception on this path is caught rather than
 * rethrown: the root cause's message is added as a comment on the dataflow process and written to
 * the audit.notification log.
 */
package com.pb.spectrum.platform.server.runtime.core.job.notification;

import com.g1.cdq.util.velocity.TemplateEngine;
import com.g1.cdq.util.velocity.TemplateException;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowLifecycleEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStartedEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationEventListener implements EventListener {
    private static final Log log = LogFactory.getLog("audit.notification");

    private String jobId;
    private JobTransactionProvider jobTransactionProvider;
    private NotificationConfigurationProvider notificationConfigurationProvider;
    private NotificationDefinition notificationDefinition;
    private DataflowProcess dataflowProcess;
    private TemplateEngine engine;
    private List<String> additionalDestinations;

    public NotificationEventListener(String jobId, JobTransactionProvider jobTransactionProvider,
            NotificationConfigurationProvider notificationConfigurationProvider,
            NotificationDefinition notificationDefinition, List<String> additionalDestinations,
            DataflowProcess dataflowProcess) throws NotificationConfigurationException {
        // This check runs only when assertions are enabled. Otherwise a null definition fails
        // later in handleEvent with a NullPointerException, which the catch block there reports as
        // a comment.
        assert notificationDefinition != null;
        try {
            this.jobId = jobId;
            this.jobTransactionProvider = jobTransactionProvider;
            this.notificationConfigurationProvider = notificationConfigurationProvider;
            this.notificationDefinition = notificationDefinition;
            this.additionalDestinations = additionalDestinations;
            this.dataflowProcess = dataflowProcess;
            // Only the TemplateEngine construction can throw TemplateException. It is rethrown as
            // NotificationConfigurationException, so callers see a single configuration error
            // type.
            engine = new TemplateEngine();
        } catch (TemplateException e) {
            throw new NotificationConfigurationException(e);
        }
    }

    /**
     * Will send a notification for the specified event
     *
     */
    @Override
    public void handleEvent(Event event) {
        // Like the constructor check, this is enforced only when assertions are on. Any other
        // event type fails the DataflowLifecycleEvent cast below, and the catch block turns that
        // failure into a comment.
        assert event instanceof DataflowStartedEvent || event instanceof DataflowCompletedEvent : "Invalid event type: "
                + event.getClass();

        try {
            DataflowLifecycleEvent lifecycleEvent = (DataflowLifecycleEvent) event;
            // Some components may have their own nested dataflow processes.
            // Check that the current dataflow is top-level before sending notifications.
            if (!lifecycleEvent.getDataflowProcess().isTopLevelProcess())
                return;

            Notification notification = new Notification();
            Map parameters = buildParameters(event);

            // Generate the subject by merging the subject template with the job parameters
            String subject = engine.mergeTemplate(notificationDefinition.getSubjectTemplate(), parameters);
            notification.setSubject(subject);

            // Generate the message by merging the message template with the job parameters
            String message = engine.mergeTemplate(notificationDefinition.getMessageTemplate(), parameters);
            notification.setMessage(message);

            List<String> destinations = notificationDefinition.getDestinations();
            // A null or empty additional list leaves the definition's destinations as they are.
            if (additionalDestinations != null && additionalDestinations.size() > 0) {
                destinations = new ArrayList<String>(destinations);
                destinations.addAll(additionalDestinations);
            }
            notification.setDestinations(destinations);

            notificationConfigurationProvider.send(notification);

        } catch (Exception e) {
            // Send a warning as a comment, and log also logged in case comment DAO fails
            Throwable t = ThrowableUtil.getRootCause(e);
            // The root cause's message is used so that layers of wrapping exceptions do not hide
            // the underlying reason in the comment.
            String errorComment = "Exception occurred while attempting to send dataflow notification: "
                    + t.getMessage();
            // Adding the comment can itself fail, so it has its own catch. The error comment is
            // still logged afterwards either way.
            try {
                dataflowProcess.addComment(errorComment);
            } catch (Exception e1) {
                log.error(e1);
            }

            log.error(errorComment);
        }
    }

    /**
     * Fetches the job afresh on every event. The started event therefore sees the status and start
     * time at that moment, while the completed event also gets the end time, comments and record
     * counts.
     */
    private Map buildParameters(Event event) throws JobTransactionException {
        JobStatus job = jobTransactionProvider.getJob(jobId);
        Map<String, Object> parameters = new HashMap<String, Object>();
        // The template key jobId holds the job number from getNum, not the jobId string stored in
        // this listener.
        parameters.put("jobId", job.getNum());
        parameters.put("jobName", job.getName());
        parameters.put("username", job.getUser());
        parameters.put("status", job.getStatus());

        if (event instanceof DataflowStartedEvent) {
            parameters.put("startTime", job.getStarted());
        } else if (event instanceof DataflowCompletedEvent) {
            parameters.put("startTime", job.getStarted());
            parameters.put("endTime", job.getFinished());
            parameters.put("comment", job.getComments());

            long recordsSucceeded = job.getRecordsSucceeded();
            long recordsFailed = job.getRecordsFailed();
            long recordsMalformed = job.getRecordsMalformed();

            // recordsProcessed is the sum of the three counts: for example, 90 succeeded, 7 failed
            // and 3 malformed give 100.
            parameters.put("recordsProcessed", recordsSucceeded + recordsFailed + recordsMalformed);
            parameters.put("recordsSucceeded", recordsSucceeded);
            parameters.put("recordsFailed", recordsFailed);
            parameters.put("recordsMalformed", recordsMalformed);
        }

        return parameters;
    }
}
