/*
 * A client-side interceptor that writes a fixed header map onto each outgoing request and then
 * passes the request on down the execution chain.
 */
package com.pb.spectrum.common.spring.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.MultiValueMap;

/**
 * Sends the given headers on every request, replacing any values the request already has for
 * them.
 */
public class HeaderClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private final MultiValueMap<String, String> headers;

    public HeaderClientHttpRequestInterceptor(MultiValueMap<String, String> headers) {
        // The map is kept by reference, not copied, so entries changed after construction apply to
        // later requests.
        this.headers = headers;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Each value list is copied so the request owns its list and edits to its headers
            // cannot alter the shared map.
            request.getHeaders().put(header.getKey(), new ArrayList<>(header.getValue()));
        }
        return execution.execute(request, body);
    }
}
