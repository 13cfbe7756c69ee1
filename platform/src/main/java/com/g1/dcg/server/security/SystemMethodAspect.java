package com.g1.dcg.server.security;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs each method marked @SystemMethod as the system account (SecurityHelper's), and gives the
 * thread its own user back afterwards: so the scheduler's jobs, the flows' activities and the
 * installers pass the permission checks with nobody signed in. Woven at build time (the pom's
 * aspectj plugin); the server's XML hands it the security helper through aspectOf().
 */
@Aspect
public class SystemMethodAspect {

    private SecurityHelper securityHelper;

    public void setSecurityHelper(SecurityHelper securityHelper) {
        this.securityHelper = securityHelper;
    }

    @Around("execution(* *(..)) && @annotation(com.pb.spectrum.api.security.SystemMethod)")
    public Object runAsSystem(ProceedingJoinPoint joinPoint) throws Throwable {
        if (securityHelper == null) {
            return joinPoint.proceed();
        }
        SecurityContext previous = securityHelper.loginAsSystem();
        try {
            return joinPoint.proceed();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }
}
