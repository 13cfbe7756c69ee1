/*
 * Holds the module whose resources a manager keeps, plus an optional display name; getDisplayName
 * falls back to the module name while no display name has been set.
 */
package com.g1.dcg.component.resource;

/** Names the module whose resources a resource manager keeps. */
public class ResourceMetadata {
	private String moduleName;
	private String displayName;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getDisplayName() {
		return displayName != null ? displayName : moduleName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
