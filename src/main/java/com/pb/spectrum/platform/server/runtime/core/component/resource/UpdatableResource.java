package com.pb.spectrum.platform.server.runtime.core.component.resource;

/**
 * Marks a resource whose configuration can change while it exists: an update replaces it with a
 * new instance built from the new properties.
 */
public interface UpdatableResource {
}
