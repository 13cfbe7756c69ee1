/*
 * Builds one child Spring application context per call from an XML resource. Each context gets the
 * caller's singletons and two annotation post-processors, one for stage registration and one for
 * metadata persistence. The result is tracked in a synchronized map keyed by name, resource name
 * and product name. remove drops the entry and closes its context. The second create returns a
 * ContextResourceManagerImpl bound to a resource and product, with this manager passed to it. Both
 * setters must be called before create, because the post-processors receive those collaborators.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.g1.dcg.platform.context.ContextResourceManagerFactory;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.metadata.MetadataPersisterAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRegistrationSupport;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Context resource manager implementation
 */
public class ApplicationContextResourceManagerImpl implements ApplicationContextResourceManager, ContextResourceManagerFactory {

	/**
	 * Bean name under which the stage post-processor is also registered as a singleton, alongside
	 * its role as a post-processor.
	 */
	private static final String POST_PROCESSOR_NAME = "Stage.PostProcessor";
	
	/**
	 * Synchronized so concurrent create and remove calls share one consistent map. A second create
	 * with the same three keys replaces the stored entry, so only the newer context is reachable
	 * for remove.
	 */
	private Map<ContextResourceKey, ContextResource> contextResources = Collections
			.synchronizedMap(new HashMap<ContextResourceKey, ContextResource>());
	
	private StageRuntimeManager stageRuntimeManager;
	
	private PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider;
   
	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	public void setPlatformMetadataConfigurationProvider(PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider) {
        this.platformMetadataConfigurationProvider = platformMetadataConfigurationProvider;
    }

    @Override
	public ContextResource create(String name, String resourceName,
			String productName, Map<String, Serializable> beans,
             ApplicationContext parentContext) {
	    
        // These asserts run only when the JVM has assertions enabled; otherwise nulls reach the
        // key and the XML reader unchecked.
        assert name != null : "name cannot be null";
        assert productName != null : "productName cannot be null";
        assert resourceName != null : "resourceName cannot be null";
	    
	    // create a new application context
	    GenericApplicationContext applicationContext = new GenericApplicationContext(parentContext);
		
	    // Caller beans are registered as ready-made singletons before any definitions load, so XML
	    // beans can refer to them by name during refresh.
	    if(beans != null) {
	    	for(Map.Entry<String, Serializable> e : beans.entrySet()) {
		        applicationContext.getBeanFactory().registerSingleton(e.getKey(), e.getValue());
	    	}
	    }

		// The registration support carries this context's name and product name, so stages found
		// by the post-processor are registered with the stage runtime manager under them.
		StageRegistrationSupport stageRegSupport = new StageRegistrationSupport(name, productName, null, stageRuntimeManager);
		StageAnnotationPostProcessor stageAnnotationPostProcessor = new StageAnnotationPostProcessor();
		stageAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
		
		// Post-processors must be added before refresh so they see every bean that refresh
		// creates; registering them as singletons also makes them retrievable as beans.
		applicationContext.getBeanFactory().addBeanPostProcessor(stageAnnotationPostProcessor);		
		applicationContext.getBeanFactory().registerSingleton(POST_PROCESSOR_NAME, stageAnnotationPostProcessor);

		MetadataPersisterAnnotationPostProcessor metadataPersisterAnnotationPostProcessor = new MetadataPersisterAnnotationPostProcessor();
		metadataPersisterAnnotationPostProcessor.setPlatformMetadataConfigurationProvider(this.platformMetadataConfigurationProvider);
		applicationContext.getBeanFactory().addBeanPostProcessor(metadataPersisterAnnotationPostProcessor);
		applicationContext.getBeanFactory().registerSingleton("metadataPersisterAnnotation.PostProcessor", metadataPersisterAnnotationPostProcessor);
				
	    // read the resource
	    XmlBeanDefinitionReader beanDefinitionReader = new XmlBeanDefinitionReader(applicationContext);
	    // The resource name is resolved through the new context acting as the reader's resource
	    // loader.
	    beanDefinitionReader.loadBeanDefinitions(resourceName);

	    // spring needs to be refreshed to apply values
	    applicationContext.refresh();

	    // The wrapper takes ownership of the context; closing the wrapper closes the context.
	    ContextResource contextResource = new ApplicationContextResourceImpl(name, applicationContext);
	    
        // The entry is stored only after a successful refresh, so a resource that fails to load or
        // refresh leaves nothing in the map.
        contextResources.put(new ContextResourceKey(name, resourceName, productName), contextResource);
        
        return contextResource;
	}

	@Override
	public void remove(String name, String resourceName, String productName) {
		// Removal happens before closing, so the context leaves the map even if close throws; an
		// unknown key does nothing.
		ContextResource contextResource = contextResources.remove(new ContextResourceKey(name, resourceName, productName));
		if(contextResource != null) {
			contextResource.close();
		}
	}

	public ContextResourceManager create(String resourceName, String productName,
			ApplicationContext applicationContext) {
		// Each call returns a new manager bound to the given resource, product and parent context.
		return new ContextResourceManagerImpl(resourceName, productName, this, applicationContext);
	}

}
