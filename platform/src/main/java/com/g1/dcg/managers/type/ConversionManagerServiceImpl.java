package com.g1.dcg.managers.type;

/**
 * Values of the conversion service.
 */
public final class ConversionManagerServiceImpl {

    /** The instant (2012-12-31 13:45:30.678 UTC) used to preview date, time and date-time patterns. */
    public static final long DEFAULT_DATE_VALUE = 1356961530678L;

    private ConversionManagerServiceImpl() {
    }
}
