package com.g1.dcg.stage.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** One name/value web-service exposure setting of a stage, such as SOAP.Enabled=true. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ExposureSetting {
	String name();

	String value();
}
