/*
 * Reads length-prefixed frames from a stream and turns each one back into a remote stage message.
 * The layout matches what OutputStreamMessageSender writes: a four-byte int size, then that many
 * bytes of Java serialization. receive reads one frame per call and returns null once the stream
 * ends cleanly before a new frame. close logs the totals and closes the stream. Classes are
 * resolved through the given class loader and checked against FILTER.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link RemoteStageMessageReceiver}
 * which deserializes each message from an InputStream and returns it.
 *
 */
public class InputStreamMessageReceiver implements RemoteStageMessageReceiver {
	

	private static final Log log = LogFactory.getLog(InputStreamMessageReceiver.class);

	/** Only platform, stage and JDK classes are accepted from the stream. */
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
			"maxdepth=64;java.**;com.pb.spectrum.**;com.g1.**;!*");

	private DataInputStream input;

	private ClassLoader cl;

	private long messageCount;

	private long byteCount;

	public InputStreamMessageReceiver(InputStream inputStream, ClassLoader cl) throws IOException {
		this.input = new DataInputStream(new BufferedInputStream(inputStream));
		this.cl = cl;
	}

	@Override
	public RemoteStageMessage receive() throws RemoteStageException {
		RemoteStageMessage message = null;
		try {
			// An EOFException here, before any byte of a new frame, is the normal end of input:
			// the outer catch logs it and receive returns null.
			int size = input.readInt();
			if (log.isDebugEnabled()) {
				log.debug("Reading " + size + " bytes");
			}
			// Counts payload bytes only; the four-byte length prefix is left out, unlike the
			// sender's count.
			byteCount += size;
			byte[] bytes = new byte[size];
			// An end of stream partway through a frame is wrapped here, so it surfaces as a
			// RemoteStageException instead of reaching the outer EOF catch and being taken for a
			// clean end.
			try {
				input.readFully(bytes, 0, size);
			} catch (EOFException e) {
				throw new RemoteStageException(e);
			}
			message = deserialize(bytes);
		} catch (EOFException ignore) {
			log.debug(ignore);
		} catch (IOException e) {
			throw new RemoteStageException(e);
		} catch (ClassNotFoundException e) {
			throw new RemoteStageException(e);
		}

		if (message != null) {
			if (log.isDebugEnabled()) {
				// The index is logged before the increment, so the first message is reported as 0.
				log.debug("Read message " + messageCount);
			}
			messageCount++;
		}

		return message;
	}

	public void close() {
		if (log.isDebugEnabled()) {
			log.debug("Finished receiving messages=" + messageCount + ", bytes=" + byteCount);
		}
		IOUtils.closeQuietly(input);
	}

	private RemoteStageMessage deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
			// A new object stream is opened per frame because the sender writes each frame with
			// its own ObjectOutputStream header.
			try (ObjectInputStream ois = new ClassLoaderObjectInputStream(cl, bais)) {
				ois.setObjectInputFilter(FILTER);
				RemoteStageMessage message = (RemoteStageMessage) ois.readObject();
				return message;
			}
		}
	}

}
