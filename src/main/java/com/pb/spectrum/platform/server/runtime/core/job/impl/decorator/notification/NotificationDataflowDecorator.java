/*
 * Attaches notification listeners to a dataflow process, one per notification definition. For each
 * definition, its event types become EventTypeEventFilter instances collected into one composite
 * filter. A single NotificationEventListener is built from the job id, the providers, the
 * definition, the extra destinations and the process. That listener is wrapped twice in a
 * FilteredEventListener so it receives both started and completed events that pass the filter. The
 * constructor only stores its arguments, and all work happens in decorate.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification;

import com.pb.spectrum.platform.server.common.eventing.CompositeEventFilter;
import com.pb.spectrum.platform.server.common.eventing.EventFilter;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.FilteredEventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.EventType;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.job.notification.NotificationEventListener;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.List;

public class NotificationDataflowDecorator implements DataflowDecorator
{
    private String jobId;
    private JobTransactionProvider jobTransactionProvider;
    private NotificationConfigurationProvider notificationConfigurationProvider;
    private List<NotificationDefinition> notificationDefinitions;
    /**
     * Passed unchanged to every NotificationEventListener created in decorate.
     */
    private List<String> additionalDestinations;

    public NotificationDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider,
            List<NotificationDefinition> notificationDefinitions,
            NotificationConfigurationProvider notificationConfigurationProvider,
            List<String> additionalDestinations)
    {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
        this.notificationDefinitions = notificationDefinitions;
        this.notificationConfigurationProvider = notificationConfigurationProvider;
        this.additionalDestinations = additionalDestinations;
    }

    @Override
    public void decorate(DataflowProcess dataflowProcess)
    {
        try
        {
            // Each definition is handled on its own; a definition with an empty event type list
            // still gets a listener, guarded by a composite that holds no filters.
            for (NotificationDefinition notificationDefinition : notificationDefinitions)
            {
                // A composite filter. If this returns true, then a notification is created.
                // Filters can also be applied. If they fail, the notification is not created.
                List<EventType> eventTypes = notificationDefinition.getEventTypes();
                CompositeEventFilter compositeEventFilter = new CompositeEventFilter();
                for (EventType eventType : eventTypes)
                {
                    // Each event type gets its own filter so that its own name and its own filter
                    // expressions are checked.
                    EventFilter eventFilter = new EventTypeEventFilter(eventType);
                    compositeEventFilter.addEventFilter(eventFilter);
                }
                // A listener which will only be triggered if the filter evaluates to "true"
                EventListener eventListener = new NotificationEventListener(this.jobId, this.jobTransactionProvider,
                        this.notificationConfigurationProvider, notificationDefinition, additionalDestinations, dataflowProcess);
                // register for both started and completed events
                dataflowProcess.registerListener(new FilteredEventListener(compositeEventFilter, eventListener),
                        DataflowStartedEvent.class);
                // Both registrations share one filter and one listener instance; the event class
                // passed to registerListener selects which events reach each wrapper.
                dataflowProcess.registerListener(new FilteredEventListener(compositeEventFilter, eventListener), 
                        DataflowCompletedEvent.class);
            }
        }
        catch (NotificationConfigurationException e)
        {
            // The checked configuration exception is rethrown unchecked because decorate declares
            // no exceptions; definitions after the failing one are not registered, while those
            // already registered stay on the process.
            throw new RuntimeException(e);
        }
    }
}
