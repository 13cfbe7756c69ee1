/*
 * The logger that command output goes through. Its records reach the shell console through the
 * root logger's handlers (the shell puts its own handler there).
 */
package com.pb.spectrum.cli;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class CliLogger {
    private static final String NAME = "com.pb.spectrum.cli.output";

    private CliLogger() {
    }

    /**
     * showInfo lets normal output through; showErrors alone lets only severe records through.
     */
    public static Logger getLogger(boolean showInfo, boolean showErrors) {
        Logger logger = Logger.getLogger(NAME);
        logger.setLevel(showInfo ? Level.INFO : showErrors ? Level.SEVERE : Level.OFF);
        return logger;
    }
}
