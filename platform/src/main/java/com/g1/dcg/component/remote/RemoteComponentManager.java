package com.g1.dcg.component.remote;

import com.g1.dcg.component.resource.ResourceManager;

/** A bean that manages the resources of one remote component class. */
public interface RemoteComponentManager {
	String getComponentClassname();

	/** The component name; null keeps the one of the component's annotation. */
	String getName();

	/** The module; null keeps the one of the component's annotation. */
	String getModule();

	String getDisplayName();

	void setResourceManager(ResourceManager resourceManager);
}
