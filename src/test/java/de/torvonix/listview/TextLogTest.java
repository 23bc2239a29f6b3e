/*
 * Covers plain-text logs: the Open text file tab and LogDataProvider read tab-separated or
 * regex-matched records into events, mapping date, logger, level, message and throwable to column
 * numbers. The tests check multi-line records, column order, a fallback time for a bad date, and
 * that reading again picks up lines appended to the file.
 */
package de.torvonix.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torvonix.ViewerTester;
import de.torvonix.application.LoggingEvent;
import de.torvonix.tree.LoggerTreeItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextLogTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ViewerTester tester;

	@Before
	public void signIn() {
		tester = new ViewerTester();
		tester.signIn();
	}

	/**
	 * Opens the file for appending, so a second call with the same name adds to the log as a
	 * running appender would.
	 */
	private File write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file, true);
		writer.write(text);
		writer.close();
		return file;
	}

	@Test
	public void textTabReadsRecordsWithTheirStackTraceAndUpdatesFromTheSameReader() throws Exception {
		// Two records; the lines after the second are its stack trace and become its throwable.
		File log = write("app.log", "2020-01-02 10:00:00,000\tcom.a.X\tINFO\tstarted\n"
				+ "2020-01-02 15:00:01,000\torg.b.Z\tERROR\tfailed\njava.io.IOException: disk full\n"
				+ "\tat org.b.Z.run(Z.java:10)\n");
		tester.openTab(2, "configFormSimple", "formSubmitSimple", log);
		assertEquals("2 ERROR org.b.Z failed\n1 INFO com.a.X started\n", tester.rows());
		tester.assertLabel("form:tableContainer:loglist:1:throwableLink:throwable", "java.io.IOException");
		tester.assertLabel("form:tableContainer:loglist:1:time", "02/01/2020 15:00:01.000");

		// Appending a third record and running the timer puts it on top, read from the same
		// reader.
		write("app.log", "2020-01-02 10:00:02,000\tcom.a.X\tWARN\tappended\n");
		tester.autoUpdate();
		assertTrue(tester.rows().startsWith("3 WARN com.a.X appended\n"));
	}

	@Test
	public void anotherColumnOrderReadsRightOnceTheColumnsAreSet() throws Exception {
		// The extra field values put level in column 1 and logger in column 2, matching this
		// file's order.
		tester.openTab(2, "configFormSimple", "formSubmitSimple",
				write("app.log", "2020-01-02 10:00:00,000\tINFO\tcom.a.X\tstarted\n"), "level", "1", "logger", "2");
		assertEquals("1 INFO com.a.X started\n", tester.rows());
	}

	private LogDataProvider read(File file, String regex) throws Exception {
		return read(file, regex, 3, 4);
	}

	/**
	 * Column map given to the provider: date 0, logger 1, level 2, and message and throwable at
	 * the given indexes.
	 */
	private LogDataProvider read(File file, String regex, int message, int throwable) throws Exception {
		Map<String, Integer> columns = new HashMap<String, Integer>();
		columns.put("col_date", 0);
		columns.put("col_logger", 1);
		columns.put("col_level", 2);
		columns.put("col_message", message);
		columns.put("col_throwable", throwable);
		return new LogDataProvider(file.getPath(), new LoggerTreeItem(), true, regex, "yyyy-MM-dd HH:mm:ss,SSS",
				columns);
	}

	private static LoggingEvent at(LogDataProvider dp, int index) {
		return dp.allElements.get(index);
	}

	@Test
	public void regexRecordKeepsTheLinesThatDoNotMatchAndMapsGroupsToColumns() throws Exception {
		// The leading line matches no record and gives no event, while the line after the ERROR
		// record joins it as its throwable, which makes two events.
		LogDataProvider dp = read(write("app.log", "not a record\n"
				+ "2020-01-02 10:00:00,000\tcom.a.X\tERROR\tfailed\ncaused by: boom\n"
				+ "2020-01-02 10:00:01,000\tcom.a.Y\tINFO\tdone\n"), tester.initParameter("regex"));
		// Index 1 holds the first record and index 0 the later one, so allElements keeps the
		// newest first.
		assertEquals(2, dp.getCompleteLineCount());
		assertEquals("com.a.X", at(dp, 1).getLogger());
		assertEquals("ERROR", at(dp, 1).getLevel());
		assertEquals("failed", at(dp, 1).getShortMessage());
		assertEquals("caused by: boom", at(dp, 1).getThrowable());
		assertEquals("", at(dp, 0).getThrowable());
	}

	@Test
	public void tabSeparatedRecordsEndAtABlankLineAndNeedAllColumns() throws Exception {
		long before = System.currentTimeMillis();
		// A null regex reads tab-separated records ended by a blank line. Of the three, the first
		// spans two lines, too and few lack columns and are skipped, and the last has a date that
		// does not parse.
		LogDataProvider dp = read(write("app.log", "2020-01-02 10:00:00,000\tcom.a.X\tINFO\tfirst\nsecond line\n\n"
				+ "too\tfew\n\n" + "no date\tcom.a.Y\tERROR\tfailed\tjava.io.IOException: disk full\n"),
				null);
		assertEquals(2, dp.getCompleteLineCount());
		// A continuation line joins the message with two spaces between.
		assertEquals("first  second line", at(dp, 1).getShortMessage());
		assertEquals("com.a.X", at(dp, 1).getLogger());
		assertEquals("INFO", at(dp, 1).getLevel());
		assertEquals("java.io.IOException: disk full", at(dp, 0).getThrowable());
		// The unparsable date is replaced by a time no earlier than the start of the test.
		assertTrue(at(dp, 0).getTimestamp().getTime() >= before);

		// with the throwable before the message, a record without its message is dropped
		dp = read(write("swapped.log", "2020-01-02 10:00:00,000\tcom.a.X\tINFO\tjava.io.IOException: disk full\tfailed\n\n"
				+ "2020-01-02 10:00:01,000\tcom.a.Y\tWARN\tjava.lang.Error: no message\n"), null, 4, 3);
		// Of the swapped records, only the first has both columns 3 and 4 and is kept.
		assertEquals(1, dp.getCompleteLineCount());
		assertEquals("failed", at(dp, 0).getShortMessage());
		assertEquals("java.io.IOException: disk full", at(dp, 0).getThrowable());
	}

	@Test
	public void aLogLargerThanTheReadLimitShowsWhatIsAppended() throws Exception {
		StringBuilder records = new StringBuilder();
		// Builds a file of over 1,100,000 characters, more than the read limit named by the test.
		while (records.length() < 1100000) {
			records.append("2020-01-02 10:00:00,000\tcom.a.X\tINFO\trecord ").append(records.length()).append("\n\n");
		}
		File log = write("big.log", records.toString());
		LogDataProvider dp = read(log, null);
		write("big.log", "2020-01-02 10:00:01,000\tcom.a.Y\tWARN\tappended\n");
		// Reloading must still reach the record appended at the end and put it first.
		dp.reload(new LoggerTreeItem());
		assertEquals("appended", at(dp, 0).getShortMessage());
	}
}
