/*
 * Serves as the application's sign-in page; both constructors use the default SignInPage setup and
 * ignore any page parameters.
 */
package de.torvonix.application;

import org.apache.wicket.PageParameters;
import org.apache.wicket.authentication.pages.SignInPage;

public class ViewerLoginPage extends SignInPage {

	public ViewerLoginPage(final PageParameters parameters) {
		super();
	}

	public ViewerLoginPage() {
		super();
	}
}
