/*
 * Writes each remote stage message as one frame on a stream: the message is serialized alone, then
 * written as a four-byte length followed by those bytes, then flushed. send is synchronized, so
 * frames from different threads do not interleave. After close, further sends are silently
 * ignored, and repeated close calls only log.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link RemoteStageMessageSender} which serializes each message 
 * and writes it, prefixed by its length, to an OutputStream.
 *
 */
public class OutputStreamMessageSender implements RemoteStageMessageSender {

	private static final Log log = LogFactory.getLog(OutputStreamMessageSender.class);

	private DataOutputStream output;

	private long messageCount;

	private long byteCount;
	
	private boolean closed;


	public OutputStreamMessageSender(OutputStream outputStream) throws IOException {
		assert outputStream != null;
		this.output = new DataOutputStream(new BufferedOutputStream(outputStream));
	}

	@Override
	public synchronized void send(RemoteStageMessage message) throws RemoteStageException {
		if (!closed) {
			try {
				byte[] bytes = serialize(message);
				if (log.isDebugEnabled()) {
					log.debug("Writing " + bytes.length + " bytes");
				}
				// The count includes the prefix, so a 120-byte payload adds 124.
				byteCount += bytes.length + 4; // 4 is for byte count
				output.writeInt(bytes.length);
				output.write(bytes);
				// Flushing after each message pushes the frame out of the buffer at once, so the
				// reader can take it without waiting for more data or for close.
				output.flush();
				if (log.isDebugEnabled()) {
					log.debug("Wrote message " + messageCount);
				}
				messageCount++;
			} catch (IOException e) {
				throw new RemoteStageException(e);
			}
		}
	}

	@Override
	public void close() {
		if (!closed) {
			if (log.isDebugEnabled()) {
				log.debug("Finished sending messages=" + messageCount + ", bytes=" + byteCount);
			}
			IOUtils.closeQuietly(output);
			closed = true;
		} else if (log.isDebugEnabled()) {
			log.debug("Message Sender already closed");
		}
	}
	
	private byte[] serialize(RemoteStageMessage message) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A fresh ObjectOutputStream per message gives every frame its own stream header, so the
		// reading side can decode each frame with a new ObjectInputStream.
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(message);
			return baos.toByteArray();
		}
	}

}
