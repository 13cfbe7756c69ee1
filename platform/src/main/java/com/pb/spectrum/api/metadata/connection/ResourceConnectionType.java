/*
 * Value bean naming a connection type by its factory class and name. equals and hashCode use both
 * fields through the null-safe Objects helpers. Because the setters change those fields, an
 * instance must not be modified while it is a key in a hash collection.
 */
package com.pb.spectrum.api.metadata.connection;

import java.io.Serializable;
import java.util.Objects;

/** Identifies a resource connection type: its factory class and its connection name. */
public class ResourceConnectionType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String factoryClass;
	private String name;

	public ResourceConnectionType() {
	}

	public ResourceConnectionType(String factoryClass, String name) {
		this.factoryClass = factoryClass;
		this.name = name;
	}

	public String getFactoryClass() {
		return factoryClass;
	}

	public void setFactoryClass(String factoryClass) {
		this.factoryClass = factoryClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResourceConnectionType)) {
			return false;
		}
		ResourceConnectionType other = (ResourceConnectionType) o;
		// Two instances whose fields are both null are equal.
		return Objects.equals(factoryClass, other.factoryClass) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(factoryClass, name);
	}

	@Override
	public String toString() {
		// For example, name "db" with factory "x.F" prints "db (x.F)". A null field prints as
		// "null".
		return name + " (" + factoryClass + ")";
	}
}
