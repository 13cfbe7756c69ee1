/*
 * Plain holder that ComponentDeploymentBuilder fills with raw, untyped lists. The setters store
 * the given list references and do not copy them, so the caller and this object share the same
 * lists.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.component;

import java.util.List;

/**
 * A specification for the stage interfaces, stages and report templates defined by a module component car file.
 */
public class ComponentDeployment
{
   /**
    * The builder shown fills this with StageInterface objects, in document order.
    */
   private List stageInterfaces;
   private List stageSpecifications;
   private List reportTemplateSpecifications;

   public List getStageInterfaces()
   {
      return stageInterfaces;
   }

   public void setStageInterfaces(List stageInterfaces)
   {
      this.stageInterfaces = stageInterfaces;
   }

   public List getStageSpecifications()
   {
      return stageSpecifications;
   }

   public void setStageSpecifications(List stageSpecifications)
   {
      this.stageSpecifications = stageSpecifications;
   }

   public List getReportTemplateSpecifications()
   {
      return reportTemplateSpecifications;
   }

   public void setReportTemplateSpecifications(List reportSpecifications)
   {
      reportTemplateSpecifications = reportSpecifications;
   }
}
