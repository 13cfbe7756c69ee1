package com.pb.spectrum.platform.server.common.archive;

/** Something the archive task archives. */
public interface Archivable {
    void archive() throws Exception;
}
