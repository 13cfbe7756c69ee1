package com.g1.dcg.stage.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/** A field type named by its type name, such as string or integer (XML: &lt;type&gt;string&lt;/type&gt;). */
@XmlAccessorType(XmlAccessType.NONE)
public class ConcreteFieldType extends FieldType {
	private static final long serialVersionUID = 1L;

	public ConcreteFieldType() {
	}

	public ConcreteFieldType(String name) {
		super(name);
	}

	@Override
	@XmlValue
	public String getName() {
		return super.getName();
	}

	@Override
	public void setName(String name) {
		super.setName(name == null ? null : name.trim());
	}

	@Override
	public String toString() {
		return getName();
	}
}
