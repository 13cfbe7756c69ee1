/*
 * Keeps a port's record layout as a name and an ordered, changeable list of Field entries, bound
 * to XML by field access so each entry becomes a "field" element. Callers may change the list that
 * getFields returns directly. setFields swaps an empty list in for null, so the loops in hasField
 * and getFieldNames never meet a null list.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** The record layout of a port: a name and its fields in order. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Schema implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	@XmlElement(name = "field")
	private List<Field> fields = new ArrayList<Field>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields != null ? fields : new ArrayList<Field>();
	}

	/**
	 * Fields with a null name are skipped, so a null fieldName never matches.
	 */
	public boolean hasField(String fieldName) {
		for (Field field : fields) {
			if (field.getName() != null && field.getName().equals(fieldName)) {
				return true;
			}
		}
		return false;
	}

	/** The field names in order. */
	@JsonIgnore
	public Set<String> getFieldNames() {
		// A LinkedHashSet keeps first-seen order and drops repeated names; fields with null names
		// add one null element.
		Set<String> names = new LinkedHashSet<String>();
		for (Field field : fields) {
			names.add(field.getName());
		}
		return names;
	}

	public void addField(Field field) {
		// Names are not checked here, so two fields may share a name, and getFieldNames then shows
		// that name once.
		fields.add(field);
	}

	@Override
	public String toString() {
		// The name, then the list's bracketed text; a null name prints as "null".
		return name + fields;
	}
}
