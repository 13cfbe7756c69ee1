package com.pb.spectrum.platform.server.common.audit.core;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.CodeSignature;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Writes an audit entry for each call of a method marked @Audit, after the call: the annotation's
 * module, level, event, object type and tags, and its object id evaluated over the call's
 * arguments. A call that throws is logged with the exception's message, at ERROR when
 * exceptionConvertsToError. Woven into the classes at build time (the pom's aspectj plugin), so
 * private methods and calls from within the same object count; the server's XML hands it the
 * audit logger through aspectOf().
 */
@Aspect
public class AuditAspect {

    private static final Log log = LogFactory.getLog(AuditAspect.class);

    private final ExpressionParser parser = new SpelExpressionParser();
    private AuditLogger auditLogger;

    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    @Around("execution(* *(..)) && @annotation(audit)")
    public Object audit(ProceedingJoinPoint joinPoint, Audit audit) throws Throwable {
        if (auditLogger == null) {
            return joinPoint.proceed();
        }
        String objectId = objectId(audit, joinPoint);
        Object result;
        try {
            result = joinPoint.proceed();
        } catch (Throwable e) {
            write(audit, audit.exceptionConvertsToError() ? AuditLogger.Level.ERROR : audit.level(), objectId, String.valueOf(e.getMessage()));
            throw e;
        }
        write(audit, audit.level(), objectId, null);
        return result;
    }

    private String objectId(Audit audit, ProceedingJoinPoint joinPoint) {
        StandardEvaluationContext context = new StandardEvaluationContext();
        String[] names = ((CodeSignature) joinPoint.getSignature()).getParameterNames();
        Object[] args = joinPoint.getArgs();
        for (int i = 0; names != null && i < names.length; i++) {
            context.setVariable(names[i], args[i]);
        }
        try {
            return parser.parseExpression(audit.objectId()).getValue(context, String.class);
        } catch (EvaluationException e) {
            log.warn("Audit object id " + audit.objectId() + " of " + joinPoint.getSignature() + " not evaluated: " + e.getMessage());
            return null;
        }
    }

    private void write(Audit audit, AuditLogger.Level level, String objectId, String comment) {
        LogEvent event = new LogEvent(objectId, audit.objectType(), audit.event());
        for (String tag : audit.tags()) {
            event.tag(tag);
        }
        auditLogger.log(audit.module(), level, event, comment);
    }
}
