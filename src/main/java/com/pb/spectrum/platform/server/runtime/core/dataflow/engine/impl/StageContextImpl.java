/*
 * The context one stage instance runs with: its ports (the outermost proxy of each chain), settings,
 * options, values falling back to the dataflow's, and registered interfaces; reused for every run.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.Settings;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one context per stage instance. Proxies are linked onto the port lists here, and per-run
 * state is reset by initialize and cleanup.
 */
public class StageContextImpl implements ServerStageContext {

    private final String stageId;
    private final StageRegistration descriptor;
    /**
     * The outermost port of each chain, by port index.
     */
    private final List<ServerInputPort> inputPorts;
    private final List<ServerOutputPort> outputPorts;
    /**
     * Not final: setMultiInstanceContext swaps it for a map shared by the copies of the stage.
     */
    private Map<String, Object> values;
    private ClassLoader stageClassLoader;
    private final DataflowImpl dataflow;
    /**
     * Both register and replace overwrite, so the last object given for a class is the one
     * returned.
     */
    private final Map<Class<?>, Object> interfaces = Collections.synchronizedMap(new HashMap<Class<?>, Object>());
    private Map<String, String> staticOptions = new HashMap<String, String>();
    /**
     * A ConcurrentHashMap cannot hold null keys or values, which is why setRuntimeOption removes
     * on a null value.
     */
    private final Map<String, String> runtimeOptions = new ConcurrentHashMap<String, String>();
    private Settings settings;
    private Namespace namespace = new Namespace();
    private StageStatistics statistics;
    private Monitor monitor;
    /**
     * The row the stage read last. It is sent with any failure to the dataflow, and cleanup clears
     * it.
     */
    private volatile DataMap lastDataRead;
    private volatile boolean cancelled;

    public StageContextImpl(String stageId, StageRegistration descriptor, List<ServerInputPort> inputPorts,
                            List<ServerOutputPort> outputPorts, Map<String, Object> values,
                            ClassLoader stageClassLoader, DataflowImpl dataflow) {
        this.stageId = stageId;
        this.descriptor = descriptor;
        // The port lists are copied, so later proxy swaps leave the caller's lists untouched. A
        // null list means the stage has no ports of that kind.
        this.inputPorts = new ArrayList<ServerInputPort>(inputPorts != null ? inputPorts : Collections.<ServerInputPort>emptyList());
        this.outputPorts = new ArrayList<ServerOutputPort>(outputPorts != null ? outputPorts : Collections.<ServerOutputPort>emptyList());
        this.values = values != null ? values : new HashMap<String, Object>();
        this.stageClassLoader = stageClassLoader;
        this.dataflow = dataflow;
    }

    // ---- values and options

    /**
     * A value set on this context, else the dataflow's context value of that name (e.g. JobID).
     */
    public String get(String key) {
        // A non-String value is turned into text, e.g. an Integer 5 becomes "5".
        Object value = values.get(key);
        if (value == null) {
            // The fallback is used only when this context holds no value under the key. Without a
            // dataflow the result is null.
            return dataflow != null ? dataflow.getContextValue(key) : null;
        }
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    @Override
    public String set(String key, String setting) {
        // A null setting removes the key. The previous value is returned as text, or null if there
        // was none.
        Object previous = setting == null ? values.remove(key) : values.put(key, setting);
        return previous == null ? null : String.valueOf(previous);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(Map options) {
        if (options != null) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) options).entrySet()) {
                // Entries with a null key or value are skipped, not removed.
                if (entry.getKey() != null && entry.getValue() != null) {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public Map getAll() {
        // Returns a copy, so a caller cannot change this context's values through it.
        return new HashMap<String, Object>(values);
    }

    /**
     * Static options overlaid with the options set for the current run.
     */
    @Override
    public Map<String, String> getOptions() {
        // A runtime option wins over a static one with the same key: static {a=1,b=2} with runtime
        // {b=3} gives {a=1,b=3}.
        Map<String, String> options = new HashMap<String, String>(staticOptions);
        options.putAll(runtimeOptions);
        return options;
    }

    @Override
    public void setRuntimeOption(String key, String value) {
        if (value == null) {
            runtimeOptions.remove(key);
        } else {
            runtimeOptions.put(key, value);
        }
    }

    @Override
    public void setStaticOptions(Map<String, String> options) {
        // The given map is kept as it is, not copied; null gives an empty map.
        staticOptions = options != null ? options : new HashMap<String, String>();
    }

    /**
     * Copies of one stage share the given map as their value map; null keeps this context's own.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setMultiInstanceContext(Map settings) {
        if (settings != null) {
            // This context's non-null values go into the shared map only under keys it lacks, so
            // values another copy put there first are kept. From then on, get and set work on the
            // shared map.
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (entry.getValue() != null && !settings.containsKey(entry.getKey())) {
                    settings.put(entry.getKey(), entry.getValue());
                }
            }
            values = settings;
        }
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    // ---- interfaces

    @Override
    public void registerInterface(Class<?> klazz, Object obj) {
        interfaces.put(klazz, obj);
    }

    @Override
    public void replaceInterface(Class<?> klazz, Object obj) {
        interfaces.put(klazz, obj);
    }

    public Object getInterface(Class<?> klazz) {
        return interfaces.get(klazz);
    }

    // ---- ports

    public int getNumberInputPorts() {
        return inputPorts.size();
    }

    public int getNumberOutputPorts() {
        return outputPorts.size();
    }

    public ServerInputPort getInputPort(int index) {
        return inputPorts.get(index);
    }

    public ServerOutputPort getOutputPort(int index) {
        return outputPorts.get(index);
    }

    public ServerInputPort getInputPort(String name) {
        int index = indexOfInput(name);
        return index < 0 ? null : inputPorts.get(index);
    }

    public ServerOutputPort getOutputPort(String name) {
        int index = indexOfOutput(name);
        return index < 0 ? null : outputPorts.get(index);
    }

    public String getInputPortName(int index) {
        return inputPorts.get(index).getPortId();
    }

    public String getOutputPortName(int index) {
        return outputPorts.get(index).getPortId();
    }

    /**
     * A null name matches nothing. When two ports share an id, the first one wins.
     */
    private int indexOfInput(String name) {
        for (int x = 0; x < inputPorts.size(); x++) {
            if (name != null && name.equals(inputPorts.get(x).getPortId())) {
                return x;
            }
        }
        return -1;
    }

    private int indexOfOutput(String name) {
        for (int x = 0; x < outputPorts.size(); x++) {
            if (name != null && name.equals(outputPorts.get(x).getPortId())) {
                return x;
            }
        }
        return -1;
    }

    private int requireInput(String name) {
        int index = indexOfInput(name);
        if (index < 0) {
            throw new IllegalArgumentException("Stage " + stageId + " has no input port " + name);
        }
        return index;
    }

    /**
     * A port that the stage declares and the dataflow leaves out is unconnected: it gets a
     * NullServerOutputPort on first use.
     */
    private synchronized int requireOutput(String name) {
        int index = indexOfOutput(name);
        if (index < 0 && descriptor != null) {
            // Only a name the stage's metadata declares as an output port is accepted. The
            // NullServerOutputPort is appended, so later lookups by that name find it at this new
            // index.
            for (Port port : descriptor.getMetadata().getStageInterface().getOutputPorts()) {
                if (port.getName().equals(name)) {
                    outputPorts.add(new NullServerOutputPort(name));
                    return outputPorts.size() - 1;
                }
            }
        }
        // An unknown name fails, and so does every missing name when the context has no
        // descriptor.
        if (index < 0) {
            throw new IllegalArgumentException("Stage " + stageId + " has no output port " + name);
        }
        return index;
    }

    /**
     * The proxy is linked below the proxies already on the port, right above the channel's port.
     */
    @Override
    public synchronized void addInputPortProxy(int portIndex, InputPortProxy proxy) {
        ServerInputPort top = inputPorts.get(portIndex);
        if (top instanceof InputPortProxy) {
            ((InputPortProxy) top).setInputPort(proxy);
        } else {
            // An unproxied port is wrapped by the proxy, which takes its slot as the outermost
            // port.
            proxy.setInputPort(top);
            inputPorts.set(portIndex, proxy);
        }
    }

    @Override
    public void addInputPortProxy(String portName, InputPortProxy proxy) {
        // requireInput throws on an unknown name; unlike output ports, no placeholder port is
        // made.
        addInputPortProxy(requireInput(portName), proxy);
    }

    @Override
    public synchronized void removeInputPortProxy(int portIndex, Class<? extends InputPortProxy> clazz) {
        ServerInputPort top = inputPorts.get(portIndex);
        // Removes at most one proxy: the outermost one if it is of the class, otherwise the first
        // match further down the chain.
        if (clazz.isInstance(top)) {
            inputPorts.set(portIndex, (ServerInputPort) ((InputPortProxy) top).getProxiedPort());
        } else if (top instanceof InputPortProxy) {
            ((InputPortProxy) top).removePortProxy(clazz);
        }
    }

    @Override
    public void removeInputPortProxy(String portName, Class<? extends InputPortProxy> clazz) {
        removeInputPortProxy(requireInput(portName), clazz);
    }

    @Override
    public synchronized void addOutputPortProxy(int portNumber, OutputPortProxy proxy) {
        ServerOutputPort top = outputPorts.get(portNumber);
        if (top instanceof OutputPortProxy) {
            ((OutputPortProxy) top).setOutputPort(proxy);
        } else {
            proxy.setOutputPort(top);
            outputPorts.set(portNumber, proxy);
        }
    }

    @Override
    public void addOutputPortProxy(String portName, OutputPortProxy outputPortProxy) {
        // Goes through requireOutput, so a port that is declared but not connected gets its
        // NullServerOutputPort before the proxy is added.
        addOutputPortProxy(requireOutput(portName), outputPortProxy);
    }

    @Override
    public synchronized void removeOutputPortProxy(int portIndex, Class<? extends OutputPortProxy> clazz) {
        ServerOutputPort top = outputPorts.get(portIndex);
        if (clazz.isInstance(top)) {
            outputPorts.set(portIndex, (ServerOutputPort) ((OutputPortProxy) top).getProxiedPort());
        } else if (top instanceof OutputPortProxy) {
            ((OutputPortProxy) top).removePortProxy(clazz);
        }
    }

    @Override
    public void removeOutputPortProxy(String portName, Class<? extends OutputPortProxy> clazz) {
        // Like adding a proxy, this can create the placeholder port for a declared port that is
        // not connected.
        removeOutputPortProxy(requireOutput(portName), clazz);
    }

    /**
     * Closes every output port through its proxies; a failure on one port does not keep the
     * others open.
     */
    @Override
    public void closeOutputs() {
        RuntimeException failure = null;
        // Loops over a copy, so a port that requireOutput appends meanwhile does not disturb the
        // loop.
        for (ServerOutputPort port : new ArrayList<ServerOutputPort>(outputPorts)) {
            try {
                port.close();
            } catch (RuntimeException e) {
                // Only the first failure is rethrown, after every port has been tried; later
                // failures are dropped.
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    // ---- lifecycle

    @Override
    public void initialize() {
        // Clears a cancel left over from an earlier run.
        cancelled = false;
        for (ServerInputPort port : inputPorts) {
            port.initialize();
        }
        for (ServerOutputPort port : outputPorts) {
            port.initialize();
        }
        // Statistics are built once and kept across runs; initializeStatistics rebuilds them when
        // called.
        if (statistics == null) {
            initializeStatistics();
        }
    }

    @Override
    public void cleanup() {
        // Runtime options last for one run only. Static options and values stay.
        runtimeOptions.clear();
        lastDataRead = null;
    }

    @Override
    public void initializeStatistics() {
        statistics = new StageStatisticsConfigurer().configureStatistics(this);
    }

    @Override
    public StageStatistics getStatistics() {
        return statistics;
    }

    // ---- monitor

    @Override
    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void startMonitor() {
        // With no monitor set, start and stop do nothing.
        if (monitor != null) {
            monitor.start();
        }
    }

    @Override
    public void stopMonitor() {
        if (monitor != null) {
            monitor.stop();
        }
    }

    // ---- the rest

    @Override
    public Dataflow getDataflow() {
        return dataflow;
    }

    @Override
    public StageRegistration getDescriptor() {
        return descriptor;
    }

    @Override
    public String getStageId() {
        return stageId;
    }

    @Override
    public RunMode getRunMode() {
        // Without a dataflow the run mode is null, so isResourceBundlesEnabled returns false.
        return dataflow != null ? dataflow.getRunMode() : null;
    }

    /**
     * Resource bundles are kept for batch runs, where a job collects them.
     */
    @Override
    public boolean isResourceBundlesEnabled() {
        return getRunMode() == RunMode.BATCH;
    }

    @Override
    public void exceptionThrown(Throwable t) {
        // Passes along the last row read, so the failure can be tied to that row. It needs a
        // dataflow to be set.
        dataflow.exceptionThrown(stageId, lastDataRead, t);
    }

    @Override
    public void setLastDataRead(DataMap data) {
        lastDataRead = data;
    }

    @Override
    public void setNamespace(Namespace namespace) {
        // A null is replaced by an empty Namespace, so getNamespace never returns null.
        this.namespace = namespace != null ? namespace : new Namespace();
    }

    @Override
    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public void setStageClassLoader(ClassLoader classLoader) {
        stageClassLoader = classLoader;
    }

    @Override
    public ClassLoader getStageClassLoader() {
        return stageClassLoader;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        // Volatile, so a cancel set on another thread is seen by the stage's thread. initialize
        // resets it for the next run.
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
