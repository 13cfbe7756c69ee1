/*
 * Mutable holder for a working directory, variables, properties and a class path, filled in
 * through setters before use.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.pb.spectrum.platform.server.runtime.core.util.ClassPath;

import java.util.Properties;

public class Environment {
    private String workingDirectory;
    private Properties variables;
    private Properties properties;
    /**
     * Created eagerly and has no setter, so callers add entries to the returned instance. The
     * other fields stay null until set.
     */
    private ClassPath classpath = new ClassPath();

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public Properties getVariables() {
        return variables;
    }

    public void setVariables(Properties variables) {
        this.variables = variables;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public ClassPath getClassPath() {
        return classpath;
    }

}
