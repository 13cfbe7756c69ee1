/*
 * Describes one stage setting as JAXB-bound data: its identity, display text and message ids,
 * default and bounds, legal values, layout position and dependency on another option. Most members
 * are plain accessors. isValidValue checks a candidate value against the legal values and the
 * numeric bounds, using isLegal and toNumber.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/** A setting of a stage: its name, type, labels, default, limits, legal values and layout. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Option implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String label;
	@XmlElement(name = "label_id")
	private String labelId;
	private String description;
	@XmlElement(name = "description_id")
	private String descriptionId;
	@XmlElement(name = "default_value")
	private String defaultValue;
	/**
	 * Bounds are kept as text. isValidValue uses a bound only when it parses as a decimal number,
	 * so a bound such as abc is ignored.
	 */
	@XmlElement(name = "min_value")
	private String minValue;
	@XmlElement(name = "max_value")
	private String maxValue;
	/**
	 * Legal values are wrapped in a legal_values element with one legal_value per entry. The list
	 * starts empty, and an empty list lets any value pass that check.
	 */
	@XmlElementWrapper(name = "legal_values")
	@XmlElement(name = "legal_value")
	private List<LegalValue> legalValues = new ArrayList<LegalValue>();
	@XmlElement(name = "category_id")
	private String categoryId;
	@XmlElement(name = "group_id")
	private String groupId;
	@XmlElement(name = "section_id")
	private String sectionId;
	private int column;
	private boolean multiselect;
	private String product;
	private String module;
	/**
	 * Options are visible unless the XML or a setter says otherwise; column and multiselect
	 * default to 0 and false.
	 */
	private boolean visible = true;
	private String expression;
	@XmlElement(name = "dependent_option")
	private DependentOption dependentOption;
	@XmlElement(name = "dependent_expression")
	private String dependentExpression;

	public Option() {
	}

	public Option(String name, String type, String label, String description) {
		this.name = name;
		this.type = type;
		this.label = label;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelId() {
		return labelId;
	}

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionId() {
		return descriptionId;
	}

	public void setDescriptionId(String descriptionId) {
		this.descriptionId = descriptionId;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public List<LegalValue> getLegalValues() {
		return legalValues;
	}

	/**
	 * A null list is allowed and skips the legal-value check in isValidValue, but addLegalValue
	 * needs the list to be non-null.
	 */
	public void setLegalValues(List<LegalValue> legalValues) {
		this.legalValues = legalValues;
	}

	public void addLegalValue(LegalValue legalValue) {
		this.legalValues.add(legalValue);
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public boolean isMultiselect() {
		return multiselect;
	}

	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public DependentOption getDependentOption() {
		return dependentOption;
	}

	public void setDependentOption(DependentOption dependentOption) {
		this.dependentOption = dependentOption;
	}

	public String getDependentExpression() {
		return dependentExpression;
	}

	public void setDependentExpression(String dependentExpression) {
		this.dependentExpression = dependentExpression;
	}

	/**
	 * Whether the value may be given to this option: one of the legal values when there are
	 * any (each comma separated part for a multiselect option), and within the minimum and
	 * maximum when they are numbers.
	 */
	public boolean isValidValue(String value) {
		// Null never validates, even when no legal values or bounds are set.
		if (value == null) {
			return false;
		}
		if (legalValues != null && !legalValues.isEmpty()) {
			// A multiselect value is split on commas and each part trimmed, so " A, B" passes with
			// legal values A and B. A single value is compared untrimmed. Inner empty parts are
			// checked too, so "A,,B" fails unless an empty legal value exists. Trailing empty
			// parts are dropped by split, so "A,B," passes.
			String[] parts = multiselect ? value.split(",") : new String[] {value};
			for (String part : parts) {
				if (!isLegal(multiselect ? part.trim() : part)) {
					return false;
				}
			}
		}
		BigDecimal min = toNumber(minValue);
		BigDecimal max = toNumber(maxValue);
		// Bounds apply to the whole value, not to each part, so a multiselect value under numeric
		// bounds must also parse as one number.
		if (min != null || max != null) {
			try {
				// Comparison uses compareTo, so 5.0 equals 5 and both bounds are inclusive; with
				// min 1 and max 10, the value 10 passes and 10.5 fails.
				BigDecimal number = new BigDecimal(value.trim());
				if (min != null && number.compareTo(min) < 0) {
					return false;
				}
				if (max != null && number.compareTo(max) > 0) {
					return false;
				}
			} catch (NumberFormatException e) {
				// Text that is not a number fails as soon as any bound is numeric.
				return false;
			}
		}
		return true;
	}

	private boolean isLegal(String value) {
		for (LegalValue legal : legalValues) {
			if (value.equals(legal.getValue())) {
				return true;
			}
		}
		return false;
	}

	private static BigDecimal toNumber(String bound) {
		if (bound == null) {
			return null;
		}
		try {
			// Trimming lets a bound written with spaces, such as " 10 ", still count.
			return new BigDecimal(bound.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
