/*
 * Creates Settings objects for stages and validates settings strings against them. The private
 * getSettings picks the Settings class from an annotated or remote registration configuration;
 * otherwise it asks the BeanRegistry for a bean named "Settings." followed by the stage name. Both
 * public methods switch the thread context class loader to the loader of the Settings class while
 * initialize runs, and restore it in finally. Both also turn any exception into an error entry.
 * validateStageSettings returns the results, and getSettings throws ValidationException when the
 * results show failure.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.stage.RemoteStageRegistrationConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SettingsFactory {

	private static final Log log = LogFactory.getLog(SettingsFactory.class);

	/**
	 * Used only when the registration is neither annotated nor remote; if setBeanRegistry was
	 * never called, that lookup throws and the callers record the failure as an error.
	 */
	private BeanRegistry registry;

	public void setBeanRegistry(BeanRegistry registry) {

		this.registry = registry;

	}

	/**
	 * 
	 * @param settingsString
	 * @param stageRegistration
	 */
	public ValidationResults validateStageSettings(String settingsString, StageRegistration stageRegistration) {
		// Create a results object to return results
		ValidationResults results = new ValidationResults();
		// Remote registrations return empty results immediately, without creating a Settings
		// object or touching the class loader.
		if (stageRegistration.getConfiguration().isRemote()) {
			// remote settings are not validated here
			return results; // empty results
		}
		// Save the current context class loader
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		try {
			// Create results Settings object and initialize with the string
			Settings settings = null;
			// A null or blank string creates no Settings object, so the results stay empty.
			if (settingsString != null && settingsString.trim().length() > 0) {
				settings = getSettings(stageRegistration);
				// Classes are resolved during initialize through the stage's own loader; the
				// finally block restores the saved loader even when initialize throws.
				Thread.currentThread().setContextClassLoader(settings.getClass().getClassLoader());
				ValidationResults newResults = settings.initialize(settingsString);
				results.mergeResults(newResults);
			}
		} catch (Exception e) {
			// Any failure, including instantiation or a missing bean, becomes an error entry
			// holding e.toString() and is not rethrown.
			handleException(results, e);
		} finally {
			// Restore the previous class loader
			Thread.currentThread().setContextClassLoader(cl);
		}
		return results;
	}

	/**
	 * Creates a properly initialized Settings object or throws a
	 * ValidationException
	 * 
	 * @param settingsString
	 * @param stageRegistration
	 * @return the properly initialized Settings object
	 * @throws ValidationException
	 */
	public Settings getSettings(String settingsString, StageRegistration stageRegistration) throws ValidationException {

		// Create a results object to return results
		ValidationResults results = new ValidationResults();

		// Will hold the settings
		Settings settings = null;

		// Save the current context class loader
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		// For a null or blank string, settings stays null, and null is returned if the empty
		// results report success.
		try {
			// Create results Settings object and initialize with the string
			if (settingsString != null && settingsString.trim().length() > 0) {
				settings = getSettings(stageRegistration);
				Thread.currentThread().setContextClassLoader(settings.getClass().getClassLoader());
				ValidationResults newResults = settings.initialize(settingsString);
				results.mergeResults(newResults);
			}
		} catch (Exception e) {
			// The error is recorded here and then thrown as a ValidationException by the check
			// below.
			handleException(results, e);
		} finally {
			// Restore the previous class loader
			Thread.currentThread().setContextClassLoader(cl);
		}

		// Test the results object for errors
		if (!results.isSuccess()) {
			// The exception carries every error that was gathered, including the string of any
			// caught exception.
			throw new ValidationException(results);
		}

		// Everything was ok, return the settings object
		return settings;
	}

	/**
	 * The stack trace is logged only at debug level; results keep only the exception's string
	 * form.
	 */
	private void handleException(ValidationResults results, Exception e) {
		if (log.isDebugEnabled()) {
			log.debug("Error creating settings", e);
		}
		results.addError(e.toString());
	}

	@SuppressWarnings("unchecked")
	private Settings getSettings(StageRegistration reg) throws InstantiationException, IllegalAccessException {
		StageRegistrationConfiguration config = reg.getConfiguration();
		Settings settings;

		// The isAssignableFrom test also matches subclasses, and the annotated form is checked
		// before the remote one.
		if (AnnotatedStageRegistrationConfiguration.class.isAssignableFrom(config.getClass())) {
			AnnotatedStageRegistrationConfiguration annotationConfig = (AnnotatedStageRegistrationConfiguration) config;
			// newInstance needs an accessible no-argument constructor; otherwise
			// InstantiationException or IllegalAccessException propagates to the caller's catch.
			settings = (Settings) annotationConfig.getSettingsClass().newInstance();
		} else if (RemoteStageRegistrationConfiguration.class.isAssignableFrom(config.getClass())) {
			RemoteStageRegistrationConfiguration remoteConfig = (RemoteStageRegistrationConfiguration) config;
			settings = (Settings) remoteConfig.getSettingsClass().newInstance();
		} else {
			// For example, a stage registered under the name Sort is looked up as the bean
			// "Settings.Sort".
			settings = (Settings) registry.getBean("Settings." + reg.getMetadata().getName());
		}
		return settings;
	}
}
