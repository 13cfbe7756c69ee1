package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls are audited. objectId is a SpEL expression over the arguments
 * (for example "#name"); with exceptionConvertsToError a failing call is logged at ERROR.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
    String module();

    AuditLogger.Level level() default AuditLogger.Level.INFO;

    String event();

    String objectId();

    String objectType();

    String[] tags() default {};

    boolean exceptionConvertsToError() default false;
}
