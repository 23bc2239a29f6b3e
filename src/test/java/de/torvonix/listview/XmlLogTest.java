package de.torvonix.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torvonix.ViewerTester;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.wicket.util.tester.FormTester;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlLogTest {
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

	private String details() {
		return (String) tester.getComponentFromLastRenderedPage("exceptionText").getDefaultModelObject();
	}

	@Test
	public void openFileListsNewestFirstPagedAndShowsDetails() {
		tester.openTab(1, "configForm", "formSubmit", log, "itemsPerPage", "3");
		assertEquals("4 WARN org.b.Z reply <a><b>1</b></a>\n3 ERROR com.a.Y error from Y\n2 INFO com.a.X info from X\n",
				tester.rows());
		tester.assertLabel("form:filterpanel:numoflines", "4");
		tester.assertLabel(ROWS + "2:throwableLink:throwable", "java.lang.IllegalStateException");

		tester.clickLink(ROWS + "1:messageLink");
		tester.openModalPage();
		tester.assertRenderedPage(LogCellDetailsPage.class);
		assertTrue(details(), details().contains("&lt;a&gt;<br/>"));
		tester.clickLink("arrowright");
		assertEquals("error&nbsp;&nbsp;from&nbsp;&nbsp;Y", details());
	}

	@Test
	public void exceptionClassShowsTheThrowable() {
		tester.openTab(1, "configForm", "formSubmit", log);
		tester.clickLink(ROWS + "2:throwableLink");
		tester.openModalPage();
		assertTrue(details(), details().matches("java.lang.IllegalStateException: +broken.*"));
	}

	@Test
	public void messageAndDateFiltersNarrowTheListOnFilter() {
		tester.openTab(1, "configForm", "formSubmit", log);
		FormTester filter = tester.newFormTester("form");
		filter.setValue("filterpanel:filterMsgText", "X");
		filter.setValue("filterpanel:dateFilterForm:startField", "02.01.2020");
		filter.setValue("filterpanel:dateFilterForm:endField", "04.01.2020");
		tester.executeAjaxEvent("form:filterpanel:filterButton", "onclick");
		assertEquals("2 INFO com.a.X info from X\n", tester.rows());

		tester.clickLink("form:filterpanel:dateFilterForm:now");
		assertEquals("", tester.rows());
	}

	@Test
	public void refreshShowsAppendedEvents() throws Exception {
		tester.openTab(1, "configForm", "formSubmit", log);
		ViewerTester.appendXmlEvent(log, System.currentTimeMillis(), "com.a.X", Level.INFO, "appended", null);
		tester.executeAjaxEvent("form:filterpanel:refreshButton", "onclick");
		assertTrue(tester.rows().startsWith("5 INFO com.a.X appended\n"));
	}

	@Test
	public void simpleTabAppliesLevelsLoggersAndMessageFromTheFirstDisplay() {
		tester.openTab(3, "configFormSimple", "formSubmitSimple", log, "defaultLoglevel", "3", "defaultExcludeLogger",
				"org.b", "defaultMessageFilter", "from");
		assertEquals(Arrays.asList("Fatal", "Error", "Warn"),
				tester.getComponentFromLastRenderedPage("form:filterpanel:levelFilter").getDefaultModelObject());
		tester.assertInvisible("form:filterpanel:tree");
		assertEquals("3 ERROR com.a.Y error from Y\n", tester.rows());
	}

	@Test
	public void missingFileShowsCouldNotOpen() {
		log = new File(folder.getRoot(), "missing.xml");
		tester.openTab(1, "configForm", "formSubmit", log);
		String error = tester.getComponentFromLastRenderedPage("form:errorMessage").getDefaultModelObjectAsString();
		assertTrue(error, error.contains("Could not open the file") && error.contains(log.getPath()));
		assertEquals("", tester.rows());
	}
}
