/*
 * Unit tests of LoggingEventFilter and LogDataProvider that need no web request. They cover how
 * the filter combines level, logger and message rules, how the provider applies date bounds and
 * the logger tree, and how detail navigation moves through all events or only the shown ones.
 * WARN_AND_UP is the level list given to each filter call.
 */
package de.torvonix.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torvonix.application.LoggingEvent;
import de.torvonix.tree.LoggerTreeItem;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class FilterRulesTest {
	private static final List<String> WARN_AND_UP = Arrays.asList("FATAL", "ERROR", "WARN");

	private static LoggingEvent event(String logger, String level, String message, long time) {
		return new LoggingEvent(logger, level, message, new Date(time), null);
	}

	@Test
	public void simpleFilterChecksLevelThenIncludedThenExcludedLoggersThenMessage() {
		// As the assertions below use them, the arguments are the included logger, the excluded
		// logger prefix, the message text and whether the simple filter is on.
		LoggingEventFilter filter = new LoggingEventFilter("com.a.Keep", "com.a", "disk", true);
		assertFalse(filter.filterMatches(event("org.b.Z", "INFO", "disk full", 0), WARN_AND_UP));
		// Level and message are compared without regard to case: warn matches WARN and Disk
		// matches disk.
		assertTrue(filter.filterMatches(event("org.b.Z", "warn", "Disk full", 0), WARN_AND_UP));
		assertFalse(filter.filterMatches(event("org.b.Z", "WARN", "all fine", 0), WARN_AND_UP));
		// The excluded prefix com.a also matches COM.A, while com.a.keep passes because the
		// included logger wins over the exclusion.
		assertFalse(filter.filterMatches(event("COM.A.other", "ERROR", "disk full", 0), WARN_AND_UP));
		assertTrue(filter.filterMatches(event("com.a.keep", "ERROR", "disk full", 0), WARN_AND_UP));
		// A null event never matches.
		assertFalse(filter.filterMatches(null, WARN_AND_UP));
	}

	@Test
	public void withoutSimpleFilterOnlyTheMessageCounts() {
		// With the simple filter off, the level and logger rules are ignored, so a TRACE event
		// passes; an empty message text then lets every event through.
		LoggingEventFilter filter = new LoggingEventFilter("", "com.a", "disk", false);
		assertTrue(filter.filterMatches(event("com.a.X", "TRACE", "disk full", 0), WARN_AND_UP));
		assertFalse(filter.filterMatches(event("com.a.X", "ERROR", "all fine", 0), WARN_AND_UP));
		filter.setFilterMsgText("");
		assertTrue(filter.filterMatches(event("com.a.X", "ERROR", "all fine", 0), WARN_AND_UP));
	}

	@Test
	public void messageFilterFindsTheTextAsItWasLogged() {
		// The text is found ignoring case and in the message as logged, XML tags included.
		LoggingEventFilter filter = new LoggingEventFilter("", "", "refused BY", false);
		assertTrue(filter.filterMatches(event("com.a.X", "ERROR", "payment refused by bank", 0), WARN_AND_UP));
		filter.setFilterMsgText("<id>9");
		assertTrue(filter.filterMatches(event("com.a.X", "ERROR", "<order><id>9</id></order>", 0), WARN_AND_UP));
	}

	@Test
	public void dateBoundsAreInclusiveAndTheTreeDecidesWithoutSimpleFilter() {
		// Events at 1000 to 4000 ms alternate between org.b.Z for odd i and com.a.X for even i,
		// and the tree gets the same logger names.
		LogDataProvider dp = LogDataProvider.empty();
		LoggerTreeItem root = new LoggerTreeItem();
		for (int i = 1; i <= 4; i++) {
			dp.add(event(i % 2 == 0 ? "com.a.X" : "org.b.Z", "INFO", "m" + i, i * 1000));
			root.add(i % 2 == 0 ? "com.a.X" : "org.b.Z");
		}
		LoggingEventFilter noText = new LoggingEventFilter("", "", "", false);
		// Bounds of 2000 and 3000 keep exactly the events at 2000 and 3000, so both ends are
		// inclusive.
		dp.filter(null, new Date(2000), new Date(3000), noText, root, false);
		assertEquals(2, dp.size());

		// With the simple filter off, turning com.a off in the tree leaves only the two org.b.Z
		// events, while getCompleteLineCount still counts all four.
		root.setLoggerSetting("root.com.a", de.torvonix.application.LoggerSetting.OFF);
		dp.filter(null, null, null, noText, root, false);
		assertEquals(2, dp.size());
		assertEquals("org.b.Z", dp.iterator(0, 1).next().getLogger());
		assertEquals(4, dp.getCompleteLineCount());
	}

	@Test
	public void detailArrowsStepThroughAllOrOnlyTheShownEvents() {
		LogDataProvider dp = LogDataProvider.empty();
		for (int line = 3; line >= 1; line--) {
			LoggingEvent e = event("com.a.X", line == 2 ? "DEBUG" : "ERROR", "m" + line, line);
			e.setLine(line);
			dp.add(e);
		}
		dp.filter(WARN_AND_UP, null, null, new LoggingEventFilter("", "", "", true), new LoggerTreeItem(), true);
		assertEquals(2, dp.getEvent(LogDataProvider.Navigation.NEXT, 3).getLine());
		assertEquals(1, dp.getEvent(LogDataProvider.Navigation.NEXT_FILTERED, 3).getLine());
		assertEquals(3, dp.getEvent(LogDataProvider.Navigation.PREVIOUS_FILTERED, 1).getLine());
		assertEquals(3, dp.getEvent(LogDataProvider.Navigation.PREVIOUS, 3).getLine());
		assertEquals(null, dp.getEvent(LogDataProvider.Navigation.NEXT_FILTERED, 2));
	}
}
