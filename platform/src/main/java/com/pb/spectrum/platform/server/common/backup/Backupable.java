package com.pb.spectrum.platform.server.common.backup;

/** Something the backup task backs up. */
public interface Backupable {
    void backup() throws Exception;
}
