/*
 * Holds the system sort settings as a serializable bean: two row counts, a compression switch and
 * where nulls sort. A fresh bean already carries usable defaults.
 */
package com.pb.spectrum.platform.server.config.api.sort;

import com.g1.dcg.stage.sort.NullPrecedenceType;

import java.io.Serializable;

/** System sort settings: rows kept in memory, rows per temporary run, compression and null placement. */
public class SortConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A fresh bean keeps 10000 rows in memory. The setter accepts any int, including zero or
     * negative values.
     */
    private int internalCacheSize = 10000;
    /**
     * Ten times the in-memory default, at 100000 rows.
     */
    private int externalCacheSize = 100000;
    /**
     * Compression is on unless it is switched off.
     */
    private boolean useCompressedStream = true;
    /**
     * Defaults to SMALLEST. Setting null is accepted and stored.
     */
    private NullPrecedenceType nullPrecedence = NullPrecedenceType.SMALLEST;

    public int getInternalCacheSize() {
        return internalCacheSize;
    }

    public void setInternalCacheSize(int internalCacheSize) {
        this.internalCacheSize = internalCacheSize;
    }

    public int getExternalCacheSize() {
        return externalCacheSize;
    }

    public void setExternalCacheSize(int externalCacheSize) {
        this.externalCacheSize = externalCacheSize;
    }

    public boolean isUseCompressedStream() {
        return useCompressedStream;
    }

    public void setUseCompressedStream(boolean useCompressedStream) {
        this.useCompressedStream = useCompressedStream;
    }

    public NullPrecedenceType getNullPrecedence() {
        return nullPrecedence;
    }

    public void setNullPrecedence(NullPrecedenceType nullPrecedence) {
        this.nullPrecedence = nullPrecedence;
    }
}
