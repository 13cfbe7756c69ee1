/*
 * Checked exception that TemplateEngine raises when a template cannot be merged; its constructors
 * mirror those of Exception.
 */
package com.g1.cdq.util.velocity;

public class TemplateException extends Exception {
    private static final long serialVersionUID = 1L;

    public TemplateException() {
        super();
    }

    public TemplateException(String message) {
        super(message);
    }

    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }

    public TemplateException(Throwable cause) {
        super(cause);
    }
}
