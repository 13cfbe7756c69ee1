/*
 * Makes resource bundles whose output streams are ResourceBundleOutputStream instances. Each
 * stream is tied to the bundle's name and type, the stream name, the shared message sender and the
 * current buffer size. The factory keeps no record of the bundles; each create call returns a new
 * inner RemoteResourceBundle.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.ResourceBundle;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.ResourceBundlesNotSupportedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

import java.io.IOException;
import java.io.OutputStream;

public class RemoteResourceBundleFactory implements ResourceBundleFactory {
	
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	
	/**
	 * The size is read when each stream is created, not when its bundle is, so setBufferSize
	 * affects only streams opened after the call.
	 */
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	private RemoteStageMessageSender sender;
	
	RemoteResourceBundleFactory( RemoteStageMessageSender sender ) {
		this.sender = sender;
	}
	
	public void setBufferSize( int size ) {
		this.bufferSize = size;
	}

	@Override
	public ResourceBundle create( String type, String name ) throws ResourceBundlesNotSupportedException {
		return new RemoteResourceBundle(type,name);
	}
	
	private class RemoteResourceBundle implements ResourceBundle {
		
		private String bundleType;
		private String bundleName;
		
		RemoteResourceBundle( String type, String name ) {
			bundleType = type;
			bundleName = name;
		}
		
		@Override
		public OutputStream createOutputStream( String name ) throws IOException {
			// The bundle name is passed before the type here, the reverse of this class's
			// constructor order.
			return new ResourceBundleOutputStream( bundleName, bundleType, name, sender, bufferSize );
		}
	}
}
