/*
 * Jackson mixin that, once registered for FieldType, writes and reads each field type wrapped in a
 * single-key object naming its subtype, and forces the name field into the output.
 */
package com.pb.spectrum.platform.server.config.rest.managers.productapi.marshal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.SchemaFieldType;

/**
 * Mixin to add DCG FieldType information to POJO at marshal time.
 */
@JsonTypeInfo(
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        use = JsonTypeInfo.Id.NAME,
        visible = true
)
@JsonSubTypes({
        // The registered names become the wrapper keys, so a ListFieldType is written as
        // {"listFieldType": {...}}.
        @JsonSubTypes.Type(name = "fieldType", value = ConcreteFieldType.class),
        @JsonSubTypes.Type(name = "listFieldType", value = ListFieldType.class),
        @JsonSubTypes.Type(name = "schemaFieldType", value = SchemaFieldType.class)
})
public class FieldTypeMixin {
    // Mixin fields apply to the matching field of the target class, so FieldType's own name field
    // is serialized by field access.
    @JsonProperty
    private String name;
}
