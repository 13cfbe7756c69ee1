/*
 * Turns a ports container element, such as input_ports or output_ports, into a list of Port
 * objects, one per port child. Each port gets a name, a label, optional and malformed flags, and a
 * Schema built from its metadata child. The schema's fields come from FieldBuilder and so pass
 * through FieldTypeBuilder down to nested list and group types. StageInterfaceBuilder calls it
 * once for inputs and once for outputs.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortBuilder extends AbstractBuilder
{

    private static final String PORTS = "port";
    private static final String NAME = "name";
    private static final String LABEL = "label";
    private static final String OPTIONAL = "optional";
    private static final String MALFORMED = "malformed";
    private static final String METADATA = "metadata";

    public PortBuilder(Element specElement)
    {
        super(specElement);
    }

    @Override
    public Object build() throws BuildException
    {
        List<Port> portList = new ArrayList<Port>();
        // A null container, such as when the stage has no element of that kind, gives an empty
        // list.
        if (specElement != null) {
            NodeList nodeList = getNodes(specElement, PORTS);
            for (int i = 0; i < nodeList.getLength(); i++) {

                Element currentNode = (Element) nodeList.item(i);

                Port port = new Port();
                // The port is added before it is filled in. The list holds the same object, so the
                // later setters still show in the returned list.
                portList.add(port);
                port.setName(getNodeValue(currentNode, NAME));
                // The port's name is passed as the fallback label for when no label element is
                // present.
                port.setLabel(getNodeValue(currentNode, LABEL, port.getName()));

                String optionalStr = getNodeValue(currentNode, OPTIONAL);
                // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1"
                // makes the port required, and so does a missing optional element.
                if (optionalStr != null) 
                    port.setOptional(Boolean.valueOf(optionalStr));
                else 
                    port.setOptional(false);

                String malformedStr = getNodeValue(currentNode, MALFORMED);
                // Parsed the same way as optional: a missing element or anything other than "true"
                // (ignoring case) gives false.
                if (malformedStr != null)
                  port.setMalformed(Boolean.valueOf(malformedStr));
                else
                  port.setMalformed(Boolean.FALSE);

        			Schema schema = new Schema();

        			Element metaData = (Element)this.getNode(currentNode, METADATA);

        			Element nameElement = (Element)this.getNode(metaData, NAME);
        			// Without a name element under metadata, the schema is named "Row".
        			String schemaname = (nameElement != null) ? nameElement.getTextContent().trim() : "Row";
        			schema.setName(schemaname);

                    @SuppressWarnings("unchecked")
                    ArrayList<Field> fields = getFields(metaData);
        			schema.setFields(fields);

        			port.setSchema(schema);

            }
        }

        return portList;
    }
    
    /**
     * Builds the fields from a port's metadata element
     * @param element
     * @return list of fields
     * @throws BuildException
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Field> getFields(Element element) throws BuildException {
		return (ArrayList<Field>)new FieldBuilder(element).build();
    }
}
