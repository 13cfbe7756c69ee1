package com.pb.spectrum.platform.server.config.api.dataflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A plain field type such as string or integer, by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConcreteFieldTypeDefinition extends FieldTypeDefinition {

    private static final long serialVersionUID = 1L;

    public ConcreteFieldTypeDefinition() {
    }

    public ConcreteFieldTypeDefinition(String name) {
        super(name);
    }
}
