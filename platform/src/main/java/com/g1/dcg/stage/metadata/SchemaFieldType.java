/*
 * Models a FieldType whose values are nested records of ordered Field entries. The name is held by
 * FieldType and is written here as a "name" element, which propOrder places before the fields.
 */
package com.g1.dcg.stage.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A nested record type made of named fields. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"name", "fields"})
public class SchemaFieldType extends FieldType {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "field")
	private List<Field> fields = new ArrayList<Field>();

	public SchemaFieldType() {
	}

	public SchemaFieldType(String name, List<Field> fields) {
		super(name);
		// This goes through setFields so that a null list becomes an empty one.
		setFields(fields);
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields != null ? fields : new ArrayList<Field>();
	}

	// The override only calls super; it is here to carry the XmlElement annotation.
	@Override
	@XmlElement(name = "name")
	public String getName() {
		return super.getName();
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}

	@Override
	public String toString() {
		// The "schema " prefix sets this text apart from Schema's toString, which has no prefix.
		return "schema " + getName() + fields;
	}
}
