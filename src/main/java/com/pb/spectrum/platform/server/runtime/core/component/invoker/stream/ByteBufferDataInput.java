package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a message the other side wrote into a shared memory buffer. The writer announces each
 * chunk on the control stream (int length, boolean last); after reading a chunk that is not the
 * last one this side acknowledges it with one byte, so the writer may reuse the buffer. clear()
 * drops the rest of the current message before a new one is read.
 */
public class ByteBufferDataInput implements DataInput, Clearable {

    private final DataInputStream control;
    private final DataOutputStream ack;
    private final ByteBuffer buffer;
    private final DataInputStream data;
    private int limit;
    private boolean last;
    private boolean chunkPending;

    public ByteBufferDataInput(DataInputStream control, DataOutputStream ack, ByteBuffer buffer) {
        this.control = control;
        this.ack = ack;
        this.buffer = buffer;
        this.data = new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                if (!fill()) {
                    return -1;
                }
                return buffer.get() & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (!fill()) {
                    return -1;
                }
                int n = Math.min(len, limit - buffer.position());
                buffer.get(b, off, n);
                return n;
            }
        });
        clear();
    }

    /** Makes bytes available; false at the end of the message. */
    private boolean fill() throws IOException {
        while (!chunkPending || buffer.position() >= limit) {
            if (chunkPending) {
                if (last) {
                    return false;
                }
                ack.writeByte(1);
                ack.flush();
            }
            limit = control.readInt();
            last = control.readBoolean();
            buffer.position(0);
            chunkPending = true;
        }
        return true;
    }

    @Override
    public void clear() {
        chunkPending = false;
        last = false;
        limit = 0;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        data.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        data.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return data.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return data.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return data.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return data.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return data.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return data.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return data.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return data.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return data.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return data.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return data.readDouble();
    }

    /** Reads bytes up to a line end, as Latin-1 characters. */
    @Override
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = data.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        if (c < 0 && sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    @Override
    public String readUTF() throws IOException {
        return data.readUTF();
    }
}
