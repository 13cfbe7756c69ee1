package com.pb.spectrum.platform.server.common.validation;

/**
 * One check of an object (a dataflow definition, a stage definition, a job task ...).
 */
public interface ValidationRule {

    ValidationResults validate(Object obj);
}
