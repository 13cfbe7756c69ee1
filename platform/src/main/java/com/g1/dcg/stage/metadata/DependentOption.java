/*
 * Binds, through JAXB field access, the name of another option and the value of it that enables
 * this one, with the value mapped to the enabled_value element. Option holds at most one of these.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Names the option whose value enables an option, and that enabling value. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DependentOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	@XmlElement(name = "enabled_value")
	private String enabledValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEnabledValue() {
		return enabledValue;
	}

	public void setEnabledValue(String enabledValue) {
		this.enabledValue = enabledValue;
	}
}
