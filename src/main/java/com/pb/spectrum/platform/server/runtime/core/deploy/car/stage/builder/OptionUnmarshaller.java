/*
 * Builds an Option from an option element, the reverse of OptionMarshaller. The constructor takes
 * name, type, label and description. Every other property is then set from its own child element.
 * Two helpers read the legal values and the dependent option from their container elements.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.g1.dcg.stage.metadata.DependentOption;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OptionUnmarshaller extends AbstractMarshaller implements Unmarshaller<Option>, OptionXML
{
	//================================================================================
	// Public methods
	//================================================================================
	@Override
	public Option unmarshall(Node optionElement) throws MarshallerException {
		Option option = new Option(getNodeValue(optionElement, NAME),
				getNodeValue(optionElement, TYPE),
				getNodeValue(optionElement, LABEL),
				getNodeValue(optionElement, DESCRIPTION));

		option.setDefaultValue(getStringValue(optionElement, DEFAULT_VALUE));
        option.setMinValue(getNodeValue(optionElement, MIN_VALUE));
        option.setMaxValue(getNodeValue(optionElement, MAX_VALUE));

		// The legal_values container may be absent. Then getLegalValues returns an empty list
		// rather than null, so options read from XML always carry a list.
		option.setLegalValues(getLegalValues((Element)getNode(optionElement, LEGAL_VALUES)));

		option.setCategoryId(getNodeValue(optionElement, CATEGORY));
		option.setGroupId(getNodeValue(optionElement, GROUP));
		option.setSectionId(getNodeValue(optionElement, SECTION));

		// column and multiselect are parsed from text by the inherited helpers. The marshaller
		// writes them with String.valueOf, so an element holding "2" becomes column 2.
		option.setColumn(getIntValue(optionElement, COLUMN));
		option.setMultiselect(getBooleanValue(optionElement, MULTISELECT));
		option.setProduct(getNodeValue(optionElement, PRODUCT));
		option.setModule(getNodeValue(optionElement, MODULE));

		// A missing dependent_option element leaves the dependent option null, whereas missing
		// legal values become an empty list.
		option.setDependentOption(getDependentOption((Element)getNode(optionElement, DEPENDENT_OPTION_VALUE)));
		option.setDependentExpression(getNodeValue(optionElement, DEPENDENT_EXPRESSION_VALUE));
		option.setLabelId(getNodeValue(optionElement, LABEL_ID));
		option.setDescriptionId(getNodeValue(optionElement, DESCRIPTION_ID));
        // An option with no visible element defaults to visible, so leaving the element out keeps
        // the option shown.
        option.setVisible(getBooleanValue(optionElement, VISIBLE, true));
		option.setExpression(getNodeValue(optionElement, EXPRESSION));

		return option;
	}

	//================================================================================
	// Private methods
	//================================================================================
	private ArrayList<LegalValue> getLegalValues(Element legalValuesNode) throws MarshallerException {
		// Each legal_value child becomes one LegalValue built from value, label and label_id, kept
		// in document order; a null container gives an empty list.
		ArrayList<LegalValue> legalValues = new ArrayList<LegalValue>();

		if (legalValuesNode != null) {
			NodeList legalNodes = getNodes(legalValuesNode, LEGAL_VALUE);
			
			for (int i = 0; i < legalNodes.getLength(); i++) {
				Element currentElement = (Element) legalNodes.item(i);
				
				LegalValue currentValue = new LegalValue(getNodeValue(currentElement, VALUE),
						getNodeValue(currentElement, LABEL),
						getNodeValue(currentElement, LABEL_ID));
				
				legalValues.add(currentValue);
			}
		}

		return legalValues;
	}
	
	private DependentOption getDependentOption(Element dependentOptionNode) throws MarshallerException{
		// Returns null, not an empty DependentOption, when the element is absent; the marshaller
		// then writes nothing for it.
		if (dependentOptionNode == null) return null;

		DependentOption dependentOption = new DependentOption();
		String name = getNodeValue(dependentOptionNode, NAME);
		String enabledValue = getStringValue(dependentOptionNode, ENABLED_VALUE);

		dependentOption.setName(name);
		dependentOption.setEnabledValue(enabledValue);

		return dependentOption;
	}



}
