package com.g1.dcg.stage;

/**
 * Settings whose schema location can be replaced at run time.
 */
public interface SchemaOverrideProvider {

    void setSchemaOverride(URLProvider urlProvider);
}
