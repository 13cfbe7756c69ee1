/*
 * A list type that wraps an element type, which can itself be a list or a schema, so lists nest.
 * JAXB writes a name element before the element type.
 */
package com.g1.dcg.stage.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlElements;

/** A list whose elements have the given field type. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"name", "fieldType"})
public class ListFieldType extends FieldType {
	private static final long serialVersionUID = 1L;

	// The element name picks the subclass of the element type, in the same way Field picks the
	// subclass of its own type.
	@XmlElements({
		@XmlElement(name = "type", type = ConcreteFieldType.class),
		@XmlElement(name = "list", type = ListFieldType.class),
		@XmlElement(name = "metadata", type = SchemaFieldType.class)
	})
	private FieldType fieldType;

	public ListFieldType() {
	}

	public ListFieldType(String name, FieldType fieldType) {
		super(name);
		this.fieldType = fieldType;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	// Unlike ConcreteFieldType, the name here is a child name element and is kept untrimmed.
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
		// Shows only the element type, e.g. list<list<string>>, and leaves out the name.
		return "list<" + fieldType + ">";
	}
}
