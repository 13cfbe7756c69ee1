package com.pb.spectrum.platform.server.common.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its rules on an object and merges their results. A Validator is itself a rule, so
 * validators can be nested.
 */
public class Validator implements ValidationRule {

    private List<ValidationRule> rules = new ArrayList<ValidationRule>();

    public void setRules(List<ValidationRule> rules) {
        this.rules = rules != null ? rules : new ArrayList<ValidationRule>();
    }

    @Override
    public ValidationResults validate(Object obj) {
        ValidationResults results = new ValidationResults();
        for (ValidationRule rule : rules) {
            results.mergeResults(rule.validate(obj));
        }
        return results;
    }
}
