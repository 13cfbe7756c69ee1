/*
 * Works out a field's type from the children of a field element. It checks for type, then list,
 * then metadata, and hands the first one found to the matching builder. A field with none of them
 * gets Field.createDefaultType(). List elements come back through this class, so lists of lists
 * nest to any depth.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import org.w3c.dom.Element;

public class FieldTypeBuilder extends AbstractBuilder
{

    private static final String TYPE = "type";
    private static final String LIST = "list";
    private static final String METADATA = "metadata";

    /**
     * Protected, so only builders in the same package, such as FieldBuilder and
     * ListFieldTypeBuilder, or subclasses can create it.
     */
    protected FieldTypeBuilder(Element specElement)
    {
        super(specElement);
    }

    @Override
    public Object build() throws BuildException
    {
        Element namedType = (Element) getNode(specElement, TYPE); 

        // A type child comes first: a field with both type and list children is treated as a plain
        // named type.
        if (namedType != null) return new ConcreteFieldTypeBuilder(namedType).build();

        Element listType = (Element) getNode(specElement, LIST);
        if (listType != null) return new ListFieldTypeBuilder(listType).build();
        
        // test for a group
        Element schemaType = (Element) getNode(specElement, METADATA);
        if (schemaType != null) return new SchemaFieldTypeBuilder(schemaType).build();

        return Field.createDefaultType();
    }
}
