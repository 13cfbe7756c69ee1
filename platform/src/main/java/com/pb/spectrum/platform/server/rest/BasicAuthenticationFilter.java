package com.pb.spectrum.platform.server.rest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * HTTP Basic sign-in for every REST request: the credentials are checked by the authentication
 * manager and the result is set into Spring Security's context for the request's thread.
 */
public class BasicAuthenticationFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final String BASIC = "Basic ";

    private AuthenticationManager authenticationManager;

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void filter(ContainerRequestContext request) {
        String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        try {
            if (header == null || !header.startsWith(BASIC)) {
                throw new IllegalArgumentException("no credentials");
            }
            String credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()),
                    StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("malformed credentials");
            }
            SecurityContextHolder.getContext().setAuthentication(authenticationManager.authenticate(
                    new UsernamePasswordAuthenticationToken(credentials.substring(0, colon), credentials.substring(colon + 1))));
        } catch (IllegalArgumentException | AuthenticationException e) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Spectrum\"").build());
        }
    }

    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
    }
}
