/*
 * Registers Spring beans whose class carries @DataflowStage with a StageRegistrationSupport after
 * they are initialized, and unregisters them just before destruction. Beans without the annotation
 * pass through untouched. Any failure in either direction is rethrown as a
 * StageRegistrationException that names the bean.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.api.security.SystemMethod;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class StageAnnotationPostProcessor implements DestructionAwareBeanPostProcessor {
  /**
   * Must be set before any annotated bean is processed; if it is null, the resulting
   * NullPointerException is wrapped like any other failure.
   */
  private StageRegistrationSupport stageRegistrar;
  /**
   * Defaults to false, so false is passed to unregisterStage unless setRemoveOnClose(true) is
   * called.
   */
  private boolean removeOnClose;

  /**
   * @param support the stage registration support to set
   */
  public void setStageRegistrationSupport(StageRegistrationSupport support) {
    this.stageRegistrar = support;
  }

  /**
   * @param flag set this to true to indicate that stages should be removed
   * when they are unregistered on destruction
   */
  public void setRemoveOnClose(boolean flag) {
    removeOnClose = flag;
  }

  /* (non-Javadoc)
   * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessBeforeInitialization(java.lang.Object, java.lang.String)
   */
  @Override
  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
    return bean;
  }
  
  /* (non-Javadoc)
   * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessAfterInitialization(java.lang.Object, java.lang.String)
   */
  @SystemMethod
  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    try {
    // Reads the bean's runtime class only, so an annotation placed on an interface the class
    // implements is not seen.
    DataflowStage stageAnno = bean.getClass().getAnnotation(DataflowStage.class);
      if (stageAnno != null) {
        stageRegistrar.registerStage(bean);
      }
      // Always returns the same instance; registration never wraps or replaces the bean.
      return bean;
    }
    catch(Exception e) {
      throw new StageRegistrationException("Error while registering stage: " + beanName, e);
    }
  }

  /* (non-Javadoc)
   * @see org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor#postProcessBeforeDestruction(java.lang.Object, java.lang.String)
   */
  @SystemMethod
  @Override
  public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
    try {
      DataflowStage stageAnno = bean.getClass().getAnnotation(DataflowStage.class);
      if (stageAnno != null) {
        // The flag is read at destruction time, so a change made after startup still applies.
        stageRegistrar.unregisterStage(bean, removeOnClose);
      }
    }
    catch(Exception e) {
      throw new StageRegistrationException("Error while unregistering stage: " + beanName, e);
    }
  }
}
