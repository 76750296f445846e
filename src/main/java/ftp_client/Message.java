/*
 * A static message bus: send and sendError hand the text to every registered listener, in the
 * order they were added, on the caller's thread.
 */
package ftp_client;

import java.util.ArrayList;
import java.util.Collection;

public class Message {
	
	public interface MessageListener {
		public void received(String message);
		public void receivedError(String message);
	}
	
	/**
	 * Shared by all callers; a listener added twice is called twice.
	 */
	private static final Collection<MessageListener> messageListener = new ArrayList<MessageListener>();
	
	public static void send(String message) {
		for(MessageListener listener : messageListener) listener.received(message);
	}
	
	public static void sendError(String message) {
		for(MessageListener listener : messageListener) listener.receivedError(message);
	}
	
	public static void addMessageListener(MessageListener listener) {
		messageListener.add(listener);
	}
	public static void removeMessageListener(MessageListener listener) {
		messageListener.remove(listener);
	}
}
