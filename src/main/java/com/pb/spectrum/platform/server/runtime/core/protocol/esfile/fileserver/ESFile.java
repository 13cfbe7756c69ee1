/*
 * Shared constants for the esfile protocol name and the local file server host.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver;

public interface ESFile
{
    String ESFILE_PROTOCOL = "esfile";
    String LOCAL_FILE_SERVER_HOST = "localhost";
}
