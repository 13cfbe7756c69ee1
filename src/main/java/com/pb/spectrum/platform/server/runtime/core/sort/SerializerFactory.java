package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMapFactory;

/** Makes the row serializer sorters use for the rows they keep. */
public final class SerializerFactory {
    private SerializerFactory() {
    }

    public static DataMapSerializer createSerializer(DataMapFactory dataMapFactory) {
        return new ObjectDataMapSerializer(dataMapFactory);
    }
}
