package com.pb.spectrum.platform.server.common.audit.core;

import com.pb.spectrum.api.audit.log.AuditLogger;

/**
 * Hands out the audit loggers of each product.
 */
public interface AuditLogManager {

    /** The logger factory of a product. */
    AuditLoggerFactory getLoggerFactory(String product);

    /** Creates named audit loggers of one product. */
    interface AuditLoggerFactory {
        AuditLogger getLogger(String name);
    }
}
