/*
 * Turns resource metadata into a ready ResourceManager for a product. Only
 * ApplicationContextResourceMetadata is accepted. For each one, a new
 * ApplicationContextResourceController gets the factory's shared class loader, parent context,
 * runtime managers, product, product group and the metadata's resource name. That controller is
 * handed to a ResourceManagerImpl, which also receives the product's security and configuration
 * collaborators. All setters should run before create, because their values are copied into each
 * new controller and manager at that point.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ApplicationContextResourceMetadata;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.component.resource.ResourceManagerFactory;
import com.g1.dcg.component.resource.ResourceMetadata;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextException;

public class ApplicationContextResourceManagerFactory implements ResourceManagerFactory {
	private ClassLoader classLoader;
	private StageRuntimeManager stageRuntimeManager; 
	private RESTAdapterRuntimeManager adapterRuntimeManager;
	private ApplicationContext parentApplicationContext;
	private ProductResourceRuntimeManager productResourceRuntimeManager;
	private String product;
	private String productGroup;
	/**
	 * Passed to every manager created, even though its setter is marked deprecated.
	 */
	private ProductResourceConfigurationProvider productResourceConfigurationProvider;
	private ProductSecurityManager productSecurityManager;
	private PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider;
	
	public void setProduct(String product) {
		this.product = product;
	}

	public void setProductGroup(String productGroup) {
		this.productGroup = productGroup;
	}
	
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}

	public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
		this.adapterRuntimeManager = adapterRuntimeManager;
	}
	
	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}
	
	public void setParentApplicationContext(ApplicationContext parentApplicationContext) {
		this.parentApplicationContext = parentApplicationContext;
	}
	
	public void setProductResourceRuntimeManager(ProductResourceRuntimeManager runtimeMgr) {
		this.productResourceRuntimeManager = runtimeMgr;
	}
	
	public void setPlatformMetadataConfigurationProvider(PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider) {
		this.platformMetadataConfigurationProvider = platformMetadataConfigurationProvider;
	}
	
	@Deprecated
	public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider configProvider) {
		this.productResourceConfigurationProvider = configProvider;
	}
	
	/**
	 * Each call builds its own controller and manager, so managers from different metadata never
	 * share a controller. A ResourceException from the try block is rethrown as Spring's unchecked
	 * ApplicationContextException, with the original as its cause. Any other metadata type ends in
	 * IllegalArgumentException. Null metadata fails the instanceof test, and then getClass throws
	 * NullPointerException.
	 */
	public ResourceManager create(ResourceMetadata resourceMetadata) throws ResourceException {
		ResourceManagerImpl resourceManager = new ResourceManagerImpl();
		
		if (resourceMetadata instanceof ApplicationContextResourceMetadata) {
			try {
			ApplicationContextResourceMetadata applicationContextResourceMetadata = (ApplicationContextResourceMetadata)resourceMetadata;
			// The controller takes this factory's field values as they are now; later setter calls
			// on the factory do not reach controllers already built.
			ApplicationContextResourceController resourceFactory = new ApplicationContextResourceController();
			resourceFactory.setResourceName(applicationContextResourceMetadata.getResourceName());
			resourceFactory.setClassLoader(classLoader);
			resourceFactory.setParentApplicationContext(parentApplicationContext);
			resourceFactory.setStageRuntimeManager(stageRuntimeManager);
			resourceFactory.setAdapterRuntimeManager(adapterRuntimeManager);
			resourceFactory.setProduct(product);
			resourceFactory.setProductGroup(productGroup);
			resourceFactory.setPlatformMetadataConfigurationProvider(this.platformMetadataConfigurationProvider);
			
			resourceManager.setResourceFactory(resourceFactory);
			resourceManager.setProduct(product);
			resourceManager.setProductResourceRuntimeManager(productResourceRuntimeManager);
			resourceManager.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
			resourceManager.setProductSecurityManager(productSecurityManager);
			
			resourceManager.setName(resourceMetadata.getModuleName());
			resourceManager.setDisplayName(resourceMetadata.getDisplayName());
			// initialize runs last, after the controller, product, collaborators, name and display
			// name are all set on the manager.
			resourceManager.initialize();
			
			return resourceManager;
			} catch (ResourceException e) {
				throw new ApplicationContextException("Exception while creating resource", e);
			}
		}
		
		throw new IllegalArgumentException("Unsupported resource metadata type: " + resourceMetadata.getClass().getName());
	}
}
