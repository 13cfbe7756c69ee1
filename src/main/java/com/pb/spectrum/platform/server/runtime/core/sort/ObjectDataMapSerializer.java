/*
 * Converts a DataMap row to bytes and back by writing each column as a one-byte type tag. The tag
 * is followed by a compact encoding for common types, or by Java serialization for anything else.
 * Columns are matched by position, not by name: serialize() registers every key it sees in the
 * shared ColumnList and writes one entry per listed column, and deserialize() maps the i-th entry
 * back to the i-th column name. deserialize() therefore depends on the same instance having
 * serialized rows first, so that its column list already holds those names at the same positions.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

/**
 * An implementation of a DataMapSerializer that has per type serialization logic to serialize objects to disk.
 */
public class ObjectDataMapSerializer implements DataMapSerializer
{

    /**
     * Shared by serialize and deserialize and grown as new keys appear; positions in it are the
     * only link between written values and column names.
     */
    private ColumnList columns = new ColumnList();
    private DataMapFactory dataMapFactory;

    public ObjectDataMapSerializer(
            DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    public ColumnList getColumnList() {
        return columns;
    }

    @Override
    public DataMap deserialize(byte[] data) throws IOException
    {
        ObjectInputStream dis = null;
        try
        {
            DataMap result = dataMapFactory.create();

            ByteArrayInputStream is = new ByteArrayInputStream(data);
            // Classes for serialized object values are resolved through the current thread's
            // context class loader, which must be able to see them.
            dis = new ClassLoaderObjectInputStream(Thread.currentThread().getContextClassLoader(), is);
            int i = 0;
            // Reads entries until the stream reports no more available bytes; a row written while
            // fewer columns were known simply yields fewer entries.
            while (dis.available() > 0)
            {
                DataMapType type = DataMapType.getType(dis.readByte());
                // A NULL tag has no payload; that column is left out of the result instead of
                // being put with null, but i still advances to keep the positions aligned.
                if (type != DataMapType.NULL)
                {
                    Object val;
                    switch (type)
                    {
                        case STRING:
                            val = dis.readUTF();
                            break;
                        case INTEGER:
                            val = dis.readInt();
                            break;
                        case LONG:
                            val = dis.readLong();
                            break;
                        case FLOAT:
                            val = dis.readFloat();
                            break;
                        case DOUBLE:
                            val = dis.readDouble();
                            break;
                        case BOOLEAN:
                            val = dis.readBoolean();
                            break;
                        case DATE:
                            val = new Date(dis.readLong());
                            break;
                        case DATETIME:
                            val = new DateTime(dis.readLong());
                            break;
                        case TIME:
                            // Time is stored as milliseconds of the day, while Date and DateTime
                            // are stored as full millisecond timestamps.
                            val = new Time(dis.readLong());
                            break;
                        case BIGDECIMAL:
                            val = new BigDecimal(dis.readUTF());
                            break;
                        
                        default:
                            // The OBJECT tag, and any tag not listed above, is read back with Java
                            // deserialization.
                            val = dis.readObject();
                            break;
                    }
                    result.put(columns.get(i), val);
                }
                i++;
            }
            return result;
        } catch (ClassNotFoundException e)
        {
            // Only the message is kept; the original exception is not chained as the cause.
            throw new IOException("Unable to locate class: " + e.getMessage());
        } finally
        {
            if (dis != null) dis.close();
        }
    }

    @Override
    public byte[] serialize(DataMap map) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        // Keys are registered before writing so that a new key already has a column position in
        // this same row.
        for (String dataMapKey : map.keySet())
        {
            columns.add(dataMapKey);
        }
        for (String column : columns)
        {
            Object val = map.get(column);
            // Columns known from earlier rows but absent here, or mapped to null, are written as a
            // lone NULL tag.
            if (val != null)
            {
                // A string of at most 65535 / 3 chars always fits writeUTF's 65535-byte limit;
                // longer strings fall through to the OBJECT tag.
                if (val instanceof String && ((String) val).length() <= 65535 / 3)
                {
                    oos.writeByte(DataMapType.STRING.value());
                    oos.writeUTF((String) val);
                } else if (val instanceof Integer)
                {
                    oos.writeByte(DataMapType.INTEGER.value());
                    oos.writeInt((Integer) val);
                } else if (val instanceof Long)
                {
                    oos.writeByte(DataMapType.LONG.value());
                    oos.writeLong((Long) val);
                } else if (val instanceof Float)
                {
                    oos.writeByte(DataMapType.FLOAT.value());
                    oos.writeFloat((Float) val);
                } else if (val instanceof Double)
                {
                    oos.writeByte(DataMapType.DOUBLE.value());
                    oos.writeDouble((Double) val);
                } else if (val instanceof Boolean)
                {
                    oos.writeByte(DataMapType.BOOLEAN.value());
                    oos.writeBoolean((Boolean) val);
                } else if (val instanceof Date)
                {
                    oos.writeByte(DataMapType.DATE.value());
                    oos.writeLong(((Date) val).getTimeInMilliSeconds());
                } else if (val instanceof DateTime)
                {
                    oos.writeByte(DataMapType.DATETIME.value());
                    oos.writeLong(((DateTime) val).getTimeInMilliSeconds());
                } else if (val instanceof Time)
                {
                    oos.writeByte(DataMapType.TIME.value());
                    oos.writeLong(((Time) val).getMillisOfDay());
                } else if (val instanceof BigDecimal)
                {
                    oos.writeByte(DataMapType.BIGDECIMAL.value());
                    // The string form is used so that BigDecimal's unscaled value and scale
                    // round-trip exactly through new BigDecimal(String).
                    oos.writeUTF(val.toString());
                }
                else
                {
                    oos.writeByte(DataMapType.OBJECT.value());
                    oos.writeObject(val);
                }
            } else
            {
                oos.writeByte(DataMapType.NULL.value());
            }
        }
        // Flushing pushes the stream's buffered data into the byte array before it is copied; the
        // stream itself is not closed.
        oos.flush();
        return baos.toByteArray();
    }
}
