/*
 * Builds a StageInterface that describes a dataflow version as a stage: the dataflow's name, one
 * input port per input, one output port per output, and a copy of each option. Each port's schema
 * is rebuilt field by field from the dataflow's schema definitions. Field types are converted
 * recursively, so list and nested schema types keep their structure at every depth. Every object
 * returned is newly built; options and legal values are copied, not shared.
 */
package com.pb.spectrum.platform.server.runtime.core.stage;

import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.dataflow.ConcreteFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ListFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaFieldTypeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StageInterfaceFactory {

    /**
     * Sets only the name, the ports and the options; any other StageInterface property keeps
     * whatever its constructor gives it.
     */
    public static StageInterface make(DataflowVersionDefinition dataflow) {
        StageInterface stageInterface = new StageInterface();

        stageInterface.setName(dataflow.getName());

        stageInterface.setInputPorts(getInputPorts(dataflow));
        stageInterface.setOutputPorts(getOutputPorts(dataflow));
        stageInterface.setOptions(getOptions(dataflow));
        return stageInterface;
    }

    /**
     * Ports follow the order of getInputs. The input label serves as both the port name and its
     * label, so two inputs with the same label give two ports with the same name.
     */
    private static ArrayList<Port> getInputPorts(DataflowVersionDefinition dataflow) {
        ArrayList<Port> ports = new ArrayList<Port>();
        List<DataflowInputDefinition> inputs = dataflow.getInputs();
        for (DataflowInputDefinition input : inputs) {
            Port port = new Port();
            port.setName(input.getLabel());
            port.setLabel(input.getLabel());
            port.setSchema(createSchema(input.getSchema()));
            ports.add(port);
        }
        return ports;
    }

    private static ArrayList<Port> getOutputPorts(DataflowVersionDefinition dataflow) {
        ArrayList<Port> ports = new ArrayList<Port>();
        // Output ports are built the same way as input ports, in getOutputs' iteration order.
        for (DataflowOutputDefinition output : dataflow.getOutputs()) {
            Port port = new Port();
            port.setName(output.getLabel());
            port.setLabel(output.getLabel());
            port.setSchema(createSchema(output.getSchema()));
            ports.add(port);
        }
        return ports;
    }

    private static ArrayList<Option> getOptions(DataflowVersionDefinition dataflow) {
        ArrayList<Option> options = new ArrayList<Option>();
        // Options come from a Set, so their order in the result follows that set's iteration
        // order.
        Set<DataflowOption> dfOptions = dataflow.getOptions();
        for (DataflowOption dfOption : dfOptions) {
            Option option = dfOption.getOption();
            // copy the option rather than sharing the original instance
            Option newOption = new Option(option.getName(), option.getType(), option.getLabel(), option.getDescription());
            // Legal values are copied as new LegalValue objects, and a null list becomes an empty
            // one.
            newOption.setLegalValues(createLegalValues(option.getLegalValues()));
            newOption.setMinValue(option.getMinValue());
            newOption.setMaxValue(option.getMaxValue());
            newOption.setCategoryId(option.getCategoryId());
            newOption.setGroupId(option.getGroupId());
            newOption.setSectionId(option.getSectionId());
            newOption.setColumn(option.getColumn());
            newOption.setMultiselect(option.isMultiselect());
            newOption.setProduct(option.getProduct());
            newOption.setModule(option.getModule());
            newOption.setDefaultValue(option.getDefaultValue());
            newOption.setDependentOption(option.getDependentOption());
            newOption.setLabelId(option.getLabelId());
            newOption.setDescriptionId(option.getDescriptionId());
            options.add(newOption);
        }
        return options;
    }

    /**
     * A null input gives an empty list instead of null, so the result can always be iterated.
     */
    private static ArrayList<LegalValue> createLegalValues(List<LegalValue> legalValues) {
        if (legalValues == null) {
            return new ArrayList<LegalValue>();
        }
        ArrayList<LegalValue> newLegalValues = new ArrayList<LegalValue>();
        for (LegalValue legalValue : legalValues) {
            newLegalValues.add(new LegalValue(legalValue.getValue(), legalValue.getLabel(), legalValue.getLabelId()));
        }
        return newLegalValues;
    }

    /**
     * Fields are added in the definition's order through addField. schemaDefinition must not be
     * null, since its name is read at once.
     */
    private static Schema createSchema(SchemaDefinition schemaDefinition) {
        Schema schema = new Schema();
        schema.setName(schemaDefinition.getName());
        for (FieldDefinition field : schemaDefinition.getFields()) {
            Field newField = new Field();
            newField.setName(field.getName());
            newField.setType(createFieldType(field.getType()));
            schema.addField(newField);
        }
        return schema;
    }

    /**
     * Builds the nested fields of a schema field type with the same per-field steps as
     * createSchema, but returns a plain list instead of a Schema.
     */
    private static ArrayList<Field> createFields(List<FieldDefinition> fields) {
        ArrayList<Field> newFields = new ArrayList<Field>();
        for (FieldDefinition field : fields) {
            Field newField = new Field();
            newField.setName(field.getName());
            newField.setType(createFieldType(field.getType()));
            newFields.add(newField);
        }
        return newFields;
    }

    /**
     * Dispatches on the definition's runtime class. Concrete types map by name, list types recurse
     * into their element type, and schema types recurse through createFields, so a list of schemas
     * that contain lists is converted at every level.
     */
    private static FieldType createFieldType(FieldTypeDefinition fieldType) {
        if (fieldType instanceof ConcreteFieldTypeDefinition) {
            return new ConcreteFieldType(fieldType.getName());
        }
        if (fieldType instanceof ListFieldTypeDefinition) {
            ListFieldTypeDefinition listFieldType = (ListFieldTypeDefinition) fieldType;
            FieldType newFieldType = createFieldType(listFieldType.getType());
            return new ListFieldType(fieldType.getName(), newFieldType);
        }
        if (fieldType instanceof SchemaFieldTypeDefinition) {
            SchemaFieldTypeDefinition schemaFieldType = (SchemaFieldTypeDefinition) fieldType;
            return new SchemaFieldType(fieldType.getName(), createFields(schemaFieldType.getFields()));
        }
        // Any other FieldTypeDefinition subtype lands here, and so does null, because instanceof
        // is false for null.
        throw new IllegalArgumentException("Unsupported field type:" + fieldType);
    }
}
