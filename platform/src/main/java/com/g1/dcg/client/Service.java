package com.g1.dcg.client;

import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A service of a connected legacy server. A call writes the account, the service name and the
 * message as Java serialized objects, and reads back the reply message or the exception raised.
 */
public class Service {

	private final Server server;
	private final String name;

	Service(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Message process(Message message) throws MessageProcessingException {
		synchronized (server) {
			try {
				ObjectOutputStream out = server.getOutput();
				out.writeObject(server.getConnectionProperty("account.ID"));
				out.writeObject(server.getConnectionProperty("account.password"));
				out.writeObject(name);
				out.writeObject(message);
				out.flush();
				ObjectInputStream in = server.getInput();
				Object reply = in.readObject();
				if (reply instanceof Throwable) {
					throw new MessageProcessingException((Throwable) reply);
				}
				return (Message) reply;
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				throw new MessageProcessingException(e);
			}
		}
	}
}
