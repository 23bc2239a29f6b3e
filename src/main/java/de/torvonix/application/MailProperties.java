/*
 * Holds the SMTP settings used to send mail and carries them across requests. saveToCookie writes
 * every setting except the password into long-lived cookies and keeps the password in the Wicket
 * session's metadata. restoreFromCookie rebuilds an instance from those cookies and that metadata,
 * using a default for any cookie that is absent or empty. The recipient list is encoded with
 * marker strings before storage and decoded on restore. isValid checks only that host and user are
 * non-empty.
 */
package de.torvonix.application;

import java.io.Serializable;

import javax.servlet.http.Cookie;

import org.apache.wicket.MetaDataKey;
import org.apache.wicket.Session;
import org.apache.wicket.protocol.http.WebRequest;
import org.apache.wicket.protocol.http.WebResponse;

public class MailProperties implements Serializable {

	/**
	 * Replaces '@' in the stored recipient list. Both markers contain no regex metacharacters, so
	 * replaceAll matches them literally in both directions.
	 */
	private static final String	MAGIC_AT			= "!!!at!!!";
	// a browser ends a cookie value at the first ';', even inside quotes
	private static final String	MAGIC_SEMICOLON		= "!!!semicolon!!!";
	/**
	 * Used by loadDummyValues and as the fallback when the port cookie is missing or not a number.
	 */
	private static final int	DEFAULT_PORT		= 465;
	/**
	 * Cookie names: each setting is stored under exactly one of these.
	 */
	private static final String	WL4JV_PORT			= "WL4JV_PORT";
	private static final String	WL4JV_SUBJECT		= "WL4JV_SUBJECT";
	private static final String	WL4JV_RECIPIENTS	= "WL4JV_RECIPIENTS";
	private static final String	WL4JV_SMTPSAUTH		= "WL4JV_SMTPSAUTH";
	private static final String	WL4JV_PROTOCOL		= "WL4JV_PROTOCOL";
	private static final String	WL4JV_PW			= "WL4JV_PW";
	private static final String	WL4JV_USER			= "WL4JV_USER";
	private static final String	WL4JV_HOST			= "WL4JV_HOST";
	// the password stays in the user's session on the server instead of a cookie
	private static final MetaDataKey<String>	PASSWORD	= new MetaDataKey<String>() {
	};
	private String	hostName;
	private int		hostPort;
	private String	userName;
	private String	password;

	/**
	 * Field initializers run before this body regardless of where they appear, so the protocol and
	 * auth arguments always replace the "smtps" and true defaults.
	 */
	public MailProperties(final String hostName, final int hostPort,
		final String userName, final String password, final String transportProtocol, final boolean smtpsAuth,
		final String recipients,
		final String subjectPrefix) {
		this.hostName = hostName;
		this.hostPort = hostPort;
		this.userName = userName;
		this.password = password;
		this.transportProtocol = transportProtocol;
		this.smtpsAuth = smtpsAuth;
		this.recipients = recipients;
		this.subjectPrefix = subjectPrefix;
	}

	private String	transportProtocol	= "smtps";
	private boolean	smtpsAuth			= true;
	private String	recipients;
	private String	subjectPrefix;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(final String hostName) {
		this.hostName = hostName;
	}

	public int getHostPort() {
		return hostPort;
	}

	public void setHostPort(final int hostPort) {
		this.hostPort = hostPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getTransportProtocol() {
		return transportProtocol;
	}

	public void setTransportProtocol(final String transportProtocol) {
		this.transportProtocol = transportProtocol;
	}

	public boolean isSmtpsAuth() {
		return smtpsAuth;
	}

	public void setSmtpsAuth(final boolean smtpsAuth) {
		this.smtpsAuth = smtpsAuth;
	}

	public boolean toCoockie() {
		return false;
	}

	public boolean fromCoockie() {
		return false;
	}

	public String getRecipients() {
		return recipients;
	}

	public String getSubjectPrefix() {
		return subjectPrefix;
	}

	public void setSubjectPrefix(final String subjectPrefix) {
		this.subjectPrefix = subjectPrefix;
	}

	public static MailProperties loadDummyValues() {
		return new MailProperties("smtp.gmail.com", DEFAULT_PORT, "sender@mail.example", "PASSWORD_PLACEHOLDER", "smtps", true,
			"recipient@mail.example", "Log ");
	}

	/**
	 * Needs an active Wicket request, since Session.get() must find a bound session. recipients
	 * must be non-null, or replaceAll throws NullPointerException.
	 */
	public void saveToCookie(final WebResponse resp) {
		resp.addCookie(createCookie(WL4JV_HOST, hostName));
		resp.addCookie(createCookie(WL4JV_PORT, hostPort + ""));
		resp.addCookie(createCookie(WL4JV_USER, userName));
		// Expires any password cookie the browser may still hold before the password is placed in
		// the session.
		resp.clearCookie(createCookie(WL4JV_PW, ""));
		Session.get().setMetaData(PASSWORD, password);
		resp.addCookie(createCookie(WL4JV_PROTOCOL, transportProtocol));
		resp.addCookie(createCookie(WL4JV_SMTPSAUTH, smtpsAuth + ""));
		resp.addCookie(createCookie(WL4JV_RECIPIENTS, recipients.replaceAll("@", MAGIC_AT).replaceAll(";", MAGIC_SEMICOLON)));
		resp.addCookie(createCookie(WL4JV_SUBJECT, subjectPrefix));
	}

	private Cookie createCookie(final String name, final String value) {
		final Cookie cookie = new Cookie(name, value);
		// Integer.MAX_VALUE seconds makes the cookie persist across browser restarts instead of
		// ending with the browser session.
		cookie.setMaxAge(Integer.MAX_VALUE);
		return cookie;
	}

	/**
	 * A port cookie of "abc" throws NumberFormatException, which is swallowed, so port stays 465.
	 * In a new session the metadata is null and the password becomes "". Markers are mapped back
	 * to '@' and ';' here.
	 */
	public static MailProperties restoreFromCookie(final WebRequest request) {
		int port = DEFAULT_PORT;
		try {
			port = Integer.parseInt(fromCookie(request, WL4JV_PORT, DEFAULT_PORT + ""));
		} catch (final NumberFormatException ex) {
			// ignore
		}
		final String password = Session.get().getMetaData(PASSWORD);
		return new MailProperties(fromCookie(request, WL4JV_HOST, ""), port,
			fromCookie(request, WL4JV_USER, ""),
			password != null ? password : "",
			fromCookie(request, WL4JV_PROTOCOL, "smtps"),
			"true".equalsIgnoreCase(fromCookie(request, WL4JV_SMTPSAUTH, "true")),
			fromCookie(request, WL4JV_RECIPIENTS, "").replaceAll(MAGIC_AT, "@").replaceAll(MAGIC_SEMICOLON, ";"),
			fromCookie(request, WL4JV_SUBJECT, "Log"));

	}

	/**
	 * A missing cookie, a null value and an empty value all yield defaultVal. An empty subject
	 * saved earlier therefore comes back as "Log".
	 */
	private static String fromCookie(final WebRequest request, final String name, final String defaultVal) {
		final Cookie cookie = request.getCookie(name);
		if ((cookie != null) && (cookie.getValue() != null) && (cookie.getValue().length() > 0)) {
			return cookie.getValue();
		}
		return defaultVal;
	}

	/**
	 * Password, port and recipients are not checked.
	 */
	public boolean isValid() {
		if ((hostName != null) && (userName != null) && (hostName.length() > 0) && (userName.length() > 0)) {
			return true;
		}
		return false;
	}
}
