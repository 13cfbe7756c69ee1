/*
 * One allowed value of an Option, with a display label and a label id. JAXB reads and writes the
 * fields directly, the id as label_id.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** One allowed value of an option, with its display label. */
@XmlAccessorType(XmlAccessType.FIELD)
public class LegalValue implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Option.isValidValue matches input against this field with case-sensitive equals, and it
	 * never trims this field, so case and spacing must agree exactly.
	 */
	private String value;
	private String label;
	@XmlElement(name = "label_id")
	private String labelId;

	public LegalValue() {
	}

	public LegalValue(String value, String label, String labelId) {
		this.value = value;
		this.label = label;
		this.labelId = labelId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelId() {
		return labelId;
	}

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}
}
