/*
 * Keeps the class loader manager's registry in step with remote server entries. An add builds a
 * loader for the entry through RemoteClassLoaderFactory and registers it under the entry's class
 * loader name. An update replaces that registration, and a removal drops it. setClassLoaderManager
 * must be called before any process method, because all three use the manager.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.classloader;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteClassLoaderFactory;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;

public class RemoteServerClassLoaderProcessor implements RemoteServerProcessor {
	
	private ClassLoaderManager classLoaderManager;
	private RemoteClassLoaderFactory classLoaderFactory = new RemoteClassLoaderFactory();

	public void setClassLoaderManager(ClassLoaderManager clMgr) {
		this.classLoaderManager = clMgr;
	}
	
	@Override
	public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
		String clName = entry.getClassLoaderName();
		classLoaderManager.register(clName, classLoaderFactory.getClassLoader(entry, null));
	}

	@Override
	public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
		String clName = newEntry.getClassLoaderName();
		// Unregistering first means the name ends up holding only the loader built from newEntry.
		// The current entry's name is unregistered and the new entry's name is registered.
		classLoaderManager.unregister(currentEntry.getClassLoaderName());
		classLoaderManager.register(clName, classLoaderFactory.getClassLoader(newEntry, null));
	}

	@Override
	public void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
		String clName = entry.getClassLoaderName();
		classLoaderManager.unregister(clName);
	}

}
