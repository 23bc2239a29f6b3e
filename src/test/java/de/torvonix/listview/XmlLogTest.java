/*
 * Drives the log viewer's list page through ViewerTester against a temporary XML log of four
 * events, one per day and logger level. The tests check paging, the details dialog, the filters,
 * the date picker, refresh, the simple settings tab and a missing file. Each test starts from the
 * fixture built in writeLogAndSignIn, opens a tab or list, and then acts through Wicket form
 * testers and Ajax events. It then compares tester.rows(), which yields one line per shown row
 * with its number, level, logger and message, as the expected strings show.
 */
package de.torvonix.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torvonix.ViewerTester;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.util.tester.FormTester;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlLogTest {
	/**
	 * Path prefix of the list rows, followed by the repeater item id; in these tests item 1 holds
	 * the newest shown row and item 2 the next older one.
	 */
	private static final String ROWS = "form:tableContainer:loglist:";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ViewerTester tester;
	private File log;

	@Before
	public void writeLogAndSignIn() throws Exception {
		log = folder.newFile("app.xml");
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		ViewerTester.appendXmlEvent(log, day.parse("01.01.2020 12:00").getTime(), "com.a.X", Level.DEBUG,
				"debug from X", null);
		ViewerTester.appendXmlEvent(log, day.parse("02.01.2020 12:00").getTime(), "com.a.X", Level.INFO,
				"info from X", null);
		ViewerTester.appendXmlEvent(log, day.parse("03.01.2020 12:00").getTime(), "com.a.Y", Level.ERROR,
				"error from Y", new IllegalStateException("broken"));
		ViewerTester.appendXmlEvent(log, day.parse("04.01.2020 12:00").getTime(), "org.b.Z", Level.WARN,
				"reply <a><b>1</b></a>", null);
		tester = new ViewerTester();
		tester.signIn();
	}

	/**
	 * Text of the details page's exceptionText component, which is the shown cell already rendered
	 * as HTML.
	 */
	private String details() {
		return (String) tester.getComponentFromLastRenderedPage("exceptionText").getDefaultModelObject();
	}

	@Test
	public void openFileListsNewestFirstPagedAndShowsDetails() {
		// An itemsPerPage of 3 shows only three of the four events, newest first, while numoflines
		// still counts all four.
		tester.openTab(1, "configForm", "formSubmit", log, "itemsPerPage", "3");
		assertEquals("4 WARN org.b.Z reply <a><b>1</b></a>\n3 ERROR com.a.Y error from Y\n2 INFO com.a.X info from X\n",
				tester.rows());
		tester.assertLabel("form:filterpanel:numoflines", "4");
		// Only the ERROR row, item 2, has a throwable, and its link shows the exception's class
		// name.
		tester.assertLabel(ROWS + "2:throwableLink:throwable", "java.lang.IllegalStateException");

		tester.clickLink(ROWS + "1:messageLink");
		tester.openModalPage();
		tester.assertRenderedPage(LogCellDetailsPage.class);
		// The WARN message's markup arrives escaped, with a line break after the opening tag.
		assertTrue(details(), details().contains("&lt;a&gt;<br/>"));
		// arrowright steps to the next older row, the ERROR, whose message shows each single space
		// as two non-breaking spaces.
		tester.clickLink("arrowright");
		assertEquals("error&nbsp;&nbsp;from&nbsp;&nbsp;Y", details());
	}

	@Test
	public void exceptionClassShowsTheThrowable() {
		tester.openTab(1, "configForm", "formSubmit", log);
		tester.clickLink(ROWS + "2:throwableLink");
		tester.openModalPage();
		// The pattern allows one or more spaces between class and message and anything after them,
		// but since . matches no line break, the whole text must be free of them.
		assertTrue(details(), details().matches("java.lang.IllegalStateException: +broken.*"));
	}

	@Test
	public void messageAndDateFiltersNarrowTheListOnFilter() {
		tester.openTab(1, "configForm", "formSubmit", log);
		FormTester filter = tester.newFormTester("form");
		// Message X keeps the two events from X, and the range from 02.01 to 04.01 drops the DEBUG
		// of 01.01, which leaves only the INFO.
		filter.setValue("filterpanel:filterMsgText", "X");
		filter.setValue("filterpanel:dateFilterForm:startField", "02.01.2020");
		filter.setValue("filterpanel:dateFilterForm:endField", "04.01.2020");
		tester.executeAjaxEvent("form:filterpanel:filterButton", "onclick");
		assertEquals("2 INFO com.a.X info from X\n", tester.rows());

		// After the now link, none of the four 2020 events is left in the list.
		tester.clickLink("form:filterpanel:dateFilterForm:now");
		assertEquals("", tester.rows());

		// an afternoon start shows as it was entered, and filtering again keeps it
		filter = tester.newFormTester("form");
		filter.setValue("filterpanel:filterMsgText", "");
		// A start of 13:00 on 03.01 drops the ERROR logged at 12:00 that day, so only the WARN of
		// 04.01 remains; the message filter is cleared so that the Y and Z events can match.
		filter.setValue("filterpanel:dateFilterForm:startField", "03.01.2020 13:00:00");
		tester.executeAjaxEvent("form:filterpanel:filterButton", "onclick");
		// A fresh form tester resubmits the fields as they were rendered, so an unchanged result
		// shows that the afternoon start time survived the round trip.
		tester.newFormTester("form");
		tester.executeAjaxEvent("form:filterpanel:filterButton", "onclick");
		assertEquals("4 WARN org.b.Z reply <a><b>1</b></a>\n", tester.rows());
	}

	@Test
	public void datePickerHandsItsDatesToTheFilter() throws Exception {
		LogMessageList list = tester.openList(log);
		FilterPanel panel = (FilterPanel) list.get("form:filterpanel");
		// Set before the page is built: under the German locale, 02.01.20 is read day first with a
		// two-digit year, which together with hours 13 and minutes 0 gives 02.01.2020 13:00 in the
		// panel's startDate.
		tester.getWicketSession().setLocale(Locale.GERMANY);
		tester.startPage(new DatePickerPage(panel, (ModalWindow) panel.get("modalTreeWindow")));
		FormTester form = tester.newFormTester("dateform");
		form.setValue("startDate:date", "02.01.20");
		form.setValue("startDate:hours", "13");
		form.setValue("startDate:minutes", "0");
		tester.executeAjaxEvent("dateform:submitbtn", "onclick");
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("02.01.2020 13:00"), panel.startDate.getObject());
	}

	@Test
	public void refreshShowsAppendedEvents() throws Exception {
		tester.openTab(1, "configForm", "formSubmit", log);
		// The first appended message holds non-ASCII characters and becomes event 5 after the
		// refresh; the second append and refresh must then put event 6 above it.
		ViewerTester.appendXmlEvent(log, System.currentTimeMillis(), "com.a.X", Level.INFO, "Größe über 10 €", null);
		tester.executeAjaxEvent("form:filterpanel:refreshButton", "onclick");
		ViewerTester.appendXmlEvent(log, System.currentTimeMillis(), "com.a.X", Level.INFO, "appended", null);
		tester.executeAjaxEvent("form:filterpanel:refreshButton", "onclick");
		// Only the start of row 5 is compared, not the text of the non-ASCII message.
		assertTrue(tester.rows().startsWith("6 INFO com.a.X appended\n5 INFO com.a.X "));
	}

	@Test
	public void simpleTabAppliesLevelsLoggersAndMessageFromTheFirstDisplay() {
		// The arguments after the log file come as field name and value pairs: level 3 keeps
		// Fatal, Error and Warn, loggers under org.b are excluded, and the message filter is from.
		tester.openTab(3, "configFormSimple", "formSubmitSimple", log, "defaultLoglevel", "3", "defaultExcludeLogger",
				"org.b", "defaultMessageFilter", "from");
		assertEquals(Arrays.asList("Fatal", "Error", "Warn"),
				tester.getComponentFromLastRenderedPage("form:filterpanel:levelFilter").getDefaultModelObject());
		// The simple tab hides the logger tree link.
		tester.assertInvisible("form:filterpanel:tree");
		// DEBUG and INFO fall below the kept levels and the WARN comes from org.b, so only the
		// ERROR from Y is listed, on the first display and without pressing filter.
		assertEquals("3 ERROR com.a.Y error from Y\n", tester.rows());
	}

	@Test
	public void missingFileShowsCouldNotOpen() {
		// The file is named but never created, so opening it fails.
		log = new File(folder.getRoot(), "missing.xml");
		tester.openTab(1, "configForm", "formSubmit", log);
		String error = tester.getComponentFromLastRenderedPage("form:errorMessage").getDefaultModelObjectAsString();
		// The error names the path of the file, and the list stays empty.
		assertTrue(error, error.contains("Could not open the file") && error.contains(log.getPath()));
		assertEquals("", tester.rows());
	}
}
