/*
 * Keeps registered configurations in a set. Registering an equal configuration twice keeps one
 * copy, and unregistering one that was never registered does nothing.
 */
package com.g1.dcg.server.security.web;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.pb.spectrum.api.security.WebserviceAuthenticationConfiguration;

/** Holds the web service authentication settings that deployed modules register. */
public class WebAuthenticationManagerImpl implements WebAuthenticationManager {

    /**
     * The copy-on-write set lets modules register and unregister from different threads without
     * locks; each change copies the set.
     */
    private final Set<WebserviceAuthenticationConfiguration> configurations = new CopyOnWriteArraySet<>();

    @Override
    public void register(WebserviceAuthenticationConfiguration configuration) {
        configurations.add(configuration);
    }

    @Override
    public void unregister(WebserviceAuthenticationConfiguration configuration) {
        configurations.remove(configuration);
    }
}
