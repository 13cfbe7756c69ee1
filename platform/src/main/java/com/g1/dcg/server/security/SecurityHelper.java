package com.g1.dcg.server.security;

import com.g1.dcg.server.security.web.token.TokenManager;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.CredentialsContainer;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reads and sets the signed-in user of the current thread (Spring Security's context) and signs
 * users in through the authentication manager. The last instance made is the shared one.
 */
public class SecurityHelper {
    private static volatile SecurityHelper instance;

    private AuthenticationManager authenticationManager;
    private TokenManager tokenManager;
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

    /** The account server-to-server calls are made as (a setting). */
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
