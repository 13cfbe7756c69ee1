/*
 * Passes each GraphProvider call straight to the platform's metadata graph manager, which is
 * injected through the setter. The setter must run before any other method, since the field starts
 * null and every call dereferences it.
 */
package com.pb.spectrum.api.persistence.graph;

import java.util.Map;

import com.pb.spectrum.platform.server.config.core.metadata.graph.MetadataGraphManagerImpl;

/** The graph store handed to deployed modules: the platform's metadata graph. */
public class GraphProviderImpl implements GraphProvider {

    private MetadataGraphManagerImpl metadataGraphManager;

    public void setMetadataGraphManager(MetadataGraphManagerImpl metadataGraphManager) {
        this.metadataGraphManager = metadataGraphManager;
    }

    public Vertex addVertex(String label, Map<String, Object> properties) {
        return metadataGraphManager.addVertex(label, properties);
    }

    public Vertex findVertex(String label, String property, Object value) {
        return metadataGraphManager.findVertex(label, property, value);
    }

    public void removeVertex(Vertex vertex) {
        metadataGraphManager.removeVertex(vertex);
    }
}
