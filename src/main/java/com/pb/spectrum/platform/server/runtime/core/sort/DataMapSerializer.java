package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;

import java.io.IOException;

/** Turns rows into bytes and back, for rows kept in sort indexes and temporary files. */
public interface DataMapSerializer {
    byte[] serialize(DataMap map) throws IOException;

    DataMap deserialize(byte[] data) throws IOException;
}
