/*
 * Runs before each REST resource to set a Spring Security Authentication, and after it to clear
 * it. The request side picks one credential by precedence: Basic goes to the
 * AuthenticationManager, Bearer is matched against the TokenManager's current tokens, and with no
 * Authorization header a known session cookie gives a username. Any failure aborts with 401 and a
 * Basic challenge. The response side reads the authentication the request side set and learns or
 * drops session keys from the resource's Set-Cookie headers, in a map shared by all requests.
 */
package com.pb.spectrum.platform.server.rest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

import com.g1.dcg.server.security.web.token.TokenManager;
import com.g1.dcg.server.security.web.token.TokenMetadata;

/**
 * Sign-in for every REST request, set into Spring Security's context for the request's thread:
 * HTTP Basic checked by the authentication manager, a "Bearer" token issued by the token manager,
 * or the session cookie that GET /security/login sets (the filter notes the key of the answer's
 * Set-Cookie for the signed-in user and forgets it when /security/logout expires the cookie).
 * Token and cookie users are read anew from the accounts on each request.
 */
public class BasicAuthenticationFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final String BASIC = "Basic ";
    private static final String BEARER = "Bearer ";
    /**
     * Cookie read on requests and looked for in Set-Cookie answer headers.
     */
    private static final String SESSION_COOKIE = "pb.spectrum.sessionKey";
    /**
     * Cookie value of a logout answer; seeing it drops the request's session instead of storing a
     * new key.
     */
    private static final String DELETED = "deleted";

    /**
     * Session key to username, shared across concurrent requests; the filter methods hold no lock,
     * hence the concurrent map. Entries leave only on a "deleted" answer.
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private AuthenticationManager authenticationManager;
    private UserDetailsService userDetailsService;
    private TokenManager tokenManager;

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    public void setTokenManager(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    public void filter(ContainerRequestContext request) {
        String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        Cookie cookie = request.getCookies().get(SESSION_COOKIE);
        try {
            Authentication authentication;
            // Prefixes are case-sensitive: "basic xyz" matches neither branch and, with a header
            // present, is refused.
            if (header != null && header.startsWith(BASIC)) {
                authentication = authenticationManager.authenticate(basicCredentials(header));
            } else if (header != null && header.startsWith(BEARER)) {
                authentication = signedInUser(tokenUser(header.substring(BEARER.length()).trim()));
            } else if (header == null && cookie != null && sessions.containsKey(cookie.getValue())) {
                authentication = signedInUser(sessions.get(cookie.getValue()));
            } else {
                throw new BadCredentialsException("no credentials");
            }
            SecurityContextHolder.getContext().setAuthentication(authentication);
        } catch (IllegalArgumentException | AuthenticationException e) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Spectrum\"").build());
        }
    }

    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        List<String> setCookies = response.getStringHeaders().get(HttpHeaders.SET_COOKIE);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (setCookies != null && authentication != null) {
            for (String setCookie : setCookies) {
                if (setCookie.startsWith(SESSION_COOKIE + "=")) {
                    // For "pb.spectrum.sessionKey=abc123; Path=/; HttpOnly" the key is "abc123".
                    String key = setCookie.substring(SESSION_COOKIE.length() + 1).split(";")[0].trim();
                    if (DELETED.equals(key)) {
                        // The key to drop is the one the request sent, not the "deleted" value in
                        // the answer.
                        Cookie cookie = request.getCookies().get(SESSION_COOKIE);
                        if (cookie != null) {
                            sessions.remove(cookie.getValue());
                        }
                    } else {
                        // Later requests sending only this cookie act as the user who signed in on
                        // this request.
                        sessions.put(key, authentication.getName());
                    }
                }
            }
        }
        // Cleared after every request so the thread carries no user into the next one.
        SecurityContextHolder.clearContext();
    }

    private static UsernamePasswordAuthenticationToken basicCredentials(String header) {
        // The Basic payload is Base64 of "user:password"; invalid Base64 throws
        // IllegalArgumentException.
        String credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()),
                StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("malformed credentials");
        }
        // Splits at the first colon, so passwords may hold colons: "user1:a:b" gives user "user1"
        // and password "a:b".
        return new UsernamePasswordAuthenticationToken(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    private String tokenUser(String token) {
        // Linear search over the tokens listed now; a token the manager no longer lists is
        // refused.
        for (TokenMetadata metadata : tokenManager.listTokens()) {
            if (metadata.getToken().equals(token)) {
                return metadata.getUsername();
            }
        }
        throw new BadCredentialsException("unknown or expired token");
    }

    /** The account as it is now; a deleted or disabled account is refused. */
    private Authentication signedInUser(String username) {
        UserDetails user = userDetailsService.loadUserByUsername(username);
        if (!user.isEnabled()) {
            throw new DisabledException("account disabled");
        }
        // No credentials kept; authorities come from the account as loaded now.
        return new UsernamePasswordAuthenticationToken(user.getUsername(), null, user.getAuthorities());
    }
}
