/*
 * Maps each column data type to a one-byte code and back again. Each code equals the constant's
 * position in declaration order, because both getType methods use the code directly as an index
 * into the values() array. A constant added out of sequence would make those lookups return the
 * wrong type.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

/**
 * Assigned integer values represent our column data types. These are used
 * during serialization to minimize data transmission overhead. The typical
 * Java String representation of a data type could take 10-16 bytes of space to
 * encode. Replacing that with a single byte has the potential to reduce the
 * overall size of the data map by quite a bit. There can be 127 discreet byte
 * values as column types, so this should be a plenty.
 *
 */
public enum DataMapType {
    NULL(0),
    STRING(1),
    OBJECT(2),
    INTEGER(3),
    LONG(4),
    FLOAT(5),
    DOUBLE(6),
    BOOLEAN(7),
    DATE(8),
    DATETIME(9),
    TIME(10),
    BIGDECIMAL(11);

    private final byte value;

    DataMapType(final int value) {
        this.value = (byte) value;
    }

    public byte value() {
        return value;
    }

    private static DataMapType[] values = DataMapType.values();

    public static DataMapType getType(final int value) {
        // A value outside the byte range, such as 200, yields OBJECT. A value inside the range is
        // used as an array index, so it must be one of the declared codes.
        return (value <= Byte.MAX_VALUE && value > Byte.MIN_VALUE) ? values[value] : OBJECT;
    }

    public static DataMapType getType(final byte value) {
        return values[value];
    }
}
