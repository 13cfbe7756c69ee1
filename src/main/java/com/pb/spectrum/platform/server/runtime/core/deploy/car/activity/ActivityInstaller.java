/*
 * Registers the activities described by a RuntimeCarDeployment with the process flow runtime
 * manager, and removes them again on uninstall. install turns each ActivitySpecification into an
 * ActivityRegistration. The registration copies name, type and the interface capability flags into
 * ActivityMetadata, and takes its template factory from the bean registry by factory id. uninstall
 * removes the activities by name and type alone. The runtime manager and bean registry must be set
 * through the setters before install or uninstall runs.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.activity;

import com.g1.dcg.activity.ActivityTemplateFactory;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterface;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;

import java.util.Collection;

public class ActivityInstaller implements Installer
{
   private ProcessFlowRuntimeManager processFlowRuntimeManager;
   private PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider;
   private BeanRegistry beanRegistry;

   public void setProcessFlowRuntimeManager(ProcessFlowRuntimeManager processFlowRuntimeManager)
   {
      this.processFlowRuntimeManager = processFlowRuntimeManager;
   }

   @SuppressWarnings("UnusedDeclaration")
   public void setPlatformMetadataConfigurationProvider(PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider)
   {
      this.platformMetadataConfigurationProvider = platformMetadataConfigurationProvider;
   }

   public void setBeanRegistry(BeanRegistry beanRegistry)
   {
      this.beanRegistry = beanRegistry;
   }

   /**
    * True only for RuntimeCarDeployment instances, the one type install and uninstall cast to; a
    * null argument gives false.
    */
   public boolean accepts(Object o)
   {
      return o instanceof RuntimeCarDeployment;
   }

   @SystemMethod
   public void install(Object o) throws DeploymentException
   {
      // The assert only runs with assertions enabled; otherwise an object of another type fails at
      // the cast with ClassCastException.
      assert o instanceof RuntimeCarDeployment;
      RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
      Collection<ActivitySpecification> activitySpecs = deployment.getActivitySpecifications();
      // A null collection and an empty one both leave the runtime manager untouched.
      if (activitySpecs != null)
      {
         for (ActivitySpecification activitySpecification : activitySpecs)
         {
            ActivityRegistration activityRegistration = createRegistration(activitySpecification);
            // If register throws for one specification the loop stops, and the specifications
            // before it stay registered.
            processFlowRuntimeManager.register(activityRegistration, false);
         }
      }
   }

   public void uninstall(Object o) throws DeploymentException
   {
      assert o instanceof RuntimeCarDeployment;
      RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
      Collection<ActivitySpecification> activitySpecs = deployment.getActivitySpecifications();
      if (activitySpecs != null)
      {
         for (ActivitySpecification activitySpecification : activitySpecs)
         {
            // Removal keys on the same name and type that createRegistration copies into the
            // metadata, so these values must be unchanged between install and uninstall.
            processFlowRuntimeManager.unregister(activitySpecification.getName(),
                                                 activitySpecification.getType(),
                                                 false);
         }
      }
   }

   /**
    * Builds the metadata and the interface flags first, then attaches them and the factory bean to
    * a new registration; the result is new on every call and is not shared.
    */
   private ActivityRegistration createRegistration(ActivitySpecification activitySpecification)
   {
      ActivityMetadata metadata = new ActivityMetadata();
      metadata.setName(activitySpecification.getName());
      metadata.setType(activitySpecification.getType());

      ActivityInterface activityInterface = new ActivityInterface();
      activityInterface.setDynamicInputs(activitySpecification.isAllowDynamicInput());
      activityInterface.setDynamicOutputs(activitySpecification.isAllowDynamicOutput());
      activityInterface.setSplitCapable(activitySpecification.isSplitCapable());
      activityInterface.setJoinCapable(activitySpecification.isJoinCapable());
      activityInterface.setRequireConfig(activitySpecification.isRequireConfig());

      metadata.setActivityInterface(activityInterface);
      ActivityRegistration registration = new ActivityRegistration();
      registration.setMetadata(metadata);
      // The bean found under the factory id is cast to ActivityTemplateFactory, so a bean of
      // another type fails here with ClassCastException.
      registration.setFactory((ActivityTemplateFactory) beanRegistry.getBean(activitySpecification.getFactoryId()));
      return registration;
   }
}
