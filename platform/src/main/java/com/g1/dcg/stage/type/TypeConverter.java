package com.g1.dcg.stage.type;

import java.io.Serializable;

/** Converts values of one type to another. */
public interface TypeConverter extends Cloneable {
	Serializable convert(Serializable value) throws TypeConverterException;

	Object clone() throws CloneNotSupportedException;
}
