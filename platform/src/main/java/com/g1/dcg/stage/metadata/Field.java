/*
 * Pairs a field name with its type for JAXB, where the element name picks the subclass: type, list
 * or metadata.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/** A named field of a schema and its type. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The type of a field that names none. */
	public static final String DEFAULT_TYPE = "string";

	private String name;

	/**
	 * A field built without a type, including one built by JAXB, starts as a string type. The
	 * two-argument constructor may replace that type with null.
	 */
	@XmlElements({
		@XmlElement(name = "type", type = ConcreteFieldType.class),
		@XmlElement(name = "list", type = ListFieldType.class),
		@XmlElement(name = "metadata", type = SchemaFieldType.class)
	})
	private FieldType type = createDefaultType();

	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	public Field(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Makes a new instance on each call, so fields never share one mutable type object.
	 */
	public static FieldType createDefaultType() {
		return new ConcreteFieldType(DEFAULT_TYPE);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Prints as name:type, e.g. zip:string.
		return name + ":" + type;
	}
}
