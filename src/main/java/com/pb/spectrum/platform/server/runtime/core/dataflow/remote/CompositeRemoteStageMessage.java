/*
 * Several messages sent as one, in order. Setting the list to null starts a new, empty one, so a
 * sender can reuse the instance for its next batch.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import java.util.ArrayList;
import java.util.List;

public class CompositeRemoteStageMessage implements RemoteStageMessage {

    private static final long serialVersionUID = 1L;

    private List<RemoteStageMessage> messages = new ArrayList<RemoteStageMessage>();

    public void addMessage(RemoteStageMessage message) {
        messages.add(message);
    }

    public List<RemoteStageMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<RemoteStageMessage> messages) {
        this.messages = messages != null ? messages : new ArrayList<RemoteStageMessage>();
    }

    @Override
    public String toString() {
        return "CompositeRemoteStageMessage[" + messages.size() + " messages]";
    }
}
