/*
 * Tokens are kept in a map from the full token string to its metadata. Listing first drops expired
 * entries, and revoking a user's tokens goes through that listing. createToken and
 * refreshTokenSecret both synchronize on this instance, so a token signed with the old secret
 * can't be stored after a refresh has cleared the map.
 */
package com.g1.dcg.server.security.web.token;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The issued tokens, kept in memory. A token is the user's name, issue time and a nonce, signed
 * with the current secret (HMAC-SHA256); it is valid while it is kept and not expired.
 * Refreshing the secret drops every token issued with the old one.
 */
public class TokenManagerImpl implements TokenManager {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long LIFETIME_MILLIS = 24L * 60 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, TokenMetadata> tokens = new ConcurrentHashMap<String, TokenMetadata>();
    /**
     * The initializer uses random, so random must stay declared above this field.
     */
    private volatile byte[] secret = newSecret();

    public Collection<TokenMetadata> listTokens() {
        // Expired tokens are removed only here; revoke and create don't prune.
        dropExpired();
        return new ArrayList<TokenMetadata>(tokens.values());
    }

    public List<TokenMetadata> listTokens(String username) {
        List<TokenMetadata> result = new ArrayList<TokenMetadata>();
        for (TokenMetadata metadata : listTokens()) {
            if (metadata.getUsername().equals(username)) {
                result.add(metadata);
            }
        }
        // The order comes from TokenMetadata's own compareTo.
        Collections.sort(result);
        return result;
    }

    public void revokeToken(String token) {
        // Removal is by the exact token string; an unknown token is ignored.
        tokens.remove(token);
    }

    public void revokeTokensForUser(String username) {
        // Going through listTokens also prunes expired tokens first.
        for (TokenMetadata metadata : listTokens(username)) {
            tokens.remove(metadata.getToken());
        }
    }

    public synchronized void refreshTokenSecret() {
        secret = newSecret();
        tokens.clear();
    }

    public synchronized String createToken(String username) {
        Date created = new Date();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The nonce makes two tokens for the same user in the same millisecond differ. URL-safe
        // Base64 without padding leaves only letters, digits, '-' and '_', so '.' can separate the
        // two parts.
        String payload = encoder.encodeToString((username + ":" + created.getTime() + ":" + UUID.randomUUID())
                .getBytes(StandardCharsets.UTF_8));
        // The 32-byte HMAC-SHA256 signature encodes to 43 characters without padding.
        String token = payload + "." + encoder.encodeToString(sign(payload));
        tokens.put(token, new TokenMetadata(token, username, created, new Date(created.getTime() + LIFETIME_MILLIS)));
        return token;
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        // A token counts as expired from its expiry millisecond on, because of the <= comparison.
        tokens.values().removeIf(metadata -> metadata.getExpires().getTime() <= now);
    }

    private byte[] sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Each call builds a new Mac keyed with the secret current at that moment.
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the token", e);
        }
    }

    private byte[] newSecret() {
        // Each secret is 32 fresh bytes from SecureRandom.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return bytes;
    }
}
