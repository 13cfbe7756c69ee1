/*
 * Reads every option child of an options element into a list of Option objects. Each node goes to
 * a single OptionUnmarshaller, which does the work for one option. StageInterfaceBuilder owns one
 * instance and casts the result to ArrayList; the cast holds because the list built here is an
 * ArrayList.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.dcg.stage.metadata.Option;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OptionBuilder extends AbstractMarshaller implements OptionXML
{
	//================================================================================
	// Class data
	//================================================================================

    private static final OptionUnmarshaller unmarshaller = new OptionUnmarshaller(); 

	//================================================================================
	// Public methods
	//================================================================================
	public Object unmarshall(Element optionsElement) throws MarshallerException {
		List<Option> options = new ArrayList<Option>();

		// A missing options element gives an empty list, so a stage without options still gets a
		// non-null list.
		if (optionsElement != null){
			NodeList nodeList = getNodes(optionsElement, OPTION);

			for (int i = 0; i < nodeList.getLength(); i++){
				options.add(unmarshaller.unmarshall(nodeList.item(i)));
			}
		}

		return options;
	}
}
