/*
 * Every write goes through an inner stream into the shared buffer. begin() resets the buffer and
 * the paired input once per message. sendChunk publishes the filled length and a last flag on the
 * control stream, and for any chunk but the last it blocks until the reader's acknowledgement byte
 * arrives.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes a message into a shared memory buffer for the other side to read with a
 * ByteBufferDataInput. A full buffer is sent as a chunk and the writer waits for its
 * acknowledgement; flush() sends the last chunk of the message. Starting a new message clears
 * the paired input, since its previous reply is then finished with.
 */
public class ByteBufferDataOutput implements DataOutput, Flushable {

    /**
     * Carries each chunk's int length and boolean last flag.
     */
    private final DataOutputStream control;
    /**
     * One byte is read from here for every chunk that is not the last.
     */
    private final DataInputStream ack;
    private final ByteBuffer buffer;
    private final Clearable pairedInput;
    private final DataOutputStream data;
    /**
     * True from the first write of a message until flush; begin() uses it to reset state only once
     * per message.
     */
    private boolean messageStarted;

    public ByteBufferDataOutput(DataOutputStream control, DataInputStream ack, ByteBuffer buffer, Clearable pairedInput) {
        this.control = control;
        this.ack = ack;
        this.buffer = buffer;
        this.pairedInput = pairedInput;
        this.data = new DataOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                begin();
                // Fullness is checked before the put, not after. If a message exactly fills the
                // buffer, nothing is sent until flush. Example with capacity 4: four writes send
                // nothing, and flush sends length 4 with last true. A fifth byte would first send
                // a non-last chunk of 4, wait for the acknowledgement, then go in at position 0.
                if (!buffer.hasRemaining()) {
                    sendChunk(false);
                }
                buffer.put((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                begin();
                while (len > 0) {
                    if (!buffer.hasRemaining()) {
                        sendChunk(false);
                    }
                    // Copies at most what fits. Example: capacity 8, position 6, len 5 puts 2
                    // bytes, sends a full chunk of 8, then puts the other 3 in the next pass.
                    int n = Math.min(len, buffer.remaining());
                    buffer.put(b, off, n);
                    off += n;
                    len -= n;
                }
            }
        });
    }

    private void begin() {
        if (!messageStarted) {
            messageStarted = true;
            buffer.clear();
            if (pairedInput != null) {
                // Drops whatever is left of the previous reply in the paired input. The next read
                // then fetches a fresh chunk header instead of resuming an old chunk.
                pairedInput.clear();
            }
        }
    }

    private void sendChunk(boolean last) throws IOException {
        // The position is the byte count written since the buffer was last cleared, so it is the
        // chunk length.
        control.writeInt(buffer.position());
        control.writeBoolean(last);
        control.flush();
        // The reader acknowledges a non-last chunk only when it needs the next one, so the writer
        // cannot overwrite bytes that are still unread.
        if (!last) {
            ack.readByte();
        }
        buffer.clear();
    }

    /** Ends the message: sends what is buffered as its last chunk. */
    @Override
    public void flush() throws IOException {
        // A flush with no writes still starts a message and sends a zero-length last chunk, which
        // is an empty message.
        begin();
        sendChunk(true);
        // The next write starts a new message.
        messageStarted = false;
    }

    /**
     * All typed writes go through data, so they use DataOutputStream's encodings: big-endian
     * numbers and modified UTF-8 in writeUTF.
     */
    @Override
    public void write(int b) throws IOException {
        data.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        data.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        data.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        data.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        data.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        data.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        data.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        data.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        data.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        data.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        data.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        data.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        data.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        data.writeUTF(s);
    }
}
