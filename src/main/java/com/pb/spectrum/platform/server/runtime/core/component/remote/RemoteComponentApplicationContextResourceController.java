/*
 * Builds one Spring child context per resource instance around the remote component's bean class
 * and wraps it as an ApplicationContextResource. The context receives the resource name,
 * properties and metadata as singletons, which RemoteComponentPostProcessor reads while it
 * initializes the bean registered as "default". The setters must therefore be called before
 * create. Removing or closing a resource closes the context it holds.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ApplicationContextResource;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceCachePostProcessor;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceLifecycleController;

import java.rmi.MarshalledObject;
import java.rmi.activation.ActivationID;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class RemoteComponentApplicationContextResourceController implements ResourceLifecycleController {
	/**
	 * Property key under which create stores the resource name, which makes the name available to
	 * placeholders.
	 */
	private static final String RESOURCE_NAME = "resource.name";
	private static final Log log = LogFactory.getLog(RemoteComponentApplicationContextResourceController.class);

	private ClassLoader classLoader;
	private ConfigurableApplicationContext parentApplicationContext;
	private RemoteBeanMetadata remoteBeanMetadata;
	private String product;

	public void setParentApplicationContext(ConfigurableApplicationContext parentApplicationContext) {
		this.parentApplicationContext = parentApplicationContext;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setRemoteBeanMetadata(RemoteBeanMetadata remoteBeanMetadata) {
		this.remoteBeanMetadata = remoteBeanMetadata;
	}
	public void setProductName(String product) {
		this.product = product;
	}

	/**
	 * Any failure, including a missing usable constructor or a refresh error, is rethrown as
	 * ResourceException. The Properties object passed in is modified in place and gains the
	 * resource name entry.
	 */
	public Resource create(String name, Properties properties, int maxActive) throws ResourceException {
		if (log.isDebugEnabled()) {
			log.debug("Creating ApplicationContextResource: " + name + ", " + properties);
		}

		try {
			// Child of the parent context, so beans not defined here, such as the aspect and the
			// CAR.* beans the post-processor needs, are looked up in the parent.
			GenericApplicationContext applicationContext = new GenericApplicationContext(parentApplicationContext);
			applicationContext.setClassLoader(classLoader);
			applicationContext.setDisplayName(name);
			applicationContext.getBeanFactory().registerSingleton("Resource.ID", name);
            applicationContext.getBeanFactory().registerSingleton("Resource.Properties", properties);
			BeanDefinition beanDefinition = createBeanDefinition(remoteBeanMetadata.getBeanClass());
			
			applicationContext.registerBeanDefinition("default", beanDefinition);

			applicationContext.getBeanFactory().registerSingleton("Remote.Component.Metadata", remoteBeanMetadata);
			// Post-processors must be added before refresh so they see the "default" bean when
			// refresh instantiates it. The maxActive given here reaches the invoker factory.
			applicationContext.getBeanFactory().addBeanPostProcessor(new RemoteComponentPostProcessor(product, applicationContext, maxActive));
			applicationContext.getBeanFactory().addBeanPostProcessor(new ResourceCachePostProcessor(applicationContext));

			// allow properties to be added to the parameters map and replace placeholders in all properties
			PropertyPlaceholderConfigurer propertyPlaceholderConfigurer = new PropertyPlaceholderConfigurer();
			// Set before the placeholder configurer runs, so bean definitions can refer to
			// ${resource.name}.
			properties.setProperty(RESOURCE_NAME, name);
			propertyPlaceholderConfigurer.setProperties(properties);
			applicationContext.addBeanFactoryPostProcessor(propertyPlaceholderConfigurer);

			// Refresh first applies placeholder replacement and then creates the singleton bean,
			// during which the remote post-processor attaches its method invoker.
			applicationContext.refresh();
			
			Resource resource = new ApplicationContextResource(properties, applicationContext);
			resource.getVersionInfo();

			return resource;
		} catch (Exception e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * Chooses the constructor the bean is built with. It uses (ActivationID, MarshalledObject)
	 * with two null arguments if present, otherwise (Properties) with a null argument, otherwise
	 * the public no-arg constructor. If none exists, the last lookup's NoSuchMethodException
	 * propagates to create.
	 */
	private BeanDefinition createBeanDefinition(Class beanClass) throws NoSuchMethodException {
		RootBeanDefinition beanDefinition = new RootBeanDefinition(beanClass);
		try {
			beanClass.getConstructor(ActivationID.class,
					MarshalledObject.class);
			ConstructorArgumentValues constructorArgumentValues = new ConstructorArgumentValues();
			constructorArgumentValues.addIndexedArgumentValue(0,
					ActivationID.class.cast(null));
			constructorArgumentValues.addIndexedArgumentValue(1,
					MarshalledObject.class.cast(null));
			beanDefinition
					.setConstructorArgumentValues(constructorArgumentValues);
		} catch (NoSuchMethodException e) {
			try {
				beanClass.getConstructor(Properties.class);
				ConstructorArgumentValues constructorArgumentValues = new ConstructorArgumentValues();
				constructorArgumentValues.addIndexedArgumentValue(0,
						Properties.class.cast(null));
				beanDefinition
						.setConstructorArgumentValues(constructorArgumentValues);
			} catch (NoSuchMethodException e1) {
				beanClass.getConstructor();
			}
		}
		return beanDefinition;
	}

	/**
	 * Closes the resource's context. Null is ignored, and a resource not made by create fails the
	 * cast.
	 */
	public void remove(Resource resource) throws ResourceException {
		if (resource != null) {
			((ApplicationContextResource)resource).close();
		}
	}

	public void close(Resource resource) throws ResourceException {
		if (resource != null) {
			((ApplicationContextResource)resource).close();
		}
	}

}
