package com.pb.spectrum.api.fileserver;

/** Looks configured file server connections up by name. */
public interface FileServerMetadataProvider {
	/** The connection of that name, or null. */
	FileServerMetadata getFileServerMetadata(String name);
}
