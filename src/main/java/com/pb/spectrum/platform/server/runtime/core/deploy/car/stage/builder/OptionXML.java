/*
 * Holds the element names shared by OptionMarshaller, OptionUnmarshaller and OptionBuilder, so
 * writing and reading an option use the same tags. As interface fields they are implicitly public,
 * static and final. Changing a value here changes both the XML written and the XML read, so
 * documents that use the old name would no longer be read.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder;

public interface OptionXML
{
	final String OPTION = "option";
	final String NAME = "name";
	final String TYPE = "type";
	final String LABEL = "label";
	final String DESCRIPTION = "description";
	final String DEFAULT_VALUE = "default_value";
	final String READ_ONLY = "read_only";
	final String WRITE_ONLY = "write_only";
	final String MIN_VALUE = "min_value";
	final String MAX_VALUE = "max_value";
	final String CATEGORY = "category_id";
	final String GROUP = "group_id";
	final String SECTION = "section_id";
	final String COLUMN = "column";
	final String MULTISELECT = "multiselect";
	final String PRODUCT = "product";
	final String MODULE = "module";
	final String VISIBLE = "visible";
	final String EXPRESSION = "expression";
	final String LEGAL_VALUES = "legal_values";
	final String LEGAL_VALUE = "legal_value";
	final String VALUE = "value";
	
	final String DEPENDENT_OPTION_VALUE = "dependent_option";
	final String DEPENDENT_EXPRESSION_VALUE = "dependent_expression";
	final String ENABLED_VALUE = "enabled_value";
	
	final String LABEL_ID = "label_id";
	final String DESCRIPTION_ID = "description_id";
}
