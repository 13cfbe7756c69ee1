/*
 * Turns an element's text into a ConcreteFieldType. FieldTypeBuilder passes it the type element it
 * found, so a type element whose text is " string " gives a type named "string".
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import org.w3c.dom.Element;

public class ConcreteFieldTypeBuilder extends AbstractBuilder {

    public ConcreteFieldTypeBuilder(Element specElement)
    {
        super(specElement);
    }

    @Override
    public Object build() throws BuildException
    {
        // Spaces and line breaks around the text are dropped before it is used as the name.
        String name = specElement.getTextContent().trim();

        if (name != null) return new ConcreteFieldType(name); 
        else return new ConcreteFieldType();
    }

}
