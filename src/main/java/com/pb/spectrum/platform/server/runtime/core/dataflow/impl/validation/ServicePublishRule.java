/*
 * Enforces the extra constraints a dataflow of type Service must meet; every other type yields
 * empty results. A service needs exactly one input and one output, and neither port schema may use
 * the reserved field name user_fields. No stage may be distributed, whether in the dataflow
 * itself, in embedded child dataflows, or in stored dataflows that its stages refer to by name.
 * When the configuration provider reports the dataflow as exposed, the service runtime's own
 * validation is merged in as well. Both providers are set through setters before validate is
 * called.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service publish rule
 */
public class ServicePublishRule implements ValidationRule {
    private static final String RESERVED_FIELDNAME_USER_FIELDS = "user_fields";
    /**
     * The choice pattern picks its wording by count: 0 gives "no input", 1 gives "one input", and
     * 3 gives "3 inputs".
     */
    private static final MessageFormat INPUT_MESSAGE_FORMAT =
            new MessageFormat("Dataflow has {0,choice,0#no input| 1#one input| 1<{0,number,integer} inputs}. " +
                    "If published as a Service it must have one input.");
    private static final MessageFormat OUTPUT_MESSAGE_FORMAT =
            new MessageFormat("Dataflow has {0,choice,0#no output| 1#one output| 1<{0,number,integer} outputs}. " +
                    "If published as a Service it must have one output.");
    private static final MessageFormat DISTRIBUTED_STAGE_FORMAT =
            new MessageFormat("Dataflow or embedded dataflow has distributed stage with name {0}. " +
                    "Distributed stage not allowed if published as a Service.");
    private static final MessageFormat RESERVED_FIELDNAME_FORMAT =
            new MessageFormat("Invalid use of reserved field name in {0} port {1}: {2}");

    private ServiceRuntimeProvider serviceRuntimeProvider;
    private DataflowConfigurationProvider dataflowConfigurationProvider;

    public void setServiceRuntimeProvider(ServiceRuntimeProvider runtimeProvider) {
        this.serviceRuntimeProvider = runtimeProvider;
    }

    public void setDataflowConfigurationProvider(DataflowConfigurationProvider provider) {
        dataflowConfigurationProvider = provider;
    }

    @Override
    public ValidationResults validate(Object obj) {
        assert obj instanceof DataflowVersionDefinition;

        ValidationResults results = new ValidationResults();
        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

        try {
            if (dataflow.getType() == DataflowType.Service) {
                int numInputs = dataflow.getInputs().size();
                if (numInputs == 1) {
                    // Reached only when the input list has exactly one element, so index 0 is the
                    // sole input.
                    DataflowInputDefinition input = dataflow.getInputs().get(0);
                    List<FieldDefinition> fields = input.getSchema().getFields();
                    for(FieldDefinition field : fields) {
                        // The comparison is exact and case-sensitive, and every matching field
                        // adds its own error.
                        if(field.getName().equals(RESERVED_FIELDNAME_USER_FIELDS)) {
                            results.addError(ValidationErrorType.Stage, input.getLabel(), RESERVED_FIELDNAME_FORMAT
                                    .format(new String[] { "input", input.getLabel(), RESERVED_FIELDNAME_USER_FIELDS }));
                        }
                    }
                } else {
                    // Counts other than one, including zero, are reported but do not stop the
                    // output and distributed-stage checks.
                    results.addError(ValidationErrorType.Dataflow, "", INPUT_MESSAGE_FORMAT.format(new Object[]{numInputs}));
                }

                int numOutputs = dataflow.getOutputs().size();
                if (numOutputs == 1) {
                    DataflowOutputDefinition output = dataflow.getOutputs().get(0);
                    List<FieldDefinition> fields = output.getSchema().getFields();
                    for(FieldDefinition field : fields) {
                        if(field.getName().equals(RESERVED_FIELDNAME_USER_FIELDS)) {
                            results.addError(ValidationErrorType.Stage, output.getLabel(), RESERVED_FIELDNAME_FORMAT
                                    .format(new String[] { "output", output.getLabel(), RESERVED_FIELDNAME_USER_FIELDS }));
                        }
                    }
                } else {
                    results.addError(ValidationErrorType.Dataflow, "", OUTPUT_MESSAGE_FORMAT.format(new Object[]{numOutputs}));
                }

                // The parents set holds the names of dataflows already entered, seeded with this
                // dataflow so that a stage referring back to it is not revisited.
                Set<String> parents = new HashSet<>();
                parents.add(dataflow.getName());
                validateDistributed(parents, dataflow, results);

                // Only dataflows the provider reports as exposed go through the service runtime
                // validation.
                if(dataflowConfigurationProvider.isDataFlowExposed(dataflow.getName())) {
                    results.mergeResults(validateExposedService(dataflow));
                }
            }
        } catch (DataflowConfigurationException e) {
            // A DataflowConfigurationException from the exposure check or a subflow lookup ends
            // the remaining checks, but errors already added stay in the results alongside this
            // one.
            results.addError(ValidationErrorType.Service, "", "Error validating service: " + e.getMessage());
        }

        return results;
    }

    /**
     * Walks the stages depth-first and adds one error per distributed stage found at any level;
     * the shared results and parents set are mutated across the recursion.
     */
    private void validateDistributed(Set<String> parents, DataflowVersionDefinition dataflow, ValidationResults results)
            throws DataflowConfigurationException {
        // check for embedded distributed - need to recursively check subflows.
        Set<DataflowStageDefinition> stages = dataflow.getStages();
        for (DataflowStageDefinition stage : stages) {
            if (stage.isDistributed()) {
                // stage has distributed.  Not allowed in service.
                results.addError(ValidationErrorType.Stage, stage.getLabel(),
                        DISTRIBUTED_STAGE_FORMAT.format(new String[] {stage.getLabel()}));
            }
            // get children if embedded dataflow
            DataflowVersionDefinition childFlow = stage.getChildDataflowVersionDefinition();
            // Embedded child dataflows are always descended into and are never recorded in
            // parents.
            if (childFlow != null) {
                validateDistributed(parents, childFlow, results);
            }

            // get subflow dataflow
            DataflowVersionDefinition subFlow = dataflowConfigurationProvider.getDataflow(stage.getStageName());
            if (subFlow != null && !parents.contains(subFlow.getName())) {
                parents.add(subFlow.getName());
                validateDistributed(parents, subFlow, results);
            }
        }
    }

    /**
     * Builds a separate result set from the service runtime's validation called with true as its
     * second argument, prefixing each error with the name of the result it came from, so error Y
     * in a result named X becomes "X: Y".
     */
    private ValidationResults validateExposedService(DataflowVersionDefinition dataflowVersionDefinition) {
        ValidationResults results = new ValidationResults();
        try
        {
            List<ServiceValidationResults> validateResultsList = serviceRuntimeProvider.validate(dataflowVersionDefinition, true);

            for(ServiceValidationResults validationResults : validateResultsList) {
                String name = validationResults.getName();
                for(String error : validationResults.getValidationResults().getErrors())
                {
                    results.addError(ValidationErrorType.Service, name, name + ": " + error);
                }
            }
        }
        catch (ServiceRuntimeException e)
        {
            // A ServiceRuntimeException from the runtime becomes a single Exception-type error
            // keyed by the exception's class name.
            results.addError(ValidationErrorType.Exception, e.getClass().getName(),
                    "Exception while validating: " + e.getMessage());
        }

        return results;
    }
}
