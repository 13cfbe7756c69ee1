package com.g1.dcg.stage;

import java.util.Map;

/**
 * What a running stage sees: its ports, settings, options, context values and the services
 * registered for it by interface.
 */
public interface StageContext {

    /** A context value of the run, such as JobID, JobNum, StageLabel or CurrentUser. */
    String get(String key);

    Settings getSettings();

    Map<String, String> getOptions();

    int getNumberInputPorts();

    int getNumberOutputPorts();

    InputPort getInputPort(int index);

    InputPort getInputPort(String name);

    OutputPort getOutputPort(int index);

    OutputPort getOutputPort(String name);

    String getInputPortName(int index);

    String getOutputPortName(int index);

    /** True once the run has been cancelled; a stage should then stop reading. */
    boolean isCancelled();

    /** The service registered for the given interface, or null. */
    Object getInterface(Class<?> klazz);
}
