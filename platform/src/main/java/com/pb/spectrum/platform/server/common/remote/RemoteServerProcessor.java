package com.pb.spectrum.platform.server.common.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * Brings one kind of remote server content (stages, types, services...) into this server.
 */
public interface RemoteServerProcessor {

    void processAddEntry(RemoteServerEntry entry) throws SpectrumException;

    void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException;

    void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException;
}
