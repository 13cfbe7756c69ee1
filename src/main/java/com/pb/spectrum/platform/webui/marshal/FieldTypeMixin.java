/*
 * Jackson mixin, applied to FieldType by the service's start(), that writes each field type inside
 * a wrapper object whose single key names the concrete subtype: fieldType, listFieldType or
 * schemaFieldType. It also marks name as a JSON property.
 */
package com.pb.spectrum.platform.webui.marshal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.SchemaFieldType;

@JsonTypeInfo(
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        use = JsonTypeInfo.Id.NAME,
        visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "fieldType", value = ConcreteFieldType.class),
        @JsonSubTypes.Type(name = "listFieldType", value = ListFieldType.class),
        @JsonSubTypes.Type(name = "schemaFieldType", value = SchemaFieldType.class)
})
public class FieldTypeMixin {

    @JsonProperty
    private String name;
}
