/*
 * The two kinds of resource connection: database or file server.
 */
package com.pb.spectrum.platform.server.config.rest.managers.datasource;

public enum ConnectionType{
	Database,
	FileServer
}
