/*
 * Wraps a list element's item type in a ListFieldType. The list element is run back through
 * FieldTypeBuilder, so a list holding a type child gives a list of that named type, and a list
 * holding another list gives a nested list.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import org.w3c.dom.Element;

public class ListFieldTypeBuilder extends AbstractBuilder
{
    public ListFieldTypeBuilder(Element specElement)
    {
        super(specElement);
    }

    @Override
    public Object build() throws BuildException
    {
        // A list with none of the recognised children falls through to the default field type as
        // its item type.
        FieldTypeBuilder fieldTypeBuilder = new FieldTypeBuilder(specElement);
        FieldType fieldType = (FieldType) fieldTypeBuilder.build();

        ListFieldType listFieldType = new ListFieldType();
        listFieldType.setFieldType(fieldType);

        return listFieldType;
    }
}
