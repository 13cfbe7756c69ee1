/*
 * Builds the stage interface from a web-service invoker's input parsers and output mapper. The
 * input port collects the fields of each parser in list order. The output port takes the mapper's
 * fields as given. Both ports use the name constants as their name and label.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.StageInterfaceFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One input port whose fields are those the parsers read, in parser order (headers before the
 * body), and one output port with the fields the output mapper writes. A field name read by two
 * parsers is listed once.
 */
public class StageInterfaceFactoryImpl implements StageInterfaceFactory
{
	public static final String INPUT_PORT = "input";
	public static final String OUTPUT_PORT = "output";

	@Override
	public StageInterface create(WebServiceInvokerDefinition definition, List<? extends DataNodeParser> inputParsers,
			Mapper<List<DataMap>> outputMapper)
	{
		List<Field> inputFields = new ArrayList<>();
		// The names seen so far decide duplicates, and the first field with a name wins. For
		// example, parsers with fields [a, b] and [b, c] give a, b, c, where b comes from the
		// first parser.
		List<String> names = new ArrayList<>();
		for (DataNodeParser<?> parser : inputParsers)
		{
			for (Field field : parser.getFields())
			{
				if (!names.contains(field.getName()))
				{
					names.add(field.getName());
					inputFields.add(field);
				}
			}
		}

		StageInterface stageInterface = new StageInterface();
		ArrayList<Port> inputPorts = new ArrayList<>();
		inputPorts.add(createPort(INPUT_PORT, inputFields));
		ArrayList<Port> outputPorts = new ArrayList<>();
		// Output fields are not deduplicated and keep the mapper's order.
		outputPorts.add(createPort(OUTPUT_PORT, outputMapper.getFields()));
		stageInterface.setInputPorts(inputPorts);
		stageInterface.setOutputPorts(outputPorts);
		return stageInterface;
	}

	private Port createPort(String name, List<Field> fields)
	{
		// The schema and the port both take the port name, and fields are added in list order.
		Schema schema = new Schema();
		schema.setName(name);
		for (Field field : fields)
		{
			schema.addField(field);
		}
		Port port = new Port();
		port.setName(name);
		port.setLabel(name);
		port.setSchema(schema);
		return port;
	}
}
