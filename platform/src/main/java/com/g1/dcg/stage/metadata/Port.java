/*
 * Describes one stage port for JAXB: its name, an optional display label, the optional and
 * malformed flags, and the record schema under the metadata element.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** An input or output port of a stage and the schema of its records. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Port implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String label;
	private boolean optional;
	private boolean malformed;
	/**
	 * Every port starts with an empty schema, so callers can read it without a null check unless
	 * setSchema stores null.
	 */
	@XmlElement(name = "metadata")
	private Schema schema = new Schema();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		// Falls back to the name when no label is set, so a port named out with no label shows
		// out.
		return label != null ? label : name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isMalformed() {
		return malformed;
	}

	public void setMalformed(boolean malformed) {
		this.malformed = malformed;
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	@Override
	public String toString() {
		return name;
	}
}
