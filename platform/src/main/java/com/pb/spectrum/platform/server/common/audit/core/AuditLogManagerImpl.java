package com.pb.spectrum.platform.server.common.audit.core;

import com.pb.spectrum.api.audit.log.AuditLogger;

/** Every product's audit loggers write to the server's one audit log. */
public class AuditLogManagerImpl implements AuditLogManager {

    private AuditLogger auditLogger;

    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    @Override
    public AuditLoggerFactory getLoggerFactory(String product) {
        return name -> auditLogger;
    }
}
