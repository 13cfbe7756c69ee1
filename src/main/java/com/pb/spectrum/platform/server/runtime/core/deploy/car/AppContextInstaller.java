/*
 * Registers and unregisters the Spring application context carried by a CarDeployment with a
 * shared BeanRegistry. The deployment framework calls accepts first, then install or uninstall;
 * both run the registry call with the context's own class loader set as the thread context class
 * loader and put the caller's loader back afterwards.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;

import org.springframework.context.ApplicationContext;

public class AppContextInstaller implements Installer
{
	/**
	 * Must be injected through setBeanRegistry before install or uninstall is called.
	 */
	private BeanRegistry beanRegistry;
	
	public void setBeanRegistry(BeanRegistry registry)
	{
		beanRegistry = registry;
	}
	
	public boolean accepts(Object deploymentType) 
	{
		return deploymentType instanceof CarDeployment; 
	}

	public void install(Object deployment) throws DeploymentException 
	{
		// Assertions run only when enabled; otherwise a deployment of another type fails at the
		// cast below with ClassCastException.
		assert(deployment instanceof CarDeployment);
		CarDeployment carDeployment = (CarDeployment)deployment;
		
		ApplicationContext context = carDeployment.getAppContext();
		
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(context.getClassLoader());
			beanRegistry.register(context);
		}
		finally
		{
			// Restoring in finally leaves the calling thread's loader unchanged even when register
			// throws.
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	public void uninstall(Object deployment) throws DeploymentException 
	{
		assert(deployment instanceof CarDeployment);
		CarDeployment carDeployment = (CarDeployment)deployment;
		
		ApplicationContext context = carDeployment.getAppContext();
		
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(context.getClassLoader());
			beanRegistry.unregister(context);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(cl);
		}
	}
}
