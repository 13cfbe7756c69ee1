/*
 * Lets callers look up, list, create, reconfigure and remove a module's resources by name, each
 * resource built from a Properties set, and close the manager; every operation may throw
 * ResourceException.
 */
package com.g1.dcg.component.resource;

import java.util.Collection;
import java.util.Properties;

/** Keeps the resources of one product module by name. */
public interface ResourceManager {
	Resource get(String name) throws ResourceException;

	Collection<Resource> list() throws ResourceException;

	Collection<String> listNames() throws ResourceException;

	Resource create(String name, Properties properties) throws ResourceException;

	void update(String name, Properties properties) throws ResourceException;

	void remove(String name) throws ResourceException;

	void close() throws ResourceException;
}
