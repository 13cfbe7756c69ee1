/*
 * A Spring bean post-processor that registers beans carrying the web-service input or output
 * adapter factory annotations with a RESTAdapterRuntimeManager once they are initialized. It
 * unregisters them again before they are destroyed. A bean with both annotations is handled in
 * both roles. Any failure is wrapped in StageRegistrationException with the bean name.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platformsdk.webservice.InputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceInputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceOutputAdapterFactory;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class WebServiceAdaptersAnnotationPostProcessor implements
		DestructionAwareBeanPostProcessor {
	
    /**
     * Must be injected through the setter before any annotated bean is processed.
     */
    private RESTAdapterRuntimeManager adapterRuntimeManager;

    public void setAdapterRuntimeManager(
            RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		// No work is needed before initialization; the same instance is returned.
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		try {
			WebServiceInputAdapterFactory inputAdapterFactory = bean.getClass()
					.getAnnotation(WebServiceInputAdapterFactory.class);
			if (inputAdapterFactory != null) {
				// The cast assumes an annotated bean implements the matching factory interface; a
				// ClassCastException is caught below and wrapped.
				this.adapterRuntimeManager.register((InputAdapterFactory) bean);
			}
			WebServiceOutputAdapterFactory outputAdapterFactory = bean
					.getClass().getAnnotation(WebServiceOutputAdapterFactory.class);
			if (outputAdapterFactory != null) {
				this.adapterRuntimeManager
						.register((OutputAdapterFactory) bean);
			}
			// The bean is returned unchanged, so Spring keeps the original instance.
			return bean;
		} catch (Exception e) {
			throw new StageRegistrationException(
					"Error while registering web service input/output adapters: "
							+ beanName, e);
		}
	}

	/**
	 * Mirrors registration and uses the same annotation checks on the bean's runtime class, so
	 * each factory registered earlier is removed in the same role.
	 */
	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName)
			throws BeansException {

		try {
			WebServiceInputAdapterFactory inputAdapterFactory = bean.getClass()
					.getAnnotation(WebServiceInputAdapterFactory.class);
			if (inputAdapterFactory != null) {
				this.adapterRuntimeManager
						.unregister((InputAdapterFactory) bean);
			}
			WebServiceOutputAdapterFactory outputAdapterFactory = bean
					.getClass().getAnnotation(
							WebServiceOutputAdapterFactory.class);
			if (outputAdapterFactory != null) {
				this.adapterRuntimeManager
						.unregister((OutputAdapterFactory) bean);
			}
		} catch (Exception e) {
			throw new StageRegistrationException(
					"Error while unregistering web service input/output adapters: "
							+ beanName, e);
		}
	}
}
