/*
 * Listens on a TCP port for serialized log4j LoggingEvent objects and forwards each one to the
 * subscribed LogMessageReceivers. getInstance keeps one receiver thread per port, and that thread
 * accepts connections and starts a daemon Slurper thread for each client. Each Slurper
 * deserializes events and hands them to publishEvent. Status messages about connections travel the
 * same path as built events. closeSocket and closeAll drop a receiver from the port map, clear its
 * subscribers and close its server socket, which ends the accept loop.
 */
package de.torvonix.listview;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class LoggingSocketReceiver extends Thread {
	private static final String      GOT_A_CONNECTION_FROM =
			"Got a connection from ";

	private final static String CONNECTION_LOST                       =
			"Connection lost";

	private static final String      CLOSING_CONNECTIONS                   = "Closing all connections";

	private static final String      ERROR               = "ERROR",
			INFO                =	"INFO",
			DEBUG = "DEBUG",
			SYSTEM = "SYSTEM";

	private static final String ERROR_IN_ACCEPTING_CONNECTIONS_STOPPING =
			"Error in accepting connections, stopping.";

	private static final String WAITING_FOR_A_CONNECTION                 =
			"Waiting for a connection";

	/**
	 * Only these class names may be resolved while reading a client's stream; any other class
	 * makes resolveClass throw InvalidClassException, which ends that connection.
	 */
	private static final Set<String> EVENT_CLASSES = new HashSet<String>(Arrays.asList(
			LoggingEvent.class.getName(),
			ThrowableInformation.class.getName(),
			LocationInfo.class.getName(),
			Level.class.getName(),
			Priority.class.getName(),
			"java.util.Hashtable",
			"java.lang.String",
			"[Ljava.lang.String;",
			"java.lang.Number",
			"java.lang.Boolean",
			"java.lang.Byte",
			"java.lang.Character",
			"java.lang.Short",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float",
			"java.lang.Double"));

	private final List<LogMessageReceiver> lmr = new ArrayList<LogMessageReceiver>();

	private final ServerSocket mSvrSock;

	/**
	 * Shared by all instances and guarded by synchronizing on the map itself; keyed by local port,
	 * so one receiver exists per port while its entry is present.
	 */
	private static Map<Integer, LoggingSocketReceiver> mapPort2PortReceiver = new HashMap<Integer, LoggingSocketReceiver>();

	/**
	 * Repeated calls with one port return the running receiver; the first call binds the port and
	 * may throw IOException, in which case nothing is stored.
	 */
	public static LoggingSocketReceiver getInstance(int port) throws IOException{
		synchronized (mapPort2PortReceiver) {
			if(mapPort2PortReceiver.containsKey(port)){
				return mapPort2PortReceiver.get(port);
			} else {
				LoggingSocketReceiver l = new LoggingSocketReceiver(port);
				mapPort2PortReceiver.put(port, l);
				return l;
			}
		}
	}
	/**
	 * Create an instance, ready to listen on the given port.
	 */
	private LoggingSocketReceiver(final int aPort) throws IOException {
		// Daemon, so a thread blocked in accept does not keep the JVM alive; start() runs here, so
		// the accept loop is live before getInstance stores the instance.
		setDaemon(true);
		mSvrSock = new ServerSocket(aPort);
		start();
	}

	/**
	 * Publish an event to all observers.
	 *
	 * @param evt
	 *            the event to publish.
	 * @return true if any observers to which the event was published are still
	 *         active
	 */
	private boolean publishEvent(final LoggingEvent evt) {
		synchronized (lmr) {
			// Walks backwards so removing index i does not shift entries still to visit; with
			// three receivers where index 2 returns false, it is removed and 1 and 0 are still
			// visited.
			for(int i = lmr.size() - 1; i >= 0; i--){
				if(!lmr.get(i).append(evt)){
					lmr.remove(i);
				}
			}
			// Slurper stops reading its client on false, so once every subscriber is gone the next
			// event ends the connection.
			return lmr.size() > 0;
		}
	}

	public void subscribe(final LogMessageReceiver subscr) {
		synchronized (lmr) {
			// Removing first keeps each receiver in the list at most once and moves a
			// re-subscriber to the end, which publishEvent visits first.
			if(lmr.contains(subscr)){
				lmr.remove(subscr);
			}
			lmr.add(subscr);
		}
	}

	public void unsubscribe(final LogMessageReceiver subscr) {
		synchronized (lmr) {
			lmr.remove(subscr);
		}
	}
	/**
	 * Close the socket after no more connections can be made
	 */
	private void closeSocket(){
		writeDebugMessage(CLOSING_CONNECTIONS);
		synchronized (mapPort2PortReceiver) {
			// Removing the entry lets a later getInstance for this port create a new receiver;
			// closing the server socket makes a blocked accept in run throw.
			mapPort2PortReceiver.remove(mSvrSock.getLocalPort());
			try {
				synchronized (lmr) {
					lmr.clear();
				}

				mSvrSock.close();
			} catch (IOException e) {
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			while (!mSvrSock.isClosed()) {
				writeDebugMessage(WAITING_FOR_A_CONNECTION);
				final Socket client = mSvrSock.accept();
				// closeSocket may run on another thread after accept returns; the accepted client
				// then gets no Slurper and the thread ends.
				if(mSvrSock.isClosed())
					return;
				writeDebugMessage(GOT_A_CONNECTION_FROM + client.getInetAddress().getHostName());
				final Thread t = new Thread(new Slurper(client));
				t.setDaemon(true);
				t.start();
			}
		} catch (final IOException e) {
			// Also reached when closeSocket closes the socket; subscribers were cleared first, so
			// that error event reaches no one.
			writeErrorMessage(ERROR_IN_ACCEPTING_CONNECTIONS_STOPPING, e);
		}
	}

	private void writeMessage(String level, String logger, String message, Exception throwable){
		// The first argument fills log4j's caller class name slot, and the event's logger is the
		// root category.
		final LoggingEvent event = new LoggingEvent(
				logger,
				Category.getRoot(),
				Priority.toPriority(level),
				message,
				throwable);
		publishEvent(event);
	}

	private void writeInfoMessage(String message){
		writeMessage(INFO, SYSTEM, message, null);
	}

	private void writeDebugMessage(String message){
		writeMessage(DEBUG, SYSTEM, message, null);
	}

	private void writeErrorMessage(String message, Exception e){
		writeMessage(ERROR, SYSTEM, message, e);
	}

	private class Slurper implements Runnable {
		private static final String   STARTING_TO_GET_DATA                     = "Starting to get data";
		private static final String   ERROR_CLOSING_CONNECTION                 = "Error closing connection";
		private static final String   GOT_CLASS_NOT_FOUND_EXCEPTION_CLOSING_CONNECTION =
				"Got ClassNotFoundException, closing connection";
		private static final String   GOT_IO_EXCEPTION_CLOSING_CONNECTION     =
				"Got IOException, closing connection";
		private static final String   CAUGHT_SOCKET_EXCEPTION_CLOSING_CONNECTION =
				"Caught SocketException, closing connection";
		private static final String   REACHED_EOF_CLOSING_CONNECTION           = "Reached EOF, closing connection";
		private final Socket          mClient;

		Slurper(final Socket aClient) {
			mClient = aClient;
		}


		@Override
		public void run() {
			writeDebugMessage(STARTING_TO_GET_DATA);
			try {
				final ObjectInputStream ois = new ObjectInputStream(
						mClient.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// Every class descriptor, nested ones included, passes through here before
						// loading.
						if (!EVENT_CLASSES.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "not part of a logging event");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy", "not part of a logging event");
					}
				};
				this.mClient.setKeepAlive(true);
				boolean success = true;
				while (success) {
					// Block until a message is received
					final LoggingEvent event = (LoggingEvent) ois
							.readObject();
					success = publishEvent(event);

					// An event whose message contains SUCCESSFULLY STOPPED is published and then
					// ends the loop.
					if(event != null && event.getMessage() != null && event.getMessage().toString().contains("SUCCESSFULLY STOPPED")){
						writeDebugMessage(CONNECTION_LOST);
						success = false;
					}
				}
				// Only a normal loop exit shuts the whole listener for this port; the exceptions
				// below end just this connection.
				closeSocket();
			} catch (final EOFException e) {
				writeInfoMessage(REACHED_EOF_CLOSING_CONNECTION);
			} catch (final SocketException e) {
				writeInfoMessage(CAUGHT_SOCKET_EXCEPTION_CLOSING_CONNECTION);
			} catch (final IOException e) {
				writeErrorMessage(GOT_IO_EXCEPTION_CLOSING_CONNECTION, e);
			} catch (final ClassNotFoundException e) {
				writeErrorMessage(GOT_CLASS_NOT_FOUND_EXCEPTION_CLOSING_CONNECTION, e);
			}
			// Runs after normal exit and after every caught exception, so the client socket is
			// closed on all paths.
			try {
				mClient.close();
			} catch (final IOException e) {
				writeErrorMessage(ERROR_CLOSING_CONNECTION, e);
			}
		}
	}

	public static void closeAll() {
		synchronized (mapPort2PortReceiver) {
			// iterate over a copy, closeSocket() removes the entry from the map
			for(Integer port: new ArrayList<Integer>(mapPort2PortReceiver.keySet())){
				mapPort2PortReceiver.get(port).closeSocket();
			}

			mapPort2PortReceiver.clear();
		}
	}
}
