/*
 * Ties each remote-component bean to the product resource runtime. Before the base class attaches
 * a method invoker, it registers the bean as a resource, then loads the stored resource
 * configuration or creates it. That configuration's maxActive then replaces the one given to the
 * constructor. Configuration and runtime failures surface as bean initialization errors that name
 * the bean.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.RemoteComponent;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.resource.RemoteBeanResource;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import java.util.Collections;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.ApplicationContext;

public class DeployedRemoteComponentPostProcessor extends RemoteComponentPostProcessor {

	private ProductResourceRuntimeManager productResourceRuntimeManager;
	private ProductResourceConfigurationProvider productResourceConfigurationProvider;

	public DeployedRemoteComponentPostProcessor(String product,
			ApplicationContext ctx, ProductResourceRuntimeManager runtimeMgr,
			ProductResourceConfigurationProvider configProvider, int maxActive) {
		super(product, ctx, maxActive);

		this.productResourceRuntimeManager = runtimeMgr;
		this.productResourceConfigurationProvider = configProvider;
	}

	/**
	 * The base post-processor calls this with its own maxActive, and this version passes on the
	 * stored value instead. Example: built with maxActive 5, an existing configuration holding
	 * maxActive 10 gives the invoker 10, while a missing configuration is created holding 5 and
	 * the invoker gets 5.
	 */
	@Override
	protected Object initializeRemoteComponent(RemoteComponent rc,
			String instanceId, String beanName, Object bean,
			RemoteBeanMetadata metadata, int maxActive) throws BeansException {
		try {
			// One identifier, built from the product, the annotation's module and the instance id
			// the base class chose, keys both the runtime registration and the configuration
			// lookup below.
			ProductResourceIdentifier resourceId = new ProductResourceIdentifier(getProductName(), rc.module(), instanceId);

			// register the bean as a resource with the runtime manager
			RemoteBeanResource resource = new RemoteBeanResource(bean, metadata);
			productResourceRuntimeManager.register(resourceId, resource);

			// read the configuration for the resource, creating it if it does not exist yet
			ProductResourceConfiguration config = productResourceConfigurationProvider.get(resourceId);
			if (config == null) {
				config = new ProductResourceConfiguration(resourceId,Collections.<String,String>emptyMap());
				config.setMaxActive(maxActive);
				productResourceConfigurationProvider.create(config);
			}

			return super.initializeRemoteComponent(rc, instanceId, beanName, bean,
					metadata, config.getMaxActive());
		} catch (ProductResourceConfigurationException | ProductResourceRuntimeException e) {
			throw new BeanInitializationException("Error initializing deployed remote component " + beanName, e);
		}
	}

	/**
	 * Only delegates to the base class, which detaches and closes the bean's method invoker.
	 */
	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName)
			throws BeansException {
		super.postProcessBeforeDestruction(bean, beanName);
	}
}
