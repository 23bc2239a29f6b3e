/*
 * Tests live tracing. The live tab, or LogMessageList page parameters, start a
 * LoggingSocketReceiver on a port, and a log4j SocketAppender in the test sends events to it. The
 * receiver's thread adds them to the LiveDataProvider while the test polls under the provider's
 * lock. Other tests cover unsubscribing, a stream that carries no logging event, and the
 * in-process BrokerAppender path. Receivers are closed after each test, so the next test starts
 * without them.
 */
package de.torvonix.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torvonix.ViewerTester;
import de.torvonix.application.LoggingEvent;
import de.torvonix.homepage.HomePage;
import de.torvonix.logging.BrokerAppender;
import de.torvonix.tree.LoggerTreeItem;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.wicket.PageParameters;
import org.apache.wicket.util.tester.FormTester;
import org.junit.After;
import org.junit.Test;

public class LiveTracingTest {

	@After
	public void closeReceivers() {
		LoggingSocketReceiver.closeAll();
	}

	/**
	 * Binding port 0 makes the system pick a free port, which is then released so the receiver can
	 * listen on it.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Waits until an event holds the message; returns a copy of the events, read under the lock the application
	 * uses while the receiver's thread adds to them.
	 */
	private static List<LoggingEvent> waitFor(LogDataProvider dp, String message) throws InterruptedException {
		// Polls every 50 ms and stops after 100 rounds, about five seconds, returning what has
		// arrived so that the caller's assertion fails with that content.
		for (int i = 0;; i++) {
			synchronized (dp.allElements) {
				if (i == 100 || dp.allElements.toString().contains(message)) {
					// The copy lets the caller read the events after the lock is released while
					// the receiver keeps adding to the list.
					return new ArrayList<LoggingEvent>(dp.allElements);
				}
			}
			Thread.sleep(50);
		}
	}

	private static void sendThroughSocketAppender(int port) {
		// The appender is attached to two loggers, so one INFO event and one ERROR event with an
		// exception are sent; removing and closing it ends the connection.
		SocketAppender appender = new SocketAppender(InetAddress.getLoopbackAddress(), port);
		Logger.getLogger("com.live.A").addAppender(appender);
		Logger.getLogger("com.live.B").addAppender(appender);
		Logger.getLogger("com.live.A").info("live info");
		Logger.getLogger("com.live.B").error("live error", new IllegalStateException("live boom"));
		Logger.getLogger("com.live.A").removeAppender(appender);
		Logger.getLogger("com.live.B").removeAppender(appender);
		appender.close();
	}

	@Test
	public void liveTracingTabShowsTheEventsOfASocketAppender() throws Exception {
		ViewerTester tester = new ViewerTester();
		tester.signIn();
		tester.startPage(HomePage.class);
		FormTester form = tester.newFormTester("tabs:panel:liveTracingForm");
		form.setValue("port", "" + freePort());
		form.submit("liveTracingSubmit");
		// The submit renders LogMessageList, whose provider receives the events.
		LogDataProvider dp = ((LogMessageList) tester.getLastRenderedPage()).getLogDataProvider();

		// The port is read back from the form field set above.
		sendThroughSocketAppender(Integer.parseInt(form.getTextComponentValue("port")));
		List<LoggingEvent> events = waitFor(dp, "live error");
		// Running the timer behaviour makes the rendered rows take up what the receiver has added.
		tester.autoUpdate();
		String rows = tester.rows();
		assertTrue(rows, rows.contains(" ERROR com.live.B live error\n") && rows.contains(" INFO com.live.A live info\n"));
		// The receiver adds a DEBUG event of its own, under root, when a connection arrives.
		assertTrue(rows, rows.contains(" DEBUG root Got a connection from "));
		String throwable = "";
		for (LoggingEvent event : events) {
			// The exception text is checked on the event objects, not in the rendered rows.
			throwable += event.getThrowable();
		}
		assertTrue(throwable, throwable.contains("java.lang.IllegalStateException: live boom"));

		// "now" empties the list; a start date entered afterwards still filters
		tester.clickLink("form:filterpanel:dateFilterForm:now");
		assertEquals("", tester.rows());
		sendThroughSocketAppender(Integer.parseInt(form.getTextComponentValue("port")));
		waitFor(dp, "live error");
		// A start date far ahead, applied through the filter button's Ajax click, hides the events
		// sent after now.
		tester.newFormTester("form").setValue("filterpanel:dateFilterForm:startField", "01.01.2100");
		tester.executeAjaxEvent("form:filterpanel:filterButton", "onclick");
		assertEquals("", tester.rows());
	}

	@Test
	public void aPortThatIsNoNumberListensOn8989() throws Exception {
		ViewerTester tester = new ViewerTester();
		tester.signIn();
		PageParameters parameters = new PageParameters();
		// The live and port parameters start the receiver when the page is built, with no form
		// involved.
		parameters.put("live", new String[] { "true" });
		parameters.put("port", new String[] { "abc" });
		LogDataProvider dp = ((LogMessageList) tester.startPage(LogMessageList.class, parameters))
				.getLogDataProvider();
		// The appender sends to 8989, so the check passes only if the receiver fell back to that
		// port.
		sendThroughSocketAppender(8989);
		// The check relies on an event's text showing the logger and message separated by a tab.
		assertTrue(waitFor(dp, "live error").toString().contains("com.live.B\tlive error"));
	}

	@Test
	public void anUnsubscribedProviderGetsNoMoreEvents() throws Exception {
		int port = freePort();
		// Both providers subscribe on one port; after left unsubscribes, only staying still
		// receives events.
		LiveDataProvider left = new LiveDataProvider(new LoggerTreeItem(), port);
		LiveDataProvider staying = new LiveDataProvider(new LoggerTreeItem(), port);
		assertTrue(left.unsubscribe());
		sendThroughSocketAppender(port);
		// the receiver hands each event to every subscriber before the next one
		assertTrue(waitFor(staying, "Reached EOF").toString().contains("live error"));
		// Read under the lock, since the receiver's thread writes to this list.
		synchronized (left.allElements) {
			assertFalse(left.allElements.toString().contains("live error"));
		}
	}

	@Test
	public void receiverRefusesAnObjectThatIsNoPartOfALoggingEvent() throws Exception {
		int port = freePort();
		LiveDataProvider dp = new LiveDataProvider(new LoggerTreeItem(), port);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		// An ArrayList can be serialized but is no logging event; the receiver then adds an ERROR
		// event under root saying it closes the connection.
		out.writeObject(new ArrayList<String>());
		out.flush();
		List<LoggingEvent> events = waitFor(dp, "Got IOException");
		socket.close();
		String levelsAndMessages = "";
		for (LoggingEvent event : events) {
			// Every event in this provider is one the receiver logged itself, under root.
			assertEquals("root", event.getLogger());
			levelsAndMessages += event.getLevel() + " " + event.getShortMessage() + "\n";
		}
		assertTrue(levelsAndMessages, levelsAndMessages.contains("ERROR Got IOException, closing connection\n"));
	}

	@Test
	public void brokerProviderReceivesWhatIsLoggedToTheBrokerAppender() throws Exception {
		Logger logger = Logger.getLogger("com.broker.A");
		// This path uses no socket: the broker provider is asserted right after the warning is
		// logged, so no waiting is needed.
		BrokerAppender broker = new BrokerAppender();
		logger.addAppender(broker);
		LiveDataProviderBroker dp = new LiveDataProviderBroker(new LoggerTreeItem());
		logger.warn("through the broker", new IllegalArgumentException("no address"));
		assertEquals(1, dp.getCompleteLineCount());
		assertEquals("com.broker.A", dp.allElements.get(0).getLogger());
		assertEquals("WARN", dp.allElements.get(0).getLevel());
		String throwable = dp.allElements.get(0).getThrowable();
		// The stored throwable puts a CRLF and a br tag after its first line and keeps the class
		// separately. An event built directly from a Throwable stores only that Throwable's
		// toString.
		assertTrue(throwable, throwable.startsWith("java.lang.IllegalArgumentException: no address\r\n<br/>"));
		assertEquals("java.lang.IllegalArgumentException", dp.allElements.get(0).getThrowableClass());
		assertEquals("java.lang.IllegalArgumentException: no address", new LoggingEvent("SYSTEM", "ERROR", "m",
				new Date(), new IllegalArgumentException("no address")).getThrowable());

		// After unsubscribing, a further warning leaves the count at 1.
		assertTrue(dp.unsubscribe());
		logger.warn("not any more");
		logger.removeAppender(broker);
		assertEquals(1, dp.getCompleteLineCount());
	}
}
