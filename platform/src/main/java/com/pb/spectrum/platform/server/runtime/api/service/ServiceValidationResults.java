/*
 * Pairs one service's name with its validation results in a serializable holder, built either
 * fully by the two-argument constructor or empty and filled by the setters.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.ValidationResults;

import java.io.Serializable;

/** The validation results of one service of a dataflow. */
public class ServiceValidationResults implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private ValidationResults validationResults;

    /**
     * Leaves name and validationResults null until the setters fill them.
     */
    public ServiceValidationResults() {
    }

    public ServiceValidationResults(String name, ValidationResults validationResults) {
        this.name = name;
        this.validationResults = validationResults;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ValidationResults getValidationResults() {
        return validationResults;
    }

    public void setValidationResults(ValidationResults validationResults) {
        this.validationResults = validationResults;
    }
}
