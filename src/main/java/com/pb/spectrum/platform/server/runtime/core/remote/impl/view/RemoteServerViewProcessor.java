/*
 * Mirrors a remote server's view resources into the local web view configuration. On add, a
 * provider service created from the entry lists its resources, and they are registered with the
 * local provider. On removal, resources are unregistered by using the remote server's name as the
 * location. An update removes by the current entry and then adds the new one.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.view;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;

import java.util.Set;

/**
 *
 * RemoteServerEntry view configuration handling
 *
 */
public class RemoteServerViewProcessor implements RemoteServerProcessor {

    private WebViewConfigurationProvider webViewConfigurationProvider;

    public void setWebViewConfigurationProvider(WebViewConfigurationProvider webViewConfigurationProvider) {
        this.webViewConfigurationProvider = webViewConfigurationProvider;
    }

    @Override
    public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
        WebViewConfigurationProvider remoteWebViewConfigurationProvider = entry.createService(WebViewConfigurationProvider.class);
        Set<CarViewResource> resources = remoteWebViewConfigurationProvider.listCarViewResources();

        webViewConfigurationProvider.registerCarViewResources(resources);
    }

    @Override
    public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
        // Removing first clears the current entry's resources before the new entry's set is
        // registered; if remove throws, the add is skipped.
        processRemoveEntry(currentEntry);
        processAddEntry(newEntry);
    }

    @Override
    public void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
        webViewConfigurationProvider.unregisterCarViewResourcesByLocation(entry.getRemoteServer().getName());
    }

}
