package com.g1.dcg.stage;

/**
 * Creates resource bundles for a stage.
 */
public interface ResourceBundleFactory {

    ResourceBundle create(String type, String name) throws ResourceBundlesNotSupportedException;
}
