/*
 * Spring post-processor that runs before a bean annotated with RemoteComponent is initialized. It
 * builds the bean's metadata, chooses an instance id, creates a MethodInvoker from the context's
 * CAR.MethodInvokerFactory and attaches it through the RemoteComponentAspect. At destruction it
 * detaches and closes that invoker. Subclasses can reshape initialization by overriding
 * initializeRemoteComponent.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;

import java.util.Properties;

import org.jfree.util.Log;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextException;

public class RemoteComponentPostProcessor implements DestructionAwareBeanPostProcessor {
	public static final String REMOTE_COMPONENT_ASPECT_NAME = "remoteComponentAspect";
	private static final String DEFAULT_INSTANCE_ID = "default";
	private RemoteComponentAspect aspect;
	private ApplicationContext ctx;
	private String productName;
	private int maxActive;
	public RemoteComponentPostProcessor(String product, ApplicationContext ctx, int maxActive) {
		this.productName = product;
		this.ctx = ctx;
		this.maxActive = maxActive;
	}
	/**
	 * Only the annotation on the bean's runtime class is checked, and other beans pass through
	 * unchanged. The instance id is the Resource.ID singleton registered by the resource
	 * controller, else the annotation name when a bean name is given, else "default".
	 */
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		RemoteComponent rc = bean.getClass().getAnnotation(RemoteComponent.class);
		if (rc == null) {
			return bean;
		}

		String instanceId;
		if (ctx.containsBean("Resource.ID")) {
			instanceId = (String) ctx.getBean("Resource.ID");
		} else if (beanName != null){
			instanceId = rc.name();
		} else {
			instanceId = DEFAULT_INSTANCE_ID;
		}

		RemoteBeanMetadata metadata = null;
		if (ctx.containsBean("Remote.Component.Metadata")) {
			metadata = (RemoteBeanMetadata) ctx.getBean("Remote.Component.Metadata");
		}

		metadata = getMetadata(bean, metadata);

		return initializeRemoteComponent(rc, instanceId, beanName, bean, metadata, maxActive);
	}

	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
		// Close failures are only logged, so destruction of the bean continues.
		MethodInvoker invoker = getAspect().removeMethodInvoker(bean);
		if (invoker != null) {
			try {
				invoker.close();
			} catch (Exception e) {
				Log.error("Error closing method invoker for " + bean, e);
			}
		}
	}

	protected String getProductName() {
		return productName;
	}

	/**
	 * Resource.Properties is optional and defaults to empty, but CAR.ModuleInfo and
	 * CAR.MethodInvokerFactory must exist. Their lookup sits outside the try, so a missing bean
	 * fails with Spring's own exception, while factory and attachment errors become
	 * ApplicationContextException. The same bean object is returned.
	 */
	protected Object initializeRemoteComponent(RemoteComponent rc, String instanceId, String beanName, Object bean, RemoteBeanMetadata metadata, int maxActive)
			throws BeansException {
		Properties props;
		if (ctx.containsBean("Resource.Properties")) {
			props = (Properties) ctx.getBean("Resource.Properties");
		} else {
			props = new Properties();
		}

		ModuleInfo moduleInfo = (ModuleInfo) ctx.getBean("CAR.ModuleInfo");
		MethodInvokerFactory invokerFactory = (MethodInvokerFactory) ctx.getBean("CAR.MethodInvokerFactory");
		try {

			MethodInvoker invoker = invokerFactory.create(
					instanceId, productName, moduleInfo, metadata, props, maxActive);
			getAspect().setMethodInvoker(invoker, bean);
		} catch (Exception e) {
			throw new ApplicationContextException("Error creating method invoker for bean " + beanName, e);
		}

		return bean;
	}

	/**
	 * Class, module, name and threadsafe come from the annotation. A non-null name or module in
	 * the context's metadata replaces the annotation's value, while the other fields of that
	 * metadata are ignored.
	 */
	private RemoteBeanMetadata getMetadata(Object fromBean, RemoteBeanMetadata overrides) {
		RemoteComponent rc = fromBean.getClass().getAnnotation(RemoteComponent.class);
		RemoteBeanMetadata metadata = new RemoteBeanMetadata();
		metadata.setBeanClass( fromBean.getClass() );
		metadata.setModule(rc.module());
		metadata.setName(rc.name());
		metadata.setThreadsafe(rc.threadsafe());

		if (overrides != null) {
			if (overrides.getName() != null) {
				metadata.setName( overrides.getName() );
			}
			if (overrides.getModule() != null) {
				metadata.setModule(overrides.getModule());
			}
		}

		return metadata;
	}

	/**
	 * Looks the aspect up by name on first use and caches it, so the aspect bean need not exist
	 * when this processor is constructed.
	 */
	private RemoteComponentAspect getAspect() {
		if (aspect == null) {
			aspect = (RemoteComponentAspect) ctx.getBean(REMOTE_COMPONENT_ASPECT_NAME);
		}
		return aspect;
	}
}
