package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The type of a field: a named type, a list of a type, or a nested schema. Each subclass maps
 * the name to XML itself (a named type as its text).
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class FieldType implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlTransient
	private String name;

	protected FieldType() {
	}

	protected FieldType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
