/*
 * Wicket session that signs a user in only when the given name and password exactly equal those
 * held by WicketLog4JApplication, and then gives that user the single role ADMIN.
 */
package de.torvonix.application;

import org.apache.wicket.Request;
import org.apache.wicket.authentication.AuthenticatedWebSession;
import org.apache.wicket.authorization.strategies.role.Roles;

/**
 * The Class LogAuthenticatedWebSession.
 *
 */
public class LogAuthenticatedWebSession extends AuthenticatedWebSession {
	
	/**
	 * Constructor.
	 * @param request the request
	 */
	public LogAuthenticatedWebSession(Request request) {
		super(request);
	}
	
	
	/* (non-Javadoc)
	 * @see org.apache.wicket.authentication.AuthenticatedWebSession#authenticate(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean authenticate(String username, String password) {
		WicketLog4JApplication app = (WicketLog4JApplication) getApplication();
		// Both values are compared case-sensitively with String.equals; the cast means the session
		// must run under WicketLog4JApplication.
		if(username.equals(app.getUserName()) && password.equals(app.getPassword()))
			return true;
		return false;
	}
	
	
	
	/* (non-Javadoc)
	 * @see org.apache.wicket.authentication.AuthenticatedWebSession#getRoles()
	 */
	@Override
	public Roles getRoles() {
		// A signed-out session gets null rather than an empty Roles object.
		if(isSignedIn()) {
			return new Roles("ADMIN");
		}
		return null;
	}
}
