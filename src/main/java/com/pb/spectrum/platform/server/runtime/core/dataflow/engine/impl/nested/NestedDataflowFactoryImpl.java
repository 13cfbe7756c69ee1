/*
 * Creates the nested dataflow for a stage that runs an embedded dataflow, building the underlying
 * process only once and reusing it. On the first call the ports factory wraps the given parent
 * ports in proxies, and the channel factory links those proxies to channels named in the embedded
 * definition. The runtime manager then builds a process from those channels, which is marked as a
 * child of the parent dataflow, post-built with a local-file check and wrapped in
 * NestedDataflowImpl. Later calls ignore the ports and settings passed in, reinitialize the
 * iteration port proxy, and return the same instance.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.platform.nested.NestedDataflow;
import com.g1.dcg.platform.nested.NestedDataflowFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.nested.NestedDataflowIteratorSettings;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies.IterationInputPortProxy;

import java.util.List;

/**
 * Creates a NestedDataflow providing the necessary glue logic to wire
 * the nested Dataflow between the parent Dataflow and the sub Dataflow
 */
public class NestedDataflowFactoryImpl implements NestedDataflowFactory {

    private Namespace namespace;
    private DataflowVersionDefinition dataflowVersionDefinition;
    private List<DataflowDecorator> decorators;
    private DataflowRuntimeManager dataflowRuntimeManager;
    private Dataflow parentDataflow;
    /**
     * Null until the first create succeeds; if building fails the field stays null, so the next
     * call tries to build again.
     */
    private NestedDataflow nestedDataflow;

    public NestedDataflowFactoryImpl(Dataflow parent, Namespace namespace, DataflowVersionDefinition dataflowVersionDefinition,
            List<DataflowDecorator> decorators, DataflowRuntimeManager dataflowRuntimeManager) {
        parentDataflow = parent;
        this.namespace = namespace;
        this.dataflowVersionDefinition = dataflowVersionDefinition;
        this.decorators = decorators;
        this.dataflowRuntimeManager = dataflowRuntimeManager;
    }

    @Override
    public NestedDataflow create(List<InputPort> inputPorts, List<OutputPort> outputPorts, NestedDataflowIteratorSettings iteratorSettings) {

        // Lazy initialization of the NestedDataflow. Iterating dataflows will call this method once for each iteration.
        // However, we just need to build a single Dataflow whose internals proxy over many of the ports on the iteration.
        // So we keep a reference to the nestedDataflow, and on each subsequent iteration just reset the Dataflow iterator port.

        if (nestedDataflow == null) {
            try {

                // The nested dataflow proxies gain access to the original dataflow ports
                NestedDataflowPortsFactory nestedDataflowPortsFactory = new NestedDataflowPortsFactory(dataflowVersionDefinition.getName());
                // Proxies are created from the ports and iterator settings of this first call only
                // and are reused for every later iteration.
                NestedDataflowPorts proxies = nestedDataflowPortsFactory.create(inputPorts, outputPorts, iteratorSettings);

                // We then wire the various proxies to the channels inside the nested Dataflow
                NestedDataflowChannelFactory channelFactory = new NestedDataflowChannelFactory(namespace, dataflowVersionDefinition, proxies);

                // Build the Dataflow Process directly and run its lifecycle steps in order
                List<Channel> inputChannels = channelFactory.createInputChannels();
                // Both channel lists must exist before the process is created, since they are
                // passed into createDataflowProcess.
                List<Channel> outputChannels = channelFactory.createOutputChannels();
                DataflowProcess dataflowProcess = dataflowRuntimeManager.createDataflowProcess(namespace, dataflowVersionDefinition,
                        decorators, inputChannels, outputChannels, null);
                // The parent dataflow and context values are set before postBuild so they are in
                // place while the post-build visitors run.
                dataflowProcess.setParentDataflow(parentDataflow);
                // The JobID context value is the nested process's own id.
                dataflowProcess.addContextValue("JobID", dataflowProcess.getProcessId());
                // Registered before postBuild so it runs during that step and rejects embedded
                // flows that declare local files.
                dataflowProcess.addPostBuildVisitor(new LocalFileVisitor());
                dataflowProcess.postBuild();
                // The process is flagged as not top level only after postBuild has finished.
                dataflowProcess.setTopLevelProcess(false);
                nestedDataflow = new NestedDataflowImpl(dataflowProcess, proxies);
            }
            catch (Exception e) {
                // Any exception from the build, including validation failures, is rethrown wrapped
                // in DataflowRuntimeException.
                throw new DataflowRuntimeException(e);
            }
        }
        else {
            // Reset the iteration port but otherwise do nothing
            ((IterationInputPortProxy)nestedDataflow.getIterationPort()).initialize();
        }
        return nestedDataflow;
    }
}
