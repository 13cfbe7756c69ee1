/*
 * Exposes a single remote object as a resource. Any name returns that object, and properties are
 * always a new empty set. Version and expiration info come from the object only when it implements
 * Versionable or Expirable; otherwise they are null.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.g1.dcg.component.resource.Resource;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;

import java.util.Properties;

public class RemoteBeanResource implements Resource {
	private Object remoteBean;
	private RemoteBeanMetadata metadata;
	
	public RemoteBeanResource(Object remoteBean, RemoteBeanMetadata metadata) {
		this.remoteBean = remoteBean;
		this.metadata = metadata;
	}
	
	@Override
	public VersionInfo getVersionInfo() {
		if (remoteBean instanceof Versionable) {
			return ((Versionable)remoteBean).getVersionInfo();
		}
		
		return null;
	}

	@Override
	public ExpirationInfo getExpirationInfo() {
		if (remoteBean instanceof Expirable) {
			return ((Expirable)remoteBean).getExpirationInfo();
		}
		
		return null;
	}

	/**
	 * The name argument is ignored, so every lookup, even a null one, returns the same object.
	 */
	public Object get(String name) {
		// We only support retrieval of one bean
		return remoteBean;
	}

	public Properties getProperties() {
		// We do not currently support properties
		return new Properties();
	}
	
	public RemoteBeanMetadata getMetadata() {
		return metadata;
	}

}
