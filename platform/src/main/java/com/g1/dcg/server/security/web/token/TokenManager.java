package com.g1.dcg.server.security.web.token;

import java.util.Collection;
import java.util.List;

/**
 * Issues and keeps the signed security tokens of the users. Refreshing the secret makes every
 * existing token invalid.
 */
public interface TokenManager {

    Collection<TokenMetadata> listTokens();

    List<TokenMetadata> listTokens(String username);

    void revokeToken(String token);

    void revokeTokensForUser(String username);

    void refreshTokenSecret();

    /** Issues a new token for the user. */
    String createToken(String username);
}
