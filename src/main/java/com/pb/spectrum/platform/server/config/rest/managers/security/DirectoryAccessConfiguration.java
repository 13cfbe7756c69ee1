/*
 * Keeps an in-memory set of directory mounts keyed by name, plus an on/off switch. Both are used
 * by REST handlers and, through the provider interface, by the local file server. Every read and
 * change of state goes through a method synchronized on the instance. Invalid or conflicting
 * requests are reported as WebApplicationException with an HTTP status.
 */
package com.pb.spectrum.platform.server.config.rest.managers.security;

import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * The server directories (mounts) that file browsing may reach, and the switch that limits
 * browsing to them. Mounts are kept by name, in the order they were made. The local file server
 * reads the same mounts through LocalSystemConfigurationProvider.
 */
public class DirectoryAccessConfiguration implements LocalSystemConfigurationProvider {

    /**
     * A LinkedHashMap keeps insertion order, and replacing an existing key through updateMount
     * keeps that mount in its original position.
     */
    private final Map<String, RootDirectory> mounts = new LinkedHashMap<String, RootDirectory>();
    private boolean enabled;

    public synchronized List<RootDirectory> list() {
        // Returns a copy, so callers can iterate over it without holding the lock, and changes to
        // the copy leave the mounts unchanged.
        return new ArrayList<RootDirectory>(mounts.values());
    }

    public synchronized RootDirectory getMount(String name) {
        RootDirectory directory = mounts.get(name);
        if (directory == null) {
            // An unknown name becomes HTTP 404.
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return directory;
    }

    public synchronized void createMount(RootDirectory directory) {
        // Validation runs first, so an invalid directory gives 400 even if its name already
        // exists.
        check(directory);
        if (mounts.containsKey(directory.getName())) {
            // Names are compared exactly, so names that differ only in case are separate mounts.
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        mounts.put(directory.getName(), directory);
    }

    public synchronized void updateMount(RootDirectory directory) {
        check(directory);
        if (!mounts.containsKey(directory.getName())) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        mounts.put(directory.getName(), directory);
    }

    /** Deletes the mounts of a comma-separated list of names. */
    public synchronized void deleteMounts(String names) {
        // Names are all checked in a first pass and removed in a second, so one unknown name
        // leaves every mount in place: for "a, x" with only a present, nothing is deleted and 404
        // is thrown.
        List<String> toDelete = new ArrayList<String>();
        // Each part is trimmed; an empty part, as in "a,,b", looks up the empty name, which check
        // never lets in, so the call fails with 404.
        for (String name : names.split(",")) {
            String trimmed = name.trim();
            if (!mounts.containsKey(trimmed)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            toDelete.add(trimmed);
        }
        for (String name : toDelete) {
            mounts.remove(name);
        }
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isMountsEnabled() {
        return isEnabled();
    }

    @Override
    public List<RootDirectory> getLocalSystemRootDirectories() {
        return list();
    }

    private static void check(RootDirectory directory) {
        // The path must name an existing directory at the moment of the call; a file path or a
        // missing directory gives 400.
        if (directory == null || directory.getName() == null || directory.getName().trim().isEmpty()
                || directory.getPath() == null || !new File(directory.getPath()).isDirectory()) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }
}
