package com.g1.dcg.server.security;

import com.g1.dcg.server.security.web.token.TokenManager;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.CredentialsContainer;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Reads and sets the signed-in user of the current thread (Spring Security's context) and signs
 * users in through the authentication manager. The last instance made is the shared one.
 */
public class SecurityHelper {
    private static volatile SecurityHelper instance;

    private AuthenticationManager authenticationManager;
    private TokenManager tokenManager;
    private UserDetailsService userDetailsService;
    private String systemUsername;

    public SecurityHelper() {
        instance = this;
    }

    public static SecurityHelper getInstance() {
        return instance;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setTokenManager(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    /** The accounts, from which the system account's roles are read. */
    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    /** The account server-to-server calls and system methods are made as (a setting). */
    public void setSystemUsername(String systemUsername) {
        this.systemUsername = systemUsername;
    }

    /** A new token of the system account, for calls to other servers. */
    public String getSystemToken() {
        if (tokenManager == null || systemUsername == null) {
            throw new IllegalStateException("No token manager or system account configured");
        }
        return tokenManager.createToken(systemUsername);
    }

    /** Makes the streaming client send the system account's token. */
    public void authenticateAsSystem(StreamingService streamingService) {
        streamingService.setAuthString("Bearer " + getSystemToken());
    }

    /**
     * Makes the system account, with its roles, the user of this thread in a context of its own,
     * and returns the thread's context before, to be set back with SecurityContextHolder.setContext.
     */
    public SecurityContext loginAsSystem() {
        if (userDetailsService == null || systemUsername == null) {
            throw new IllegalStateException("No accounts or system account configured");
        }
        SecurityContext previous = SecurityContextHolder.getContext();
        UserDetails user = userDetailsService.loadUserByUsername(systemUsername);
        SecurityContext system = SecurityContextHolder.createEmptyContext();
        system.setAuthentication(new UsernamePasswordAuthenticationToken(user.getUsername(), null, user.getAuthorities()));
        SecurityContextHolder.setContext(system);
        return previous;
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /** The current user's name, or null when nobody is signed in. */
    public static String getLoggedInUsername() {
        Authentication auth = getAuthentication();
        return auth == null ? null : auth.getName();
    }

    public boolean isLoggedIn() {
        Authentication auth = getAuthentication();
        return auth != null && auth.isAuthenticated();
    }

    public boolean isAnonymousLogin() {
        return getAuthentication() instanceof AnonymousAuthenticationToken;
    }

    public void setAuthentication(Authentication authentication) {
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }

    /**
     * Authenticates the user; with setContext the result becomes the thread's user, with
     * eraseCredentials the password is dropped from the result.
     */
    public Authentication login(String username, String password, boolean setContext, boolean eraseCredentials)
            throws AuthenticationException {
        if (authenticationManager == null) {
            throw new IllegalStateException("No authentication manager configured");
        }
        Authentication result = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, password));
        if (eraseCredentials && result instanceof CredentialsContainer) {
            ((CredentialsContainer) result).eraseCredentials();
        }
        if (setContext) {
            setAuthentication(result);
        }
        return result;
    }

    public void logout() {
        SecurityContextHolder.clearContext();
    }
}
