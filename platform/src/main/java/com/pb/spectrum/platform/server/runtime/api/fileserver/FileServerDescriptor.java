/*
 * Plain mutable bean for one kind of file server, listed by listFileServers and returned by
 * getFileServerDescriptor; it does no checking of its fields.
 */
package com.pb.spectrum.platform.server.runtime.api.fileserver;

/**
 * A kind of file server the runtime can reach: its name, URL protocol and description.
 */
public class FileServerDescriptor {

    private String name;
    /**
     * The URL scheme this kind of server is reached by, stored as given.
     */
    private String protocol;
    private String description;

    public FileServerDescriptor() {
    }

    public FileServerDescriptor(String name, String protocol, String description) {
        this.name = name;
        this.protocol = protocol;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
