/*
 * After signing in, opens the Browse directory tab (index 4) of the home page and checks that its
 * directory field is required. It then lists a temporary folder holding two XML logs and follows
 * the link of the one that holds an event into the log list.
 */
package de.torvonix.dirbrowser;

import static org.junit.Assert.assertEquals;

import de.torvonix.ViewerTester;
import de.torvonix.homepage.HomePage;
import de.torvonix.listview.LogMessageList;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.util.tester.FormTester;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirBrowserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void browseDirectoryListsItsFilesAndOpensOne() throws Exception {
		File first = folder.newFile("first.xml");
		ViewerTester.appendXmlEvent(first, 1000, "com.a.X", Level.INFO, "hello", null);
		folder.newFile("second.xml");
		ViewerTester tester = new ViewerTester();
		tester.signIn();
		tester.startPage(HomePage.class);
		tester.clickLink("tabs:tabs-container:tabs:4:link");

		// Submitting with the field empty must stay on the form and report the required-field
		// message.
		tester.newFormTester("tabs:panel:browseDirForm").submit("dirFormSubmit");
		tester.assertErrorMessages(new String[] { "Field 'browseDirInput' is required." });

		FormTester form = tester.newFormTester("tabs:panel:browseDirForm");
		form.setValue("browseDirInput", folder.getRoot().getPath());
		form.submit("dirFormSubmit");
		tester.assertRenderedPage(DirBrowser.class);
		String rows = "form:tableContainer:loglist:";
		assertEquals(2, ((MarkupContainer) tester.getComponentFromLastRenderedPage("form:tableContainer:loglist")).size());
		// The test does not assume which of rows 1 and 2 holds first.xml; the name label of row 1
		// decides it.
		String firstRow = tester.getComponentFromLastRenderedPage(rows + "1:link:name").getDefaultModelObject()
				.equals("first.xml") ? rows + "1:" : rows + "2:";
		// One short event gives a file under one kilobyte, which the size label shows as 0 KB.
		tester.assertLabel(firstRow + "size", "0 KB");
		tester.assertContains("second.xml");

		tester.clickLink(firstRow + "link");
		tester.assertRenderedPage(LogMessageList.class);
		tester.assertLabel("form:tableContainer:loglist:1:messageLink:message", "hello");
	}
}
