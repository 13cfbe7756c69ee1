/*
 * Builds a group field type from a metadata element nested inside a field. The name child becomes
 * the group's name, and the field children, read by FieldBuilder, become its member fields. Those
 * members go back through FieldTypeBuilder, so groups can contain lists and further groups to any
 * depth.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class SchemaFieldTypeBuilder extends AbstractBuilder 
{
	private static final String NAME_ELEMENT = "name";
	
	public SchemaFieldTypeBuilder(Element specElement) {
		super(specElement);
	}

	@Override
	public Object build() throws BuildException {
		SchemaFieldType fieldType = new SchemaFieldType();
		fieldType.setName(getNodeValue(specElement, NAME_ELEMENT));
		
		FieldBuilder builder = new FieldBuilder(specElement);

        @SuppressWarnings("unchecked")
        ArrayList<Field> fields = (ArrayList<Field>) builder.build();

		fieldType.setFields(fields);
		
		return fieldType;
	}
}
