/*
 * Wraps a Spring application context as a resource. Beans are looked up by name, and the
 * resource's lifetime ends when the context is closed. Version and expiration reports are built
 * from whichever beans implement Versionable or Expirable. The controller passes in an already
 * refreshed context along with the same Properties object it filled. Later the controller reaches
 * the context through the package-private getter to mark stages for removal before closing.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionAttribute;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.g1.dcg.component.resource.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationContextResource implements Resource, UpdatableResource  {
	private Properties properties;
	private ConfigurableApplicationContext applicationContext;
	
	public ApplicationContextResource(Properties properties, ConfigurableApplicationContext applicationContext) {
		this.properties = properties;
		this.applicationContext = applicationContext;
	}
	
	/**
	 * Package-private, so only classes in this package, such as the controller's close path, can
	 * reach the bean factory behind the resource.
	 */
	ConfigurableApplicationContext getApplicationContext() {
		return applicationContext;
	}
	
	public void close() {
		applicationContext.close();
	}

	public Object get(String name) {
		return applicationContext.getBean(name);
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Calls getBean for every bean definition name, which also creates any bean not yet
	 * instantiated, and keeps the Versionable ones. Two beans a and b give a parent named after
	 * the context with children a and b. A single bean has its version, attributes and children
	 * lifted into the parent, so its own name is dropped. No beans gives a bare parent carrying
	 * only the display name.
	 */
	@Override
	public VersionInfo getVersionInfo() {
		List<VersionInfo> beanVersionInfos = new ArrayList<VersionInfo>();
		
		for (String name: applicationContext.getBeanDefinitionNames()) {
			Object bean = applicationContext.getBean(name);
			if (bean != null && bean instanceof Versionable) {
				VersionInfo subInfo = ((Versionable)bean).getVersionInfo();
				if(subInfo == null) {
					//in this condition no version info has been set, so set basic info on it.
					subInfo = new VersionInfo();
					subInfo.setVersion("N/A");
				}
				//always, make sure name is set.
				subInfo.setName(name);
				beanVersionInfos.add(subInfo);
			}
		}
		
		VersionInfo info = new VersionInfo(applicationContext.getDisplayName());
		
		//if bean version infos > 1, just attach them to the parent info
		if (beanVersionInfos.size() > 1) {
			for (VersionInfo sub: beanVersionInfos) {
				info.addVersionInfo(sub);
			}
		}
		//if the bean infos == 1, then copy the info into the parent
		else if (beanVersionInfos.size() > 0) {
			info.setVersion(beanVersionInfos.get(0).getVersion());
			for (VersionAttribute attr: beanVersionInfos.get(0).getAttributes()) {
				info.addAttribute(attr.getLabel(), attr.getValue());
			}
			for (VersionInfo childInfo: beanVersionInfos.get(0).getVersionInfos()) {
				info.addVersionInfo(childInfo);
			}
		}
		
		return info;
	}
	
	/**
	 * Gathers Expirable beans the same way getVersionInfo gathers Versionable ones. With a single
	 * bean, its date, name, fatal flag, nested info and warning period replace the parent's
	 * fields, so the result carries the bean name instead of the context display name.
	 */
	@Override
	public ExpirationInfo getExpirationInfo() {
		List<ExpirationInfo> beanExpirationInfos = new ArrayList<ExpirationInfo>();
		
		for (String name: applicationContext.getBeanDefinitionNames()) {
			Object bean = applicationContext.getBean(name);
			if (bean != null && bean instanceof Expirable) {
				ExpirationInfo subInfo = ((Expirable)bean).getExpirationInfo();
				subInfo.setName(name);
				beanExpirationInfos.add(subInfo);
			}
		}
		
		ExpirationInfo info = new ExpirationInfo(applicationContext.getDisplayName());
		
		if (beanExpirationInfos.size() > 1) {
			for (ExpirationInfo sub: beanExpirationInfos) {
				info.add(sub);
			}
		}
		else if (beanExpirationInfos.size() > 0) {
			ExpirationInfo beanExpInfo = beanExpirationInfos.get(0);
			info.setDate(beanExpInfo.getDate());
			info.setName(beanExpInfo.getName());
			info.setExpirationFatal(beanExpInfo.isFatallyExpired());
			info.setExpirationInfo(beanExpInfo.getExpirationInfo());
			info.setWarningPeriod(beanExpInfo.getWarningPeriod());
		}
		
		return info;
	}

}
