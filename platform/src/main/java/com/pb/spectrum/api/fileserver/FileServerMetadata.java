package com.pb.spectrum.api.fileserver;

/** A configured file server connection: the URL it stands for. */
public interface FileServerMetadata {
	String getUrl();
}
