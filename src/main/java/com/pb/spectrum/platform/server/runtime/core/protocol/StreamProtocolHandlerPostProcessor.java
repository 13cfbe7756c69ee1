/*
 * A Spring bean post-processor that links protocol handler beans annotated with
 * StreamProtocolHandler to a ProtocolHandlerFactory for the lifetime of each bean. After a bean is
 * initialized, its class is checked for the annotation. If the annotation is present, the bean is
 * added as the handler for the annotation's protocol. Before the bean is destroyed, the handler
 * for that protocol is removed again. The factory must be set before any beans are processed.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol;

import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;

import java.net.URLStreamHandler;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * A processor that scans for beans annotated with @StreamProtocolHandler and registers them with a
 * ProtocolHandlerFactory.
 */
public class StreamProtocolHandlerPostProcessor implements DestructionAwareBeanPostProcessor {

    private ProtocolHandlerFactory protocolHandlerFactory;

    /**
     * Configuration method for Spring to set the ProtocolHandlerFactory property.
     * @param protocolHandlerFactory the protocolHandlerFactory to set
     */
    public void setProtocolHandlerFactory(ProtocolHandlerFactory protocolHandlerFactory) {
        this.protocolHandlerFactory = protocolHandlerFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                   throws BeansException {
        // Nothing is done before initialization; the bean is returned unchanged.
        return bean;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                   throws BeansException {
        StreamProtocolHandler protocolHandler = bean.getClass()
                                               .getAnnotation(StreamProtocolHandler.class);
        // Beans whose class lacks the annotation are returned unchanged without touching the
        // factory.
        if (protocolHandler != null) {
            // An annotated bean of any other type fails initialization instead of being
            // registered.
            if (!(bean instanceof URLStreamHandler)) {
                throw new IllegalArgumentException("Only beans of type java.net.URLStreamHandler "
                                                           + "can be annotated with @StreamProtocolHandler");
            }

            String protocol = protocolHandler.protocol();
            URLStreamHandler handler = (URLStreamHandler) bean;

            this.protocolHandlerFactory.addHandler(protocol, handler);
        }

        return bean;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName)
                                   throws BeansException {
        StreamProtocolHandler protocolHandler = bean.getClass()
                                               .getAnnotation(StreamProtocolHandler.class);
        if (protocolHandler != null) {
            // Removal goes by protocol alone, with no type check, and drops whatever handler the
            // factory holds for that protocol.
            this.protocolHandlerFactory.removeHandler(protocolHandler.protocol());
        }
    }

}
