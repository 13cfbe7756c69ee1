/*
 * Builds one credentials provider scoped to a host and port and makes it the HttpClient's default.
 * Each request then gets a fresh context with an auth cache already holding a Basic scheme, so
 * credentials go out with the first request.
 */
package com.pb.spectrum.common.spring.web;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * An HttpComponents request factory that sends HTTP Basic credentials for the given host and
 * port (-1: any port) with the first request, without waiting for a challenge.
 */
public class BasicAuthHttpComponentsClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {

    /**
     * The same provider the client was built with, kept so that each per-request context can carry
     * it as well.
     */
    private final CredentialsProvider credentialsProvider;

    public BasicAuthHttpComponentsClientHttpRequestFactory(String host, int port, String username, String password) {
        this(credentials(host, port, username, password));
    }

    /**
     * Takes a ready-made provider because the call to super must come first; chaining through this
     * lets one instance reach both the client and the field.
     */
    private BasicAuthHttpComponentsClientHttpRequestFactory(CredentialsProvider credentialsProvider) {
        super(HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build());
        this.credentialsProvider = credentialsProvider;
    }

    private static CredentialsProvider credentials(String host, int port, String username, String password) {
        CredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
        return provider;
    }

    @Override
    protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
        AuthCache authCache = new BasicAuthCache();
        // Caching a BasicScheme under the request's own scheme, host and port makes the client
        // attach credentials without first getting a 401. They are sent only when the provider's
        // AuthScope matches that host. A new cache for each request keeps contexts apart.
        authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), new BasicScheme());
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credentialsProvider);
        context.setAuthCache(authCache);
        return context;
    }
}
