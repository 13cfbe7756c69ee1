/*
 * Builds and tears down the Spring contexts behind ApplicationContextResource. create makes a
 * child context of the shared parent and registers the resource name, its properties and stage
 * support as singletons. It then loads every XML file matching the resource name on the classpath,
 * installs post-processors for resource managers, remote components, caching, stage and metadata
 * annotations and web service adapters, and refreshes. remove and close both close the context,
 * but remove first tells the stage post-processor to drop its stages. All setters must run before
 * create.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.metadata.MetadataPersisterAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.ResourceManagerFactoryBeanPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRegistrationSupport;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.WebServiceAdaptersAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class ApplicationContextResourceController implements ResourceLifecycleController {
	/**
	 * Bean name under which create registers the metadata persister post-processor, so the same
	 * instance can also be looked up from the context.
	 */
	public final static String METADATA_PERSISTER_ANNOTATION_POST_PROCESSOR = "metadataPersisterAnnotation.PostProcessor";
	
	private final static Log log = LogFactory.getLog(ApplicationContextResourceController.class);
	private static final String RESOURCE_NAME = "resource.name";
	/**
	 * Bean name for the stage post-processor; performClose depends on this name to find that
	 * instance again.
	 */
	private final static String POST_PROCESSOR_NAME = "ApplicationContextResourceController.PostProcessor";
	private String productGroup;
	private String product;
	private String resourceName;
	private ClassLoader classLoader;
	private ApplicationContext parentApplicationContext;
	private StageRuntimeManager stageRuntimeManager; 
	private PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider;
	private RESTAdapterRuntimeManager adapterRuntimeManager;

	public void setProduct(String product) {
		this.product = product;
	}
	
	public void setProductGroup(String productGroup) {
		this.productGroup = productGroup;
	}
	
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	
	public void setParentApplicationContext(ApplicationContext parentApplicationContext) {
		this.parentApplicationContext = parentApplicationContext;
	}
	
	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
		this.adapterRuntimeManager = adapterRuntimeManager;
	}
	
	public void setPlatformMetadataConfigurationProvider (PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider) {
		this.platformMetadataConfigurationProvider = platformMetadataConfigurationProvider;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public Resource create(String name, Properties properties, int maxActive) throws ResourceException {
		if (log.isDebugEnabled()) {
			log.debug("Creating ApplicationContextResource: " + name + ", " + properties);
		}
		
		// resourceName is the classpath pattern loaded below; this assertion is checked only when
		// the JVM runs with assertions enabled.
		assert resourceName != null: "Resource name cannot be null";
		
		// Each call builds a fresh context, and any bean not defined here is resolved from the
		// parent context.
		GenericApplicationContext applicationContext = new GenericApplicationContext(parentApplicationContext);
		applicationContext.setClassLoader(classLoader);
		applicationContext.setDisplayName(name);
		// These are registered as plain singletons before the XML is read, so bean definitions can
		// refer to Resource.ID and Resource.Properties by name.
		applicationContext.getBeanFactory().registerSingleton("Resource.ID", name);
		applicationContext.getBeanFactory().registerSingleton("Resource.Properties", properties);

		XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
		// The classpath*: prefix loads every matching file across all classpath roots seen by the
		// context's class loader, not just the first.
		xmlReader.loadBeanDefinitions("classpath*:" + resourceName);
		
		// Bean post-processors must be added before refresh. Refresh instantiates the non-lazy
		// singletons, and a processor added afterwards would not see them.
		applicationContext.getBeanFactory().addBeanPostProcessor(new ResourceManagerFactoryBeanPostProcessor());
		applicationContext.getBeanFactory().addBeanPostProcessor(new RemoteComponentPostProcessor(product, applicationContext, maxActive));
		applicationContext.getBeanFactory().addBeanPostProcessor(new ResourceCachePostProcessor(applicationContext));
		
		// The support object is shared between the singleton registered below and the stage
		// post-processor, so both see the same registrations.
		StageRegistrationSupport stageRegSupport = new StageRegistrationSupport(name, productGroup, null, stageRuntimeManager);
		
		applicationContext.getBeanFactory().registerSingleton("Resource.StageRegistrationSupport", stageRegSupport);
		
		StageAnnotationPostProcessor stageAnnotationPostProcessor = new StageAnnotationPostProcessor();
		stageAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
		applicationContext.getBeanFactory().addBeanPostProcessor(stageAnnotationPostProcessor);
		// The processor is added to the factory and also registered as a singleton, which lets
		// performClose fetch this exact instance later with getBean.
		applicationContext.getBeanFactory().registerSingleton(POST_PROCESSOR_NAME, stageAnnotationPostProcessor);
		
		MetadataPersisterAnnotationPostProcessor metadataPersisterAnnotationPostProcessor = new MetadataPersisterAnnotationPostProcessor();
		metadataPersisterAnnotationPostProcessor.setPlatformMetadataConfigurationProvider(this.platformMetadataConfigurationProvider);		
		applicationContext.getBeanFactory().addBeanPostProcessor(metadataPersisterAnnotationPostProcessor);
		applicationContext.getBeanFactory().registerSingleton(METADATA_PERSISTER_ANNOTATION_POST_PROCESSOR, metadataPersisterAnnotationPostProcessor);
		
		WebServiceAdaptersAnnotationPostProcessor adaptersAnnotationPostProcessor = new WebServiceAdaptersAnnotationPostProcessor();
		adaptersAnnotationPostProcessor.setAdapterRuntimeManager(adapterRuntimeManager);
		applicationContext.getBeanFactory().addBeanPostProcessor(adaptersAnnotationPostProcessor);

		
		//add property placeholder so that properties from metadata may be used in Spring XML configuration
		//add before refreshing the application context
		PropertyPlaceholderConfigurer propertyPlaceholderConfigurer = new PropertyPlaceholderConfigurer();
		//add resource name to property configurer
		properties.setProperty(RESOURCE_NAME, name);
		//add properties from metadata
		propertyPlaceholderConfigurer.setProperties(properties);
		applicationContext.addBeanFactoryPostProcessor(propertyPlaceholderConfigurer);
		// Refresh runs the placeholder configurer and creates the singletons through all the
		// post-processors above. If any definition fails, the exception propagates and no resource
		// is returned.
		applicationContext.refresh();

		//create resource to track further interactions
		Resource resource = new ApplicationContextResource(properties, applicationContext);
		// The result is discarded. The call walks every bean definition with getBean, so all beans
		// are created before the resource is handed out.
		resource.getVersionInfo();

		return resource;
	}

	@Override
	public void remove(Resource resource) throws ResourceException {
		performClose(resource, true);
	}

	@Override
	public void close(Resource resource) throws ResourceException {
		performClose(resource, false);
	}

	/**
	 * Does nothing for null or for any resource that is not an ApplicationContextResource. For a
	 * removal the flag is set before close, so it is already in place when the context shuts down.
	 * A null lookup raises IllegalStateException, and the context stays open.
	 */
	private void performClose(Resource resource, boolean resourceRemoved) {
		if (resource != null && resource instanceof ApplicationContextResource) {
			ApplicationContextResource appContextResource = (ApplicationContextResource)resource;
			
			if (resourceRemoved) {
				//mark the stages registered by this resource for removal when the context closes
				StageAnnotationPostProcessor pp = getStageAnnotationPostProcessor(appContextResource.getApplicationContext().getBeanFactory());
				
				if (pp == null) {
					throw new IllegalStateException("Unable to find StageAnnotationPostProcessor");
				}
				
				pp.setRemoveOnClose(true);
			}
			
			appContextResource.close();
		}
	}
	
	/**
	 * Looks the processor up in the resource's own bean factory, under the name create registered
	 * it with.
	 */
	private StageAnnotationPostProcessor getStageAnnotationPostProcessor(BeanFactory beanFactory) {
		StageAnnotationPostProcessor pp = (StageAnnotationPostProcessor)beanFactory.getBean(POST_PROCESSOR_NAME);
		return pp;
	}

}
