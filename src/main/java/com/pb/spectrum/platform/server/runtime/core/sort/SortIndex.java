/*
 * Holds one row for an external sort: the row's serialized bytes, its sort keys, and each column's
 * direction and null placement, and it orders rows by those keys in compareTo. Keys are built from
 * a DataMap by converting string values to each SortColumn's type, or are read back from a stream.
 * write and read must get the same SortColumn array, because each key's encoding is chosen by the
 * column's type code and the stream carries no type tags. writeEndOfRun ends a run, and read turns
 * that marker into an instance flagged endOfRun that has no data and only null keys.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;
import com.g1.dcg.stage.sort.TrimType;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang.ArrayUtils;

public class SortIndex implements Comparable, Serializable {
    /**
     * Set only by read, when the stream's leading flag is true.
     */
    private boolean endOfRun;
    /**
     * Serialized row bytes. serialize overwrites them from dataMap when a map is held, and
     * deserialize rebuilds dataMap from them.
     */
    private byte[] data;
    /**
     * Row the keys came from. Only the DataMap constructor or deserialize sets it, so instances
     * returned by read start without it.
     */
    private DataMap dataMap;
    /**
     * write emits these values' milliseconds for null date keys (DATE) and null datetime keys
     * (DATETIME, which pairs DATE with the all-zero TIME).
     */
    private static final Date DATE = new Date(1899, 12, 30);
    private static final Time TIME = new Time(0, 0, 0.0);
    private static final DateTime DATETIME = new DateTime(DATE, TIME);
    /**
     * One key per sort column, in column order. An entry is null when the row's value was missing
     * or null, or after read when a string, boolean or time column was written with its null flag.
     */
    private Comparable[] keys;

    /**
     * Direction for each column as used by getOrderedResult: 1 keeps a key comparison's sign and
     * -1 reverses it. Because these two fields are transient, Java serialization drops them, and
     * they stay null after deserialization until the setters run.
     */
    transient int[] orders;
    transient NullPrecedenceType[] nullPrecedences;

    public SortIndex() {
        this.dataMap = null;
    }

    /**
     * Leaves nullPrecedences unset, so compareTo throws NullPointerException when exactly one of a
     * column's keys is null, unless setNullPrecedences is called first.
     */
    public SortIndex(byte[] data, Comparable[] keys, int[] orders) {
        this.data = data;
        this.keys = keys;
        this.orders = orders;
        this.dataMap = null;
    }

    public SortIndex(byte[] data, Comparable[] keys, int[] orders, NullPrecedenceType[] nullPrecedences) {
        this.data = data;
        this.keys = keys;
        this.orders = orders;
        this.dataMap = null;
        this.nullPrecedences = nullPrecedences;
    }

    /**
     * getKeys runs inside this(...) before any field is assigned, so a conversion failure surfaces
     * as SortException before the object is usable. nullPrecedences is filled from sortColumns in
     * the same order as keys.
     */
    public SortIndex(byte[] data, DataMap dataMap, SortColumn[] sortColumns, int[] orders) throws SortException {
        this(data, getKeys(dataMap, sortColumns), orders);
        this.dataMap = dataMap;
        this.nullPrecedences = new NullPrecedenceType[sortColumns.length];
        for (int i = 0; i < sortColumns.length; i++) {
            nullPrecedences[i] = sortColumns[i].getNullPrecedence();
        }
    }

    /**
     * Reverses write. A leading true flag yields an end-of-run instance with null data; otherwise
     * the length-prefixed row bytes are read, then one key per column decoded by its type code. In
     * both cases nullPrecedences is rebuilt from sortColumns, and the orders array is used as
     * given.
     */
    public static SortIndex read(SortColumn[] sortColumns, int[] orders, DataInput stream) throws IOException {
        final boolean eor = stream.readBoolean();
        Comparable[] keys = new Comparable[sortColumns.length];
        byte[] data = null;
        if (!eor) {
            final int dataLength = stream.readInt();
            data = new byte[dataLength];
            stream.readFully(data);
            for (int column = 0; column < sortColumns.length; column++) {
                int type = sortColumns[column].getType();
                Object o;
                switch (type) {
                    case 0: // string
                        o = null;
                        // A true flag means write saw a null string, so no text follows.
                        if (!stream.readBoolean()) {
                            char[] chars = new char[stream.readInt()];
                            for (int c = 0; c < chars.length; c++) {
                                chars[c] = stream.readChar();
                            }
                            o = new String(chars);
                        }
                        break;
                    case 1: // integer
                        // The numeric, date and datetime codes have no null flag, so whatever
                        // value write emitted is returned as a plain key.
                        o = stream.readInt();
                        break;
                    case 2: // long
                        o = stream.readLong();
                        break;
                    case 3: // float
                        o = stream.readFloat();
                        break;
                    case 4: // double
                        o = stream.readDouble();
                        break;
                    case 5: // boolean
                        o = null;
                        // write puts 1 before a present boolean and -1 for null, so any int other
                        // than 1 leaves the key null.
                        if (stream.readInt() == 1) {
                            o = stream.readBoolean();
                        }
                        break;
                    case 6: // date
                        o = new Date(stream.readLong());
                        break;
                    case 7: // datetime
                        o = new DateTime(stream.readLong());
                        break;
                    case 8: // time
                        o = null;
                        if (!stream.readBoolean()) {
                            o = new Time(stream.readLong());
                        }
                        break;
                    case 9: // big decimal
                        // BigDecimal travels as its toString text, which the BigDecimal
                        // constructor parses back to an equal value.
                        o = new BigDecimal(stream.readUTF());
                        break;
                    default:
                        // An unknown type code stops reading part-way through the record, leaving
                        // the stream mid-record.
                        throw new UnsupportedOperationException("Can't read an object");
                }
                keys[column] = (Comparable) o;
            }
        }
        NullPrecedenceType nullPrecedences[] = new NullPrecedenceType[sortColumns.length];
        for (int i = 0; i < sortColumns.length; i++) {
            nullPrecedences[i] = sortColumns[i].getNullPrecedence();
        }
        SortIndex si = new SortIndex(data, keys, orders, nullPrecedences);
        // endOfRun has no constructor parameter, so it is set after construction.
        si.endOfRun = eor;
        return si;
    }

    /**
     * Always writes a data record; end markers go through writeEndOfRun.
     */
    public static void write(final SortIndex sortIndex, final SortColumn[] sortColumns, DataOutput stream) throws IOException {
        write(sortIndex, sortColumns, stream, false);
    }

    /**
     * Record layout: the end flag, then, unless ending, the data length as an int, the data bytes,
     * and each key in its column's encoding. Each key must have the Java type its code expects, or
     * the cast throws ClassCastException. For example, an Integer key in a type-2 column fails on
     * the cast to Long.
     */
    private static void write(final SortIndex sortIndex, final SortColumn[] sortColumns, DataOutput stream, boolean end) throws IOException {
        stream.writeBoolean(end);
        if (!end) {
            // data must be non-null here. An index that holds only a DataMap gets its bytes from
            // serialize.
            stream.writeInt(sortIndex.data.length);
            stream.write(sortIndex.data);
            for (int column = 0; column < sortColumns.length; column++) {
                int type = sortColumns[column].getType();
                Comparable key = sortIndex.keys[column];
                switch (type) {
                    case 0: // string
                        String s = (String) key;
                        if (s == null) {
                            stream.writeBoolean(true);
                        } else {
                            stream.writeBoolean(false);
                            // Length and chars, since writeUTF fails on text over 65535 bytes.
                            stream.writeInt(s.length());
                            stream.writeChars(s);
                        }
                        break;
                    case 1: // integer
                        // Null integer and long keys are written as that type's MIN_VALUE
                        // constant, and null float and double keys as that type's -MAX_VALUE.
                        int i = key == null ? Integer.MIN_VALUE : (Integer) key;
                        stream.writeInt(i);
                        break;
                    case 2: // long
                        long l = key == null ? Long.MIN_VALUE : (Long) key;
                        stream.writeLong(l);
                        break;
                    case 3: // float
                        float f = key == null ? -Float.MAX_VALUE : (Float) key;
                        stream.writeFloat(f);
                        break;
                    case 4: // double
                        double d = key == null ? -Double.MAX_VALUE : (Double) key;
                        stream.writeDouble(d);
                        break;
                    case 5: // boolean
                        if (key == null) {
                            stream.writeInt(-1);
                        } else {
                            stream.writeInt(1);
                            stream.writeBoolean((Boolean) key);
                        }
                        break;
                    case 6: // date
                        Date date = key == null ? DATE : (Date) key;
                        stream.writeLong(date.getTimeInMilliSeconds());
                        break;
                    case 7: // datetime
                        DateTime datetime = key == null ? DATETIME : (DateTime) key;
                        stream.writeLong(datetime.getTimeInMilliSeconds());
                        break;
                    case 8: // time
                        if (key == null) {
                            stream.writeBoolean(true);
                        } else {
                            stream.writeBoolean(false);
                            stream.writeLong(((Time) key).getMillisOfDay());
                        }
                        break;
                    case 9: // big decimal
                        // A null BigDecimal is written as the text of -Double.MAX_VALUE.
                        BigDecimal b = key == null ? new BigDecimal(String.valueOf(-Double.MAX_VALUE)) : (BigDecimal) key;
                        stream.writeUTF(b.toString());
                        break;
                    default:
                        throw new UnsupportedOperationException("Can't write an object");
                }
            }//end for each column in a 'sortRow'
        }//Not end of run
    }//End 'write'

    public static void writeEndOfRun(DataOutput stream) throws IOException {
        // Passing true takes the branch that skips the body, so the null index and null columns
        // are never touched and only the flag is written.
        write(null, null, stream, true);
    }

    /**
     * A column whose value is missing or null in the map keeps a null key, which compareTo then
     * places by that column's null precedence.
     */
    private static Comparable[] getKeys(DataMap dataMap, SortColumn[] sortColumns) throws SortException {
        Comparable[] keys = new Comparable[sortColumns.length];
        for (int column = 0; column < sortColumns.length; column++) {
            String name = sortColumns[column].getName();
            Object value = dataMap.get(name);
            if (value != null) {
                keys[column] = getKey(value, sortColumns[column]);
            }
        }
        return keys;
    }

    /**
     * Only String values are converted, by the parser the column's type code selects, after
     * trimming when TrimType.TRIM is set. For example, " 42 " in a type-1 column with TRIM becomes
     * Integer 42, while without TRIM Integer.valueOf throws and a SortException follows. Code 0 or
     * an unknown code keeps the text. Non-string Comparables are used unchanged, whatever the
     * column's type.
     */
    private static Comparable getKey(Object value, SortColumn sortColumn) throws SortException {
        Object o;
        if (value instanceof String) {
            String strValue = (String) value;
            final int type = sortColumn.getType();
            if (sortColumn.getTrim() == TrimType.TRIM && value != null) {
                strValue = strValue.trim();
            }
            try {
                switch (type) {
                    case 1: // integer
                        o = Integer.valueOf(strValue);
                        break;
                    case 2: // long
                        o = Long.valueOf(strValue);
                        break;
                    case 3: // float
                        o = Float.valueOf(strValue);
                        break;
                    case 4: // double
                        o = Double.valueOf(strValue);
                        break;
                    case 5: // boolean
                        // Boolean.valueOf never throws: any text other than a case-insensitive
                        // "true" becomes false.
                        o = Boolean.valueOf(strValue);
                        break;
                    case 6: // date
                        o = Date.valueOf(strValue);
                        break;
                    case 7: // datetime
                        o = DateTime.valueOf(strValue);
                        break;
                    case 8: // time
                        o = Time.valueOf(strValue);
                        break;
                    case 9: // big decimal
                        o = new BigDecimal(strValue);
                        break;
                    default:
                        o = strValue;
                }
            } catch (NumberFormatException e) {
                throw new SortException("Unable to perform numeric sort on non-numeric value: " + value, e);
            }
        } else if (value instanceof Comparable) {
            o = (Comparable) value;
        } else {
            // value is never null here, because getKeys skips null values.
            throw new IllegalArgumentException("Cannot sort on class that doesn't implement Comparable [" + value.getClass() + "]");
        }
        return (Comparable) o;
    }

    /**
     * Returns -1, 0 or 1 for the sign of i.
     */
    public static short signum(int i) {
        if (i < 0) {
            return -1;
        } else if (i > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Turns a raw comparison into -1, 0 or 1 after applying direction. With order 1, a result of 7
     * gives 1. With order -1, a result of -3 has signum -1, which equals order, so 1 is returned
     * and that row sorts later.
     */
    int getOrderedResult(int result, int order) {
        if (result == 0) {
            return 0;
        }
        int signum = signum(result);//Normalized to -1 or 1
        assert signum == -1 || signum == 1;
        if (signum == order) {
            return 1;//Results match so should return same ordering
        }
        return -1;
    }

    @Override
    public int compareTo(Object o) {
        // Works column by column and returns at the first column that differs, so earlier columns
        // take priority. Both sides must hold the same number of keys.
        if (!(o instanceof SortIndex)) {
            throw new ClassCastException("SortIndex.compareTo(o) is implemented only for o instanceof SortIndex");
        }
        SortIndex other = (SortIndex) o;
        if (this.keys.length != other.keys.length) {
            throw new ClassCastException("SortIndex.compareTo(o) is implemented only for this.keys.length equals o.keys.length");
        }
        for (int i = 0; i < this.keys.length; i++) {
            int result;
            Comparable thisKey = this.keys[i];
            Comparable otherKey = other.keys[i];
            if (thisKey != null && otherKey != null) {
                // Two non-null keys in a column must be mutually comparable; for example, an
                // Integer compared with a String throws ClassCastException.
                result = this.keys[i].compareTo(other.keys[i]);// return 1 // greater 0 // equals -1//lesser
            } else if (thisKey == null && otherKey == null) {
                result = 0;
            } else if ((nullPrecedences[i].equals(NullPrecedenceType.LARGEST) && thisKey == null)
                    || (nullPrecedences[i].equals(NullPrecedenceType.SMALLEST) && thisKey != null)) {
                result = 1;
            } else {
                result = -1;
            }
            // Direction is applied to null placement too, so a reversed column also moves its
            // nulls to the other end.
            if (result != 0) {
                assert orders != null;
                assert orders.length > i;//orders needs to be populated till the same length
                return getOrderedResult(result, orders[i]);
            }
        }
        // Rows equal on every key compare as 0; their row bytes are never compared.
        return 0;//equal : this and the other
    }

    public byte[] getData() {
        return data;
    }

    public DataMap getReference() {
        return dataMap;
    }

    public int[] getOrders() {
        return orders;
    }

    public void setOrders(int[] orders) {
        this.orders = orders;
    }

    public boolean isEndOfRun() {
        return this.endOfRun;
    }

    @Override
    public String toString() {
        if (isEndOfRun()) {
            return "endOfRun";
        }
        return "Keys=" + ArrayUtils.toString(keys);
    }

    /**
     * Replaces data with fresh bytes whenever a dataMap is held; otherwise it returns the current
     * data, which may be null.
     */
    public byte[] serialize(DataMapSerializer serializer) throws IOException {
        if (dataMap != null) {
            data = serializer.serialize(dataMap);
        }
        return data;
    }

    /**
     * Rebuilds dataMap whenever data is non-null, replacing any map already held.
     */
    public DataMap deserialize(DataMapSerializer serializer) throws IOException {
        if (data != null) {
            dataMap = serializer.deserialize(data);
        }
        return dataMap;
    }

    public NullPrecedenceType[] getNullPrecedences() {
        return nullPrecedences;
    }

    public void setNullPrecedences(NullPrecedenceType[] nullPrecedences) {
        this.nullPrecedences = nullPrecedences;
    }
}//end: Class SortIndex
