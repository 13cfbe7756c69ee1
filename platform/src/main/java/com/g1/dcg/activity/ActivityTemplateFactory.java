package com.g1.dcg.activity;

import com.g1.dcg.stage.ValidationException;

/**
 * Builds an activity template from its configuration, or rejects invalid settings.
 */
public interface ActivityTemplateFactory {
    ActivityTemplate createTemplate(TemplateConfig config) throws ValidationException;
}
