/*
 * Builds an FSConnection from a file server connection by copying its id, name and URL.
 */
package com.pb.spectrum.platform.server.config.rest.common.datasource.fileserver;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;

public class FSConnectionFactory {
	public FSConnection createConnection(FileServerConnection fileServerConnectionConnection) {
		return new FSConnection(fileServerConnectionConnection.getId(), fileServerConnectionConnection.getName(), fileServerConnectionConnection.getUrl());
	}

}
