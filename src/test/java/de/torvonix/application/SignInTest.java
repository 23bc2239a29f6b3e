/*
 * Drives sign-in through ViewerTester: a request for the protected DirBrowser page shows
 * ViewerLoginPage instead, a wrong password keeps that page and adds the error message, and the
 * user and password read from web.xml lead on to DirBrowser.
 */
package de.torvonix.application;

import de.torvonix.ViewerTester;
import de.torvonix.dirbrowser.DirBrowser;

import org.apache.wicket.PageParameters;
import org.apache.wicket.util.tester.FormTester;
import org.junit.Test;

public class SignInTest {

	@Test
	public void protectedPageAsksForSignInAndTakesOnlyTheConfiguredPassword() {
		ViewerTester tester = new ViewerTester();
		tester.startPage(DirBrowser.class, new PageParameters("BrowseDir=target"));
		tester.assertRenderedPage(ViewerLoginPage.class);

		FormTester form = tester.newFormTester("signInPanel:signInForm");
		form.setValue("username", tester.initParameter("viewer_user"));
		form.setValue("password", "wrong");
		form.submit();
		tester.assertRenderedPage(ViewerLoginPage.class);
		tester.assertErrorMessages(new String[] { "Sign in failed" });

		// A new FormTester is taken because the failed submit rendered the login page again, and
		// the form is looked up on the last rendered page.
		form = tester.newFormTester("signInPanel:signInForm");
		form.setValue("username", tester.initParameter("viewer_user"));
		form.setValue("password", tester.initParameter("viewer_password"));
		form.submit();
		tester.assertRenderedPage(DirBrowser.class);
	}
}
