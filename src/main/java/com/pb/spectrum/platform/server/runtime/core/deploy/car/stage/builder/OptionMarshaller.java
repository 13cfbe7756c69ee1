/*
 * Writes an Option as an option element under a parent node, with one child element per property.
 * Optional legal_values and dependent_option blocks follow, then the dependent expression. It uses
 * the same OptionXML tag names as OptionUnmarshaller, so its output has the layout that class
 * reads. Numbers and booleans become text through String.valueOf, so column 3 is written as "3"
 * and a visible option as "true".
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.Marshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.dcg.stage.metadata.DependentOption;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OptionMarshaller extends AbstractMarshaller implements Marshaller<Option>, OptionXML
{
	@Override
	public void marshall(Option opt, Node parentElement) throws MarshallerException {
		Element root = addElement(parentElement, OPTION);
		
		addElement(root, NAME, opt.getName());
		addElement(root, TYPE, opt.getType());
		addElement(root, LABEL, opt.getLabel());
		addElement(root, LABEL_ID, opt.getLabelId());
		addElement(root, DESCRIPTION, opt.getDescription());
		addElement(root, DESCRIPTION_ID, opt.getDescriptionId());
		addElement(root, DEFAULT_VALUE, opt.getDefaultValue());
		addElement(root, MIN_VALUE, opt.getMinValue());
		addElement(root, MAX_VALUE, opt.getMaxValue());
		addElement(root, CATEGORY, opt.getCategoryId());
		addElement(root, GROUP, opt.getGroupId());
		addElement(root, SECTION, opt.getSectionId());
		addElement(root, COLUMN, String.valueOf(opt.getColumn()));
		addElement(root, MULTISELECT, String.valueOf(opt.isMultiselect()));
		addElement(root, PRODUCT, opt.getProduct());
		addElement(root, MODULE, opt.getModule());
		addElement(root, VISIBLE, String.valueOf(opt.isVisible()));
		addElement(root, EXPRESSION, opt.getExpression());

		// Legal values and the dependent option are written only when present. A null list or null
		// dependent option adds no element, but an empty list still adds an empty legal_values
		// element.
		addLegalValuesElement(root, LEGAL_VALUES, opt.getLegalValues());

		addDependentOptionElement(root, DEPENDENT_OPTION_VALUE, opt.getDependentOption());

		addElement(root, DEPENDENT_EXPRESSION_VALUE, opt.getDependentExpression());
	}

	/**
	 * Outputs legal values if there are any
	 * @param root
	 * @param valuesTag
	 * @param legalValues
	 */
	private void addLegalValuesElement(Element root, String valuesTag, List<LegalValue> legalValues){
		if (legalValues != null){
			// No text is passed, since this element only holds the legal_value children added
			// below it.
			Element listElement = addElement(root, valuesTag, null);

			for (LegalValue value : legalValues){
				// Each legal value becomes a legal_value element with value, label and label_id
				// children, the same ones OptionUnmarshaller.getLegalValues reads.
				Element legalElement = addElement(listElement, LEGAL_VALUE, null);

				addElement(legalElement, VALUE, value.getValue());
				addElement(legalElement, LABEL, value.getLabel());
				addElement(legalElement, LABEL_ID, value.getLabelId());
			}
		}
	}

	/**
	 * Outputs a dependent option
	 * @param root
	 * @param tag
	 * @param dependentOption
	 */
	private void addDependentOptionElement(Element root, String tag, DependentOption dependentOption){
		if (dependentOption != null){
			Element marshalledElement = addElement(root, tag, null);

			// Only the name and the enabled value are written, the two properties the unmarshaller
			// reads back into a DependentOption.
			addElement(marshalledElement, NAME, dependentOption.getName());
			addElement(marshalledElement, ENABLED_VALUE, dependentOption.getEnabledValue());
		}
	}
	
	
}
