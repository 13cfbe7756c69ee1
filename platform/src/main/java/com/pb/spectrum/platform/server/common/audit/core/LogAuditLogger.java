/*
 * Both log methods end in the four-argument form, since the three-argument one passes a null
 * comment through a virtual call, so a subclass that overrides only the four-argument form, as
 * AuditLogStore does, sees events from either entry point.
 */
package com.pb.spectrum.platform.server.common.audit.core;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes audit events to the server log (category "audit"): module, signed-in user, event and
 * comment, at the event's level.
 */
public class LogAuditLogger implements AuditLogger {

    private static final Log log = LogFactory.getLog("audit");

    @Override
    public void log(String module, Level level, LogEvent event) {
        log(module, level, event, null);
    }

    @Override
    public void log(String module, Level level, LogEvent event, String comment) {
        // For module "Jobs", user "admin" and comment "done" this gives "Jobs [admin] " plus the
        // event's toString plus ": done"; a null comment adds no suffix.
        String text = module + " [" + SecurityHelper.getLoggedInUsername() + "] " + event + (comment == null ? "" : ": " + comment);
        if (level == Level.ERROR) {
            log.error(text);
        } else if (level == Level.WARN) {
            log.warn(text);
        } else {
            // Every level other than ERROR and WARN, null included, is written at info.
            log.info(text);
        }
    }
}
