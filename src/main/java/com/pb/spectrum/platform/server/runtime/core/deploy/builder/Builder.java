/*
 * Declares a single build step that produces an object or fails with BuildException.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.builder;

public interface Builder 
{
    Object build()
        throws BuildException;
}
