/*
 * Keeps the type runtime in step with remote servers. When an entry is added, a service created
 * from that entry lists its type configurations, and each one is converted into a definition tree
 * and registered under the entry's server. Removal unregisters everything registered for that
 * server, and an update removes by the current entry and then adds the new one. All three handlers
 * are synchronized on the processor, so an update's two steps cannot interleave with another
 * handler call on it. Both managers must be set before any entry is processed.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.type;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationListProvider;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * Registration of the type definitions provided by remote servers
 *
 */
public class RemoteServerTypeProcessor implements RemoteServerProcessor {

    private ClassLoaderManager classLoaderManager;

    private TypeRuntimeManager typeRuntimeManager;

    public void setClassLoaderManager(ClassLoaderManager clMgr) {
        this.classLoaderManager = clMgr;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager mgr) {
        this.typeRuntimeManager = mgr;
    }

    @Override
    public synchronized void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
        TypeConfigurationListProvider configProvider = entry.createService(TypeConfigurationListProvider.class);
        Collection<TypeConfiguration> configs = configProvider.getTypeConfigurations();

        for (TypeConfiguration config : configs) {
            // Only top-level configurations are registered here; their children travel inside the
            // returned definition.
            typeRuntimeManager.register(this.convert(entry.getRemoteServer(), config), entry.getRemoteServer());
        }
    }

    @Override
    public synchronized void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
        // Remove runs first so the current entry's definitions are gone before the new ones are
        // registered; if remove throws, the add is skipped.
        processRemoveEntry(currentEntry);
        processAddEntry(newEntry);
    }

    @Override
    public synchronized void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
        typeRuntimeManager.unregisterAll(entry.getRemoteServer());
    }

    private TypeDefinition convert(RemoteServer remoteServer, TypeConfiguration config) {
        // Child definitions are converted recursively and use the same classloader
        TypeDefinition td = new RemoteTypeDefinition(this.classLoaderManager.getClassLoader(), config);

        List<TypeDefinition> children = new ArrayList<TypeDefinition>();
        // A null child list is treated like an empty one, so every definition gets a non-null,
        // possibly empty, child list.
        if (config.getChildTypeConfigurations() != null) {
            for (TypeConfiguration child : config.getChildTypeConfigurations()) {
                children.add(convert(remoteServer, child));
            }
        }
        td.setChildDefinitions(children);

        return td;
    }
}
