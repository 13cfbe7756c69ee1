package com.g1.dcg.component.resource;

/** Resources each built as a Spring context from the class path XML named by resourceName. */
public class ApplicationContextResourceMetadata extends ResourceMetadata {
	private String resourceName;

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}
