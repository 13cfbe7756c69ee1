package com.pb.spectrum.platform.server.rest;

import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

/**
 * JAXB annotation support for the server's JSON, where a property's Jackson serializer
 * (@JsonSerialize(using=...), from a mixin too) is written for the property's own type: its
 * XmlAdapter, meant for XML, is then not applied before it.
 */
public class JsonFirstJaxbAnnotationModule extends JaxbAnnotationModule {

    @Override
    public void setupModule(SetupContext context) {
        if (_introspector == null) {
            _introspector = new Introspector(context.getTypeFactory());
        }
        super.setupModule(context);
    }

    static class Introspector extends JaxbAnnotationIntrospector {

        private static final long serialVersionUID = 1L;

        Introspector(TypeFactory typeFactory) {
            super(typeFactory);
        }

        @Override
        public Object findSerializationConverter(Annotated a) {
            JsonSerialize json = a.getAnnotation(JsonSerialize.class);
            return json != null && json.using() != JsonSerializer.None.class ? null : super.findSerializationConverter(a);
        }
    }
}
