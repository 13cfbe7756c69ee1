/*
 * Spring bean post processor that builds and initializes a ResourceManagerImpl for each
 * RemoteComponentManager bean before that bean is initialized. Name, module and thread-safety come
 * from the RemoteComponent annotation on the component class, which is loaded through the
 * configured class loader. A non-null name or module set on the manager overrides the annotation
 * value. Product, class loader, parent context and the runtime, security and configuration
 * collaborators all pass into the controller and the resource manager, so every setter must be
 * called before the context creates beans. All other beans pass through unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.component;

import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.component.remote.RemoteComponentManager;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentApplicationContextResourceController;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.ConfigurableApplicationContext;

public class RemoteComponentManagerPostProcessor implements DestructionAwareBeanPostProcessor
{
   private ConfigurableApplicationContext parentApplicationContext;
   /**
    * Used both to load the component class and by the resource controller, so both see classes
    * from the same loader.
    */
   private ClassLoader classLoader;
   private ProductResourceRuntimeManager productResourceRuntimeManager;
   private String product;
   private String productGroup;
   /**
    * Still passed to every resource manager created here, despite the deprecation.
    */
   private ProductResourceConfigurationProvider productResourceConfigurationProvider;
   private ProductSecurityManager productSecurityManager;

   public void setParentApplicationContext(ConfigurableApplicationContext parentApplicationContext)
   {
      this.parentApplicationContext = parentApplicationContext;
   }

   public void setClassLoader(ClassLoader classLoader)
   {
      this.classLoader = classLoader;
   }

   public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager)
   {
      this.productResourceRuntimeManager = productResourceRuntimeManager;
   }

   public void setProductSecurityManager(ProductSecurityManager productSecurityManager)
   {
      this.productSecurityManager = productSecurityManager;
   }

   /**
    * Set's the product resource configuration provider for the remote component.
    *
    * @param productResourceConfigurationProvider
    *    The resource configuration provider that the resource manager will use.
    */
   @Deprecated
   public void setProductResourceConfigurationProvider(
    ProductResourceConfigurationProvider productResourceConfigurationProvider)
   {
      this.productResourceConfigurationProvider = productResourceConfigurationProvider;
   }

   /**
    * Set the product name of the product this remote component is part of
    * @param product The product
    */
   public void setProduct(String product)
   {
      this.product = product;
   }

   /**
    * Set the product groupname of the product this remote component is part of
    *
    * @param productGroup The product group
    */
   public void setProductGroup(String productGroup)
   {
      this.productGroup = productGroup;
   }

   /**
    * The same bean instance is always returned; the work only changes the state of a
    * RemoteComponentManager.
    */
   public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
   {
      if (bean instanceof RemoteComponentManager)
      {
         RemoteComponentManager remoteComponentManager=(RemoteComponentManager)bean;
          ResourceManagerImpl resourceManager = new ResourceManagerImpl();
          try
         {
            // ClassNotFoundException is thrown here if the configured class loader cannot find the
            // manager's component class.
            RemoteBeanMetadata remoteBeanMetadata = getRemoteComponentAnnotationValues(classLoader, remoteComponentManager.getComponentClassname());
            // Manager values win over the annotation: with module "a" in the annotation and "b" on
            // the manager, the metadata ends up with "b".
            if ( remoteComponentManager.getName() != null )
            {
               remoteBeanMetadata.setName(remoteComponentManager.getName());
            }
            if ( remoteComponentManager.getModule() != null )
            {
               remoteBeanMetadata.setModule(remoteComponentManager.getModule());
            }
            RemoteComponentApplicationContextResourceController resourceFactory = new RemoteComponentApplicationContextResourceController();
            resourceFactory.setProductName(product);
            resourceFactory.setClassLoader(classLoader);
            resourceFactory.setParentApplicationContext(parentApplicationContext);
            resourceFactory.setRemoteBeanMetadata(remoteBeanMetadata);
            resourceManager.setResourceFactory(resourceFactory);
            resourceManager.setProductResourceRuntimeManager(productResourceRuntimeManager);
            resourceManager.setProductSecurityManager(productSecurityManager);
            resourceManager.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
            resourceManager.setProduct(product);
            // The resource manager is named after the resolved module, not after the bean name.
            resourceManager.setName(remoteBeanMetadata.getModule());
            resourceManager.setDisplayName(remoteComponentManager.getDisplayName());
             // If initialize then throws, the manager keeps this resource manager even though it
             // never finished initializing, and bean creation fails below.
             remoteComponentManager.setResourceManager(resourceManager);
            resourceManager.initialize();
         }
         catch (ResourceException e)
         {
            // Both checked failures are wrapped in Spring's unchecked ApplicationContextException,
            // which is a BeansException, so creation of the context's bean fails.
            throw new ApplicationContextException("Exception while creating resource", e);
         }
         catch (ClassNotFoundException e)
         {
            throw new ApplicationContextException("Exception while creating resource", e);
         }
      }
      return bean;
   }

   /**
    * All work happens before initialization, so the bean is returned as is.
    */
   public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
   {
      return bean;
   }

   public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException
   {

   }

   private RemoteBeanMetadata getRemoteComponentAnnotationValues(ClassLoader cl, String classname) throws
    ClassNotFoundException
   {
      // Without the annotation, the metadata holds only the class, and name and module keep
      // whatever RemoteBeanMetadata starts with, unless the manager supplies them.
      Class rcClass = cl.loadClass(classname);
      RemoteBeanMetadata metadata = new RemoteBeanMetadata();
      metadata.setBeanClass(rcClass);
      RemoteComponent rc = (RemoteComponent)rcClass.getAnnotation(RemoteComponent.class);
      if (rc != null)
      {
         metadata.setModule(rc.module());
         metadata.setName(rc.name());
         metadata.setThreadsafe(rc.threadsafe());
      }
      return metadata;
   }
}
