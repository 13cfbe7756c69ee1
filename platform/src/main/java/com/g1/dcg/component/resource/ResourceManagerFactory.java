package com.g1.dcg.component.resource;

/** Builds the resource manager that the metadata describes. */
public interface ResourceManagerFactory {
	ResourceManager create(ResourceMetadata resourceMetadata) throws ResourceException;
}
