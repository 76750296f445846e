package ftp_client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A modified version of the Socket class, which has additional methods which
 * let the client the ability to send and receive lines of text, using the
 * universal formatting of end-of-lines.
 */
public class MSocket extends Socket {

	public static final String encoding = "UTF-8";

	/**
	 * Creates a new <b>MSocket</b>.
	 * 
	 * @param host
	 * @param port
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public MSocket(String host, int port) throws UnknownHostException,
			IOException {
		super(host, port);
	}

	/**
	 * Field initializers run after super(host, port) returns, so the socket is already connected
	 * when its streams are wrapped.
	 */
	private BufferedReader reader = new BufferedReader(new InputStreamReader(
			getInputStream(), encoding));
	private BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
			getOutputStream(), encoding));

	/**
	 * Sends the given message over to the server.
	 * 
	 * @param line
	 * @throws IOException
	 */
	synchronized public void sendLine(String line) throws IOException {
		// Lines end with CRLF as FTP control commands require. Flushing sends the command at once.
		writer.write(line + "\r\n");
		writer.flush();

		fireSendListener(line);
	}

	/**
	 * Reads a line from the server, and notifies the listeners about it.
	 * 
	 * @return
	 * @throws IOException
	 */
	synchronized public String readLine() throws IOException {
		// Returns null at end of stream, and listeners receive that null too. The read holds this
		// socket's lock, so sendLine waits while a read blocks.
		final String line = reader.readLine();

		fireRecvListener(line);

		return line;
	}

	/**
	 * Reads all lines from the server, and notifies the listeners about it.
	 * 
	 * @return
	 * @throws IOException
	 */
	synchronized public String readAllText() throws IOException {
		String lines = "";

		// ready() only reports data already received, so this stops at the first pause and can
		// return part of a reply. With nothing waiting it returns "" and notifies no listener.
		while (reader.ready())
			lines += "\r\n" + reader.readLine();

		if (lines.isEmpty()) return lines;

		// Drops the leading CRLF: lines "a" and "b" give "\r\na\r\nb", which is returned as
		// "a\r\nb".
		lines = lines.substring(2);

		fireRecvListener(lines);

		return lines;
	}

	/**
	 * Listener for receiving notifications about client-server
	 * communication.
	 */
	public static interface CommunicationListener {
		/**
		 * Called when a communication occured (sent or received a
		 * message).
		 * 
		 * @param message
		 *            The sent or received message.
		 */
		public void communicationEvent(String message);
	}

	/**
	 * These collections are static, so every MSocket notifies the same listeners.
	 */
	private static final Collection<CommunicationListener> sendListeners = new ArrayList<CommunicationListener>();
	private static final Collection<CommunicationListener> recvListeners = new ArrayList<CommunicationListener>();

	/**
	 * Fires the send communication listeners with the given message.
	 * 
	 * @param message
	 */
	protected static void fireSendListener(String message) {
		for (CommunicationListener l : sendListeners)
			l.communicationEvent(message);
	}

	/**
	 * Fires the receive communication listeners with the given message.
	 * 
	 * @param message
	 */
	protected static void fireRecvListener(String message) {
		for (CommunicationListener l : recvListeners)
			l.communicationEvent(message);
	}

	/**
	 * Adds a send communication listener to the collection.
	 * 
	 * @param listener
	 */
	public static void addSendListener(CommunicationListener listener) {
		sendListeners.add(listener);
	}

	/**
	 * Removes a send communication listener from the collection.
	 * 
	 * @param listener
	 */
	public static void removeSendListener(CommunicationListener listener) {
		sendListeners.remove(listener);
	}

	/**
	 * Adds a receive communication listener to the collection.
	 * 
	 * @param listener
	 */
	public static void addRecvListener(CommunicationListener listener) {
		recvListeners.add(listener);
	}

	/**
	 * Removes a receive communication listener from the collection.
	 * 
	 * @param listener
	 */
	public static void removeRecvListener(CommunicationListener listener) {
		recvListeners.remove(listener);
	}

}
