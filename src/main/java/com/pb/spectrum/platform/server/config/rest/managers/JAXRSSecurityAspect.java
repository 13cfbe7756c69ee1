package com.pb.spectrum.platform.server.config.rest.managers;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;

/**
 * Aspect that handles all annotated JAX-RS methods.  It catches security
 * exceptions and translates exceptions to JAX-RS Response objects.
 */
@Aspect
public class JAXRSSecurityAspect {
    @Around("securityAnnotatedMethod()")
    public Object securedMethod(ProceedingJoinPoint pjp) throws Throwable {
        try {
            return pjp.proceed();
        } catch (AuthenticationException e) {
            throw new WebApplicationException(
                    e.getCause(),
                    Response.Status.UNAUTHORIZED);
        } catch (AccessDeniedException e) {
            throw new WebApplicationException(
                    e.getCause(),
                    Response.Status.FORBIDDEN);
        }
    }

    /**
     * Pointcut to match any methods having a JAX-RS @Path annotation.
     */
    @Pointcut("execution(@javax.ws.rs.Path * *.*(..))")
    private void securityAnnotatedMethod() {
    }
}
