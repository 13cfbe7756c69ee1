/*
 * Keeps external exposures of dataflows in step with publishing. start first registers every
 * dataflow the exposure configuration lists as exposed, then subscribes to publish and unpublish
 * events; stop unsubscribes. Each event's dataflow version is offered to every configured
 * registrar, and each registrar that accepts it is told to register or unregister it. The
 * dispatcher, configuration provider and registrar collection are injected through setters and
 * must all be set before start.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.exposure;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowPublishedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowUnpublishedEvent;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataflowExposureHandler implements EventListener {
    private static final Log log = LogFactory.getLog(DataflowExposureHandler.class);

    private ExposureConfigurationProvider exposureConfigurationProvider;
    private EventDispatcher eventDispatcher;
    /**
     * Every registrar is consulted for each dataflow; more than one may accept the same one.
     */
    private Collection<DataflowExposureRegistrar> exposureRegistrars;

    public void setExposureConfigurationProvider(ExposureConfigurationProvider exposureConfigurationProvider) {
        this.exposureConfigurationProvider = exposureConfigurationProvider;
    }

    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void setExposureRegistrars(Collection<DataflowExposureRegistrar> exposureRegistrars) {
        this.exposureRegistrars = exposureRegistrars;
    }

    @SystemMethod
    public void start() throws Exception {
        // Startup passes updated=false, and listed versions are cast to DataflowVersionDefinition,
        // so a different Version type fails that entry with a ClassCastException.
        Collection<Version> versions = exposureConfigurationProvider.listExposedEntities(EntityType.Dataflow);
        for (Version version : versions) {
            try {
                register((DataflowVersionDefinition)version,false);
            } catch (Exception e) {
                log.warn("Error registering dataflow", e);
            }
        }
        // Subscription comes after the initial pass, so publish events are not handled until
        // startup registration has finished.
        eventDispatcher.registerListener(this, DataflowPublishedEvent.class);
        eventDispatcher.registerListener(this, DataflowUnpublishedEvent.class);
        log.info("Started");
    }

    public void stop() throws Exception {
        eventDispatcher.unregisterListener(this, DataflowPublishedEvent.class);
        eventDispatcher.unregisterListener(this, DataflowUnpublishedEvent.class);
        log.info("Stopped");
    }

    /**
     * Other event types are ignored. Unlike start, exceptions thrown by a registrar are not caught
     * here and propagate to the dispatcher.
     */
    public void handleEvent(Event event) {
        if (event instanceof DataflowPublishedEvent) {
            DataflowPublishedEvent dfEvent = (DataflowPublishedEvent)event;
            DataflowVersionDefinition dataflowVersionDefinition = dfEvent.getDataflow();
            register(dataflowVersionDefinition,dfEvent.isUpdated());
        } else if (event instanceof DataflowUnpublishedEvent) {
            DataflowUnpublishedEvent due = (DataflowUnpublishedEvent)event;
            DataflowVersionDefinition dataflowVersionDefinition = due.getDataflow();
            unregister(dataflowVersionDefinition,due.isDeleted());
        }
    }

    /**
     * Stops at the first registrar that throws; later registrars are not called for this dataflow.
     */
    private void register(DataflowVersionDefinition dataflowVersionDefinition, boolean updated) {
        for (DataflowExposureRegistrar registrar : exposureRegistrars) {
            if (registrar.accepts(dataflowVersionDefinition)) {
                registrar.register(dataflowVersionDefinition,updated);
            }
        }
    }

    private void unregister(DataflowVersionDefinition dataflowVersionDefinition,boolean deleted) {
        for (DataflowExposureRegistrar registrar : exposureRegistrars) {
            if (registrar.accepts(dataflowVersionDefinition)) {
                registrar.unregister(dataflowVersionDefinition,deleted);
            }
        }
    }
}
