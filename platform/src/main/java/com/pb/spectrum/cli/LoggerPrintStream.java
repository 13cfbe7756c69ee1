/*
 * A PrintStream whose every line becomes an INFO record of a logger, so that command output takes
 * the same way to the console as the shell's messages. close() only flushes.
 */
package com.pb.spectrum.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class LoggerPrintStream extends PrintStream {

    public LoggerPrintStream(Logger logger) {
        super(new LineBuffer(logger), true);
    }

    @Override
    public void close() {
        flush();
    }

    private static class LineBuffer extends ByteArrayOutputStream {
        private final Logger logger;

        LineBuffer(Logger logger) {
            this.logger = logger;
        }

        @Override
        public synchronized void flush() {
            String text = new String(toByteArray(), StandardCharsets.UTF_8);
            reset();
            if (text.endsWith("\n")) {
                text = text.substring(0, text.length() - (text.endsWith("\r\n") ? 2 : 1));
            }
            if (!text.isEmpty()) {
                logger.info(text);
            }
        }
    }
}
