/*
 * Bridges product events between the runtime and a configuration provider in two directions.
 * Outbound, dispatch and dispatchSynch wrap a Serializable payload into a ProductEvent through the
 * shared ProductEventSupport and hand it to the ProductEventConfigurationProvider. Inbound,
 * handleEvent and handleSynchEvent pass a ProductEvent to the listeners registered on that same
 * ProductEventSupport. The provider must be set through its setter before either dispatch method
 * is called. Listener registration and inbound handling need only the support object created with
 * the instance.
 */
package com.pb.spectrum.platform.server.runtime.core.product.event.impl;

import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;
import com.pb.spectrum.platform.server.common.product.event.ProductEventSupport;
import com.pb.spectrum.platform.server.config.api.product.event.ProductEventConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.product.event.ProductEventRuntimeManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation that receives and passes ProductEvents to registered listeners on the runtime.
 */
public class ProductEventRuntimeManagerImpl implements ProductEventRuntimeManager {
    /**
     * The logger is named after the interface rather than this implementation, so its messages
     * appear under the interface's category.
     */
    private static final Log log = LogFactory.getLog(ProductEventRuntimeManager.class);

    private ProductEventConfigurationProvider eventConfigurationProvider;
    private ProductEventSupport productEventSupport = new ProductEventSupport();

    public ProductEventRuntimeManagerImpl(){
    }

    public void setProductEventConfigurationProvider(
            ProductEventConfigurationProvider eventConfigurationProvider) {
        this.eventConfigurationProvider = eventConfigurationProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(ProductEvent productEvent) {
        // Asynchronous variant: any failure while dispatching is logged and dropped, so the caller
        // never sees it; use handleSynchEvent when the caller must react to errors.
        try {
            this.productEventSupport.dispatch(productEvent);
        } catch (Exception e) {
            log.error("Unable to dispatch event: " + productEvent, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleSynchEvent(ProductEvent productEvent) throws Exception {
        this.productEventSupport.dispatch(productEvent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerListener(Class<? extends Serializable> eventClass, ProductEventListener listener) {
        this.productEventSupport.registerListener(eventClass, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterListener(Class<? extends Serializable> eventClass, ProductEventListener listener) {
        this.productEventSupport.unregisterListener(eventClass, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatch(Serializable event) throws IOException {
        ProductEvent productEvent = this.productEventSupport.newProductEvent(event);
        this.eventConfigurationProvider.handleEvent(productEvent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatchSynch(Serializable event) throws ProductEventException {
        // A ProductEventException is rethrown as is, so it is not wrapped twice. Any other
        // exception, including one from building the event, becomes a ProductEventException
        // holding a one-element list with that exception.
        try {
            ProductEvent productEvent = this.productEventSupport.newProductEvent(event);
            this.eventConfigurationProvider.handleSynchEvent(productEvent);
        }
        catch(ProductEventException ex) {
            throw ex;
        }
        catch(Exception ex) {
            throw new ProductEventException(Arrays.<Exception>asList(ex));
        }
    }
}
