package com.g1.dcg.component;

import java.io.Serializable;

/** A labelled value shown with a version, such as a build date. */
public class VersionAttribute implements Serializable {
	private static final long serialVersionUID = 1L;

	private String label;
	private String value;

	public VersionAttribute() {
	}

	public VersionAttribute(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
