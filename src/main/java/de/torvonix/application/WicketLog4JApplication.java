/*
 * Configures the authenticated web application. It tells Wicket which session class, sign-in page
 * and home page to use, and it enables development utilities. At init it reads the viewer user
 * name and password from servlet context init parameters. The getters return "" rather than null
 * when a parameter was not configured, so callers can compare strings without null checks.
 */
package de.torvonix.application;

import de.torvonix.homepage.HomePage;

import org.apache.wicket.Page;
import org.apache.wicket.authentication.AuthenticatedWebApplication;
import org.apache.wicket.authentication.AuthenticatedWebSession;
import org.apache.wicket.markup.html.WebPage;

public class WicketLog4JApplication extends AuthenticatedWebApplication {

	private String userName;
	private String passWord;

	@Override
	protected Class<? extends AuthenticatedWebSession> getWebSessionClass() {
		return LogAuthenticatedWebSession.class;
	}

	@Override
	protected Class<? extends WebPage> getSignInPageClass() {
		return ViewerLoginPage.class;
	}

	@Override
	public Class<? extends Page> getHomePage() {
		return HomePage.class;
	}

	@Override
	protected void init() {
		// super.init() runs first so the base application is fully set up before the init
		// parameters are read.
		super.init();
		getDebugSettings().setDevelopmentUtilitiesEnabled(true);
		userName = this.getServletContext().getInitParameter("viewer_user");
		passWord = this.getServletContext().getInitParameter("viewer_password");
	}

	public String getUserName() {
		if (this.userName != null) {
			return userName;
		}
		return "";
	}

	public String getPassword() {
		if (passWord != null) {
			return passWord;
		}
		return "";
	}
}
