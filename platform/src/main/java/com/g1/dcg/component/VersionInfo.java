/*
 * Tree of version details: each node has a name, a version, labelled attributes and the
 * VersionInfo of its parts.
 */
package com.g1.dcg.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The version of a named component, with attributes and the versions of its parts. */
public class VersionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String version;
	/**
	 * Both lists start empty so the add methods work at once; the setters store the list given,
	 * even null, and later adds then go to that list.
	 */
	private List<VersionAttribute> attributes = new ArrayList<VersionAttribute>();
	private List<VersionInfo> versionInfos = new ArrayList<VersionInfo>();

	public VersionInfo() {
	}

	public VersionInfo(String name) {
		this.name = name;
	}

	public VersionInfo(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<VersionAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<VersionAttribute> attributes) {
		this.attributes = attributes;
	}

	public void addAttribute(String label, String value) {
		attributes.add(new VersionAttribute(label, value));
	}

	public List<VersionInfo> getVersionInfos() {
		return versionInfos;
	}

	public void setVersionInfos(List<VersionInfo> versionInfos) {
		this.versionInfos = versionInfos;
	}

	public void addVersionInfo(VersionInfo info) {
		versionInfos.add(info);
	}

	@Override
	public String toString() {
		// A missing part prints as "null", so new VersionInfo("core") prints "core null".
		return name + " " + version;
	}
}
