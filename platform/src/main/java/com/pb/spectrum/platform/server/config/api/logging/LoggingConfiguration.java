/*
 * Holds one logger's setting as three plain strings; nothing here checks that the level is a known
 * level name. It is serializable with a fixed version id.
 */
package com.pb.spectrum.platform.server.config.api.logging;

import java.io.Serializable;

/** The log level of one logger: its label (a service name or "System"), logger name and level. */
public class LoggingConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private String label;
    private String logName;
    private String level;

    public LoggingConfiguration() {
    }

    /**
     * Fills all three fields at once, e.g. label "System", logName "com.example.Foo" and level
     * "DEBUG"; the no-argument constructor leaves every field null until its setter runs.
     */
    public LoggingConfiguration(String label, String logName, String level) {
        this.label = label;
        this.logName = logName;
        this.level = level;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
