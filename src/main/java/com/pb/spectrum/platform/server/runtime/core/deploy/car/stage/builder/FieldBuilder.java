/*
 * Collects the field children of an element into a list of Field objects. Each field gets the text
 * of its name child and a type worked out by FieldTypeBuilder. PortBuilder and
 * SchemaFieldTypeBuilder both call it, so it reads top-level port fields and fields nested in
 * group types alike.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FieldBuilder extends AbstractBuilder 
{
	private static final String FIELD = "field";
	private static final String NAME = "name";

    public FieldBuilder(Element specElement) 
    {
        super(specElement);
    }

    @Override
    public Object build() throws BuildException
    {
    	ArrayList<Field> fieldList = new ArrayList<Field>();

    	// A null element gives an empty list rather than an exception.
    	if (specElement != null){
    		NodeList nodeList = getNodes(specElement, FIELD);

    		for (int i = 0; i < nodeList.getLength(); i++){
    			Element currentNode = (Element) nodeList.item(i);

    			Field field = new Field();
    			field.setName(getNodeValue(currentNode, NAME));

    			// The field element itself is passed on, so its own type, list or metadata child
    			// decides the field's type; with none of them the default type is used.
    			FieldTypeBuilder fieldTypeBuilder = new FieldTypeBuilder(currentNode);
    			FieldType fieldType = (FieldType) fieldTypeBuilder.build();
    			field.setType(fieldType);

    			fieldList.add(field);
    		}
    	}

    	return fieldList;
    }
}
