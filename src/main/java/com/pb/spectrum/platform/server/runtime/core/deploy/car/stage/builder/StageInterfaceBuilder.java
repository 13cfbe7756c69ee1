/*
 * Reads a stage interface description into a StageInterface: its name, its input and output ports
 * through PortBuilder, and its options through OptionBuilder. It can start from an XML string or
 * from an element already parsed. build then reads children of specElement in the order name,
 * inputs, outputs, options.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.cdq.util.xml.MarshallerException;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class StageInterfaceBuilder extends AbstractBuilder
{

    private static final String NAME = "@name";
    private static final String INPUT_PORTS = "input_ports";
    private static final String OUTPUT_PORTS = "output_ports";
    private static final String OPTIONS = "options";

    private OptionBuilder optionBuilder = new OptionBuilder();

    public StageInterfaceBuilder(String xml) throws BuildException
    {
        super(xml);
    }

    public StageInterfaceBuilder(Element specElement)
    {
        super(specElement);
    }

    @Override
    public Object build() throws BuildException
    {
        StageInterface compIface = new StageInterface();
        // Any failure, including a MarshallerException from the options, is wrapped in a
        // BuildException. Callers therefore handle one exception type and never receive a partly
        // filled StageInterface.
        try {
            String interfaceName = getNodeValue(NAME);
            compIface.setName(interfaceName);
            compIface.setInputPorts(getInputPorts());
            compIface.setOutputPorts(getOutputPorts());
            compIface.setOptions(getOptions());
            return compIface;
        }
        catch (Exception e) {
            throw new BuildException(e);
        }
    }

    private ArrayList<Port> getInputPorts() throws BuildException 
    {
        Element inputsNode = (Element)getNode(specElement,INPUT_PORTS);
        // A missing input_ports element reaches PortBuilder as null and gives an empty list. The
        // cast holds because PortBuilder always returns an ArrayList.
        return (ArrayList<Port>)new PortBuilder(inputsNode).build();
    }

    private ArrayList<Port> getOutputPorts() throws BuildException 
    {
        Element outputsNode = (Element) getNode(specElement, OUTPUT_PORTS);
        // Handled the same way as the inputs, using the output_ports element.
        return (ArrayList<Port>)new PortBuilder(outputsNode).build();
    }

    private ArrayList<Option> getOptions() throws MarshallerException 
    {
        Element optionsNode = (Element)getNode(specElement, OPTIONS);
        // OptionBuilder returns an ArrayList, empty when there is no options element, so the cast
        // does not fail.
        return (ArrayList<Option>)optionBuilder.unmarshall(optionsNode);
    }

}
