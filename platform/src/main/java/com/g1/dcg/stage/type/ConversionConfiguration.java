/*
 * Holds the default conversion settings. The default failure action is FailDataflow, the locale is
 * the JVM default at construction, and the options map starts empty.
 */
package com.g1.dcg.stage.type;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The platform's conversion defaults: failure action, locale and type_converter.* options. */
public class ConversionConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private FailedTransformationAction defaultAction = FailedTransformationAction.FailDataflow;
	/**
	 * Locale.getDefault is read when each instance is built, so a later change of the JVM default
	 * does not reach existing instances.
	 */
	private Locale locale = Locale.getDefault();
	private Map<String, Serializable> options = new HashMap<String, Serializable>();

	public ConversionConfiguration() {
	}

	public ConversionConfiguration(FailedTransformationAction defaultAction, Locale locale, Map<String, Serializable> options) {
		this.defaultAction = defaultAction;
		this.locale = locale;
		// Only options are replaced when null; a null defaultAction or locale is stored as given.
		setOptions(options);
	}

	public FailedTransformationAction getDefaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(FailedTransformationAction defaultAction) {
		this.defaultAction = defaultAction;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Map<String, Serializable> getOptions() {
		return options;
	}

	public void setOptions(Map<String, Serializable> options) {
		this.options = options != null ? options : new HashMap<String, Serializable>();
	}
}
