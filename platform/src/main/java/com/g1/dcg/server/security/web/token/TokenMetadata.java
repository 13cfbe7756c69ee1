/*
 * Holds the facts of one issued token as a mutable bean, with a no-argument constructor and
 * setters next to the full constructor. Instances sort by user name, then by creation time.
 */
package com.g1.dcg.server.security.web.token;

import java.util.Date;

/**
 * What is known of an issued security token: the token, its user and when it was issued and
 * expires. Ordered by user, then by issue time.
 */
public class TokenMetadata implements Comparable<TokenMetadata> {

    private String token;
    private String username;
    private Date created;
    private Date expires;

    public TokenMetadata() {
    }

    public TokenMetadata(String token, String username, Date created, Date expires) {
        this.token = token;
        this.username = username;
        this.created = created;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    @Override
    public int compareTo(TokenMetadata other) {
        // String.valueOf turns a null user name into the text "null", so a null name is compared
        // as that word instead of throwing.
        int result = String.valueOf(username).compareTo(String.valueOf(other.username));
        // Creation times break a tie only when both are set; if either is null, two tokens of the
        // same user compare as 0.
        if (result == 0 && created != null && other.created != null) {
            result = created.compareTo(other.created);
        }
        return result;
    }
}
