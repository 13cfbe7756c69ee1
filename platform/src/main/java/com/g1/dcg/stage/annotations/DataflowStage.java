package com.g1.dcg.stage.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Stage class to be registered as a dataflow stage, with the metadata that describes it.
 * stageInterface and serviceExposureSettings name class path XML resources; empty means the
 * default resources next to the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataflowStage {

	/** The settingsClass value meaning that the stage has no settings class. */
	final class DEFAULT_CLASS {
		private DEFAULT_CLASS() {
		}
	}

	String name();

	String version() default "";

	boolean isPalette() default true;

	boolean isService() default false;

	boolean isPassthrough() default true;

	boolean isReportable() default false;

	boolean remotable() default true;

	boolean allowDynamicInputPorts() default false;

	boolean allowDynamicOutputPorts() default false;

	String licenseModule() default "";

	String stageInterface() default "";

	String serviceExposureSettings() default "";

	ExposureSetting[] exposureSettings() default {};

	String[] tables() default {};

	Class<?> settingsClass() default DEFAULT_CLASS.class;
}
