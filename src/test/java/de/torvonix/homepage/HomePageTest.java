/*
 * Steps through the six tabs of the home page, checking each tab link's title and that clicking it
 * shows that tab's form, then follows the documentation link.
 */
package de.torvonix.homepage;

import de.torvonix.ViewerTester;

import org.junit.Test;

public class HomePageTest {

	@Test
	public void eachTabShowsItsFormAndTheDocumentationOpens() {
		ViewerTester tester = new ViewerTester();
		tester.startPage(HomePage.class);
		String[] titles = { "Live tracing", "Open file", "Open text file", "Open file (simple)", "Browse directory",
				"Mail properties" };
		// Tabs 2 and 3 both show a form named configFormSimple.
		String[] forms = { "liveTracingForm", "configForm", "configFormSimple", "configFormSimple", "browseDirForm",
				"emailForm" };
		for (int i = 0; i < titles.length; i++) {
			tester.assertLabel("tabs:tabs-container:tabs:" + i + ":link:title", titles[i]);
			tester.clickLink("tabs:tabs-container:tabs:" + i + ":link");
			tester.assertComponent("tabs:panel:" + forms[i], org.apache.wicket.markup.html.form.Form.class);
		}
		tester.clickLink("toDocu");
		tester.assertRenderedPage(Documentation.class);
	}
}
