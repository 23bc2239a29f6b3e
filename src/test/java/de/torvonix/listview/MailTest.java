/*
 * Runs the mail feature against a GreenMail SMTP server on a dynamic port with user viewer and
 * password secret. Each test saves mail settings on the home page's sixth tab, opens an XML log of
 * three events, ticks rows and sends them through the modal SendMailPage. The assertions check
 * which settings come back into the form, what reaches the server, and that a failed send adds a
 * warning row.
 */
package de.torvonix.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torvonix.ViewerTester;
import de.torvonix.homepage.HomePage;

import java.io.File;
import java.util.Iterator;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.Cookie;

import org.apache.log4j.Level;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.util.tester.FormTester;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GreenMail greenMail;
	private ViewerTester tester;

	@Before
	public void startMailServer() {
		// A new GreenMail is started before each test and stopped after it, so each test begins
		// with an empty mailbox.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("viewer", "secret"));
		greenMail.start();
		tester = new ViewerTester();
		tester.signIn();
	}

	@After
	public void stopMailServer() {
		greenMail.stop();
	}

	private void saveMailProperties(int port, String protocol) {
		tester.startPage(HomePage.class);
		tester.clickLink("tabs:tabs-container:tabs:5:link");
		FormTester form = tester.newFormTester("tabs:panel:emailForm");
		form.setValue("hostNameInput", "127.0.0.1");
		form.setValue("hostPortInput", "" + port);
		form.setValue("userNameInput", "viewer");
		form.setValue("passwordInput", "secret");
		form.setValue("protocolInput", protocol);
		form.setValue("smtpsAuthInput", "false");
		// Two recipients separated by ';', each of which receives its own copy of the message.
		form.setValue("recipientsInput", "a@x.org;b@y.org");
		form.setValue("subjectPrefixInput", "Log from viewer");
		form.submit("save");
		for (Cookie cookie : tester.getServletRequest().getCookies()) {
			// a browser ends a cookie value at the first ';'
			assertFalse(cookie.getValue(), cookie.getValue().contains(";"));
			// the password stays on the server
			assertFalse(cookie.getValue(), cookie.getValue().contains("secret"));
		}
	}

	private LogMessageList openListAndMailLines(int... lines) throws Exception {
		File log = folder.newFile();
		for (int i = 1; i <= 3; i++) {
			ViewerTester.appendXmlEvent(log, i * 1000, "com.a.X", Level.INFO, "event " + i, null);
		}
		LogMessageList list = tester.openList(log);
		for (int line : lines) {
			// Rows are found by their line label rather than their position, because the list
			// shows the newest first.
			Iterator<? extends Component> items = ((MarkupContainer) tester
					.getComponentFromLastRenderedPage("form:tableContainer:loglist")).iterator();
			MarkupContainer item = (MarkupContainer) items.next();
			while (!item.get("line").getDefaultModelObject().equals("" + line)) {
				item = (MarkupContainer) items.next();
			}
			// Runs the checkbox's listener as a click in the browser would, ticking that row for
			// the mail.
			tester.executeListener(item.get("checkbox"));
		}
		// The email link answers with Ajax that opens a modal window; openModalPage follows its
		// src to SendMailPage.
		tester.clickLink("form:email");
		tester.openModalPage();
		tester.assertRenderedPage(SendMailPage.class);
		tester.executeAjaxEvent("mailForm:sendMail", "onclick");
		return list;
	}

	@Test
	public void savedPropertiesShowAgainAndTheTickedRowsAreMailed() throws Exception {
		saveMailProperties(greenMail.getSmtp().getPort(), "smtp");
		tester.startPage(HomePage.class);
		tester.clickLink("tabs:tabs-container:tabs:5:link");
		// The saved password never appears in the rendered form.
		assertFalse(tester.getServletResponse().getDocument().contains("secret"));
		FormTester shown = tester.newFormTester("tabs:panel:emailForm");
		assertEquals("127.0.0.1 " + greenMail.getSmtp().getPort() + " smtp a@x.org;b@y.org Log from viewer",
				shown.getTextComponentValue("hostNameInput") + " " + shown.getTextComponentValue("hostPortInput")
						+ " " + shown.getTextComponentValue("protocolInput") + " "
						+ shown.getTextComponentValue("recipientsInput") + " "
						+ shown.getTextComponentValue("subjectPrefixInput"));

		openListAndMailLines(1, 3);
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		assertTrue(received[0].getSubject().startsWith("Log from viewer"));
		String text = GreenMailUtil.getBody(received[0]);
		// The body names the ticked lines as (3) and (1) and leaves out the unticked (2).
		assertTrue(text, text.contains("event") && text.contains("(3)") && text.contains("(1)"));
		assertFalse(text, text.contains("(2)"));
	}

	@Test
	public void failureAddsAWarningRowAndChangedSettingsTakeEffect() throws Exception {
		// smtps to a plain SMTP server fails
		saveMailProperties(greenMail.getSmtp().getPort(), "smtps");
		LogMessageList list = openListAndMailLines(1);
		assertEquals(0, greenMail.getReceivedMessages().length);
		// The failure appears as a WARN row under root in the list's own events.
		assertTrue(list.getLogDataProvider().allElements.toString().contains("WARN\troot\tUnable to send mail"));

		// Saving plain smtp replaces the earlier settings, and the next send reaches both
		// recipients.
		saveMailProperties(greenMail.getSmtp().getPort(), "smtp");
		openListAndMailLines(1);
		assertEquals(2, greenMail.getReceivedMessages().length);
	}
}
