/*
 * Visits each stream stage after the dataflow is built and attaches counting proxies for progress
 * reporting. A stage counts as a source when it has no required input ports. It counts as a sink
 * when it has no required output ports and no dynamic outputs. Sources get a proxy on their error
 * port, and sinks get one on their error port plus proxies on every input port when none of their
 * other outputs is connected. Every proxy is added to the monitor, which polls it for counts.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamStageVisitor;

public class JobProgressPortDecorator implements StreamStageVisitor
{
    private JobProgressMonitor jobProgressMonitor;

    public JobProgressPortDecorator(JobProgressMonitor jobProgressMonitor)
    {
        this.jobProgressMonitor = jobProgressMonitor;
    }

    @Override
    public void visit(ServerStageContext context)
    {
        // The source test runs first, so a stage with neither inputs nor outputs is decorated as a
        // source only.
        if (isSource(context))
        {
            decorateSource(context);
        }
        else if (isSink(context))
        {
            decorateSink(context);
        }
    }

    private boolean isSource(ServerStageContext context)
    {
        // a stage without input ports is a source
        int inputPortCount = context.getNumberInputPorts();
        if (inputPortCount == 0)
        {
            return true;
        }
        else
        {
            // if all input ports are optional treat as source
            boolean optional = true;
            for (Port port: context.getDescriptor().getMetadata().getStageInterface().getInputPorts())
            {
                if (!port.isOptional())
                {   
                    optional = false;
                    break;
                }
            }
            return optional;
        }
    }

    private boolean isSink(ServerStageContext context)
    {
        int numberOutputPorts = context.getNumberOutputPorts();
        if (numberOutputPorts == 0)
        {
            return true;
        }
        else if (context.getDescriptor().getMetadata().isAllowDynamicOutputPorts())
        {
            // can't reliably tell if side effects exist
            return false;
        }
        else
        {
            // if all output ports are optional treat as sink
            boolean optional = true;
            for (Port port: context.getDescriptor().getMetadata().getStageInterface().getOutputPorts())
            {
                if (!(port.isOptional()))
                {
                    optional = false;
                    break;
                }
            }
            return optional;
        }
    }

    private void decorateSink(ServerStageContext context)
    {
        boolean isConnected = false;
        // A port named sink_error_port, when present, is skipped, so it neither marks the sink as
        // connected nor gets a proxy.
        OutputPort errorSinkPort = context.getOutputPort("sink_error_port");
        for (int i = 0; i < context.getNumberOutputPorts(); i++)
        {
            OutputPort port = context.getOutputPort(i);
            if (errorSinkPort != null && port.equals(errorSinkPort))
            {
                // We are going to leave this one alone
                // This is in place for handling sinks with sink_error_port
                continue;
            }
            if (port.isConnected())
            {
                isConnected = true;
            }
            // error_port gets a malformed-record proxy; if it is connected it also counts as a
            // connected output and suppresses the input probes below.
            if ("error_port".equals(context.getOutputPortName(i)))
            {
                JobProgressOutputPortProxy outputPortProxy = new JobProgressOutputPortProxy();
                context.addOutputPortProxy("error_port", outputPortProxy);
                jobProgressMonitor.add(outputPortProxy);
            }
        }

        // Example: a writer stage with one input and only an unconnected error_port gets an error
        // proxy and one input proxy, so its reads become succeeded or failed counts.
        if (!isConnected)
        {
            // no output ports are connected - treat as side effect and place probe on inputs
            for (int i = 0; i < context.getNumberInputPorts(); i++)
            {
                JobProgressInputPortProxy inputPortProxy = new JobProgressInputPortProxy();
                context.addInputPortProxy(i, inputPortProxy);
                jobProgressMonitor.add(inputPortProxy);
            }
        }
    }

    private void decorateSource(ServerStageContext context)
    {
        JobProgressOutputPortProxy outputPortProxy = new JobProgressOutputPortProxy();
        // Sources contribute only malformed counts; succeeded and failed counts come from the sink
        // input probes.
        context.addOutputPortProxy("error_port", outputPortProxy);
        jobProgressMonitor.add(outputPortProxy);
    }
}
