/*
 * Checks that formatXmlorJson turns each MAGIC_BR marker into a line break and leaves a message
 * with loose angle brackets exactly as it was.
 */
package de.torvonix.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoggingEventTest {

	@Test
	public void aMessageThatIsNoXmlKeepsItsLineBreaksAndTheTextAroundItsBrackets() {
		assertEquals("first\nsecond line", LoggingEvent.formatXmlorJson("first" + LoggingEvent.MAGIC_BR + "second line"));
		assertEquals("if a < b and c > d then stop", LoggingEvent.formatXmlorJson("if a < b and c > d then stop"));
	}
}
