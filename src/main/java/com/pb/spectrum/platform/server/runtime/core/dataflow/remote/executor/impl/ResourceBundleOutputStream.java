/*
 * Collects written bytes in a fixed buffer and sends each chunk to a RemoteStageMessageSender as a
 * ResourceBundleDataMessage tagged with the bundle name, type and stream name. A chunk goes out
 * when the buffer fills, on flush and on close, and nothing is sent while the buffer is empty.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ResourceBundleDataMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream for writing output resource bundle data. Written bytes are buffered and sent back through the message
 * sender as resource bundle data messages.
 */
public class ResourceBundleOutputStream extends OutputStream
{
    private String bundleName;
    private String bundleType;
    private String streamName;
    private RemoteStageMessageSender sender;

    private byte[] buffer;
    private int count;

    /**
     * Constructor.
     */
    ResourceBundleOutputStream(String bundleName, String bundleType, String streamName, RemoteStageMessageSender sender, int bufferSize)
    {
        this.bundleName = bundleName;
        this.bundleType = bundleType;
        this.streamName = streamName;
        this.sender = sender;
        // bufferSize must be at least 1, because write stores into the buffer before it checks the
        // length, so a zero size fails on the first byte.
        this.buffer = new byte[bufferSize];
    }

    /**
     * Add in one byte. If buffer reaches limit, flush.
     */
    public void write(int b) throws IOException
    {
        // count is always below buffer.length here, because the write that makes it equal flushes
        // and resets it to 0. For example, with size 4 the fourth write sends 4 bytes and the
        // fifth lands at index 0.
        this.buffer[count] = (byte) b;
        count++;

        if (count >= buffer.length)
        {
            this.flush();
        }
    }

    /**
     * Force out a message back to the caller with the buffer contents (if any). Note that the bytes belonging to a
     * record may span multiple flush() calls; a flush occurs whenever the buffer is full.
     * 
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException
    {
        try
        {
            if (count > 0)
            { // only if there are bytes to flush.
                ResourceBundleDataMessage msg = new ResourceBundleDataMessage(bundleName, bundleType, streamName,
                        buffer, count);
                // reset so we don't write same buffer twice; the same buffer is reused.
                count = 0;
                // count is cleared before send, so a chunk whose send fails is not sent again by a
                // later flush. The failure reaches the caller as an IOException wrapping the
                // RemoteStageException.
                sender.send(msg);
            }
        }
        catch (RemoteStageException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Same as flush().
     * 
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException
    {
        // close only flushes, so the stream can still be written to afterwards and the sender is
        // not closed.
        flush();
    }
}
