/*
 * Groups outgoing remote stage messages into one composite message and hands each full batch to
 * the wrapped sender, so that sender gets one send per batch instead of one per message. send adds
 * to the batch and forwards it once its size reaches batchSize. close forwards any partial
 * remainder and then always closes the wrapped sender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link RemoteStageMessageSender} which will publish
 * messages in batches.
 *
 */
public class BatchedRemoteStageMessageSender implements RemoteStageMessageSender {

	private static final Log log = LogFactory.getLog(BatchedRemoteStageMessageSender.class);

	private static final int DEFAULT_BATCH_SIZE = 100;

	/**
	 * The check is >=, so a value of 1 or less forwards every message alone; with the default of
	 * 100, the 100th message triggers the send.
	 */
	private int batchSize = DEFAULT_BATCH_SIZE;

	private RemoteStageMessageSender output;

	private CompositeRemoteStageMessage compositeMessage = new CompositeRemoteStageMessage();

	private long batchCount = 0L;

	private long messageCount = 0L;

	public BatchedRemoteStageMessageSender(RemoteStageMessageSender output) {
		this.output = output;
	}

	public void setBatchSize(int value) {
		batchSize = value;
	}

	@Override
	public synchronized void send(RemoteStageMessage message) throws RemoteStageException {
		messageCount++;
		compositeMessage.addMessage(message);
		if (compositeMessage.getMessages().size() >= batchSize) {
			sendBatch();
		}
	}

	@Override
	public void close() {
		try {
			// A failure here is only logged, so close still reaches output.close() and never
			// throws.
			if (compositeMessage.getMessages().size() > 0) {
				try {
					sendBatch();
				} catch (RemoteStageException e) {
					log.warn("Unable to send last batch of messages", e);
				}
			}
		} finally {
			output.close();
			if (log.isDebugEnabled()) {
				log.debug("Finished sending batches=" + batchCount + ", messages=" + messageCount);
			}

		}
	}
	
	private void sendBatch() throws RemoteStageException {
		output.send(compositeMessage);
		compositeMessage.setMessages(null);
		batchCount++;
	}

}
