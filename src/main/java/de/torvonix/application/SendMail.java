/*
 * Sends a plain-text message through JavaMail using the settings held by a MailProperties. The
 * public sendMail unpacks those settings and delegates to a private overload that also accepts an
 * optional file attachment and sender address, both passed as null here. The overload builds a
 * mail session and a multipart message, and adds each semicolon-separated recipient as TO. It then
 * connects with the given host, port and credentials, sends, and closes the transport. It returns
 * true once sending succeeds, and any failure surfaces as MessagingException.
 */
package de.torvonix.application;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMail {

	public boolean sendMail(final MailProperties props, final String to, final String subject, final String text)
		throws MessagingException {
		return sendMail(props.getTransportProtocol(), props.getHostName(), props.getHostPort(), props.getUserName(),
			props.getPassword(), props.isSmtpsAuth(), to, subject, text, null, null);
	}

	private boolean sendMail(final String protocol, final String smtpHost, final int smtpPort, final String smtpUser,
		final String smtpPw,
		final boolean smtpAuth, final String recipients,
		final String subject, final String msgText,
		final File attachment,
		final Address from) throws MessagingException {
		final Properties props = new Properties();
		// Only smtps-prefixed keys are set. Host and port are also passed directly to connect
		// below.
		props.put("mail.transport.protocol", protocol);
		props.put("mail.smtps.host", smtpHost);
		props.put("mail.smtps.auth", smtpAuth + "");
		String[] recipientArr = recipients.split(";");
		if (recipientArr == null) {
			recipientArr = new String[] { "Nobody" };
		}
		// Input consisting only of semicolons, such as ";", splits into an empty array and falls
		// back to the single entry "Nobody".
		if (recipientArr.length == 0) {
			recipientArr = new String[] { "Nobody" };
		}

		final Session mailSession = Session.getInstance(props);
		// Debug mode makes JavaMail print the full protocol exchange to its debug output.
		mailSession.setDebug(true);

		final Transport transport = mailSession.getTransport();
		final MimeMessage message = new MimeMessage(mailSession);

		message.setSubject(subject);
		if (from != null) {
			message.setFrom(from);
		}
		final MimeBodyPart textPart = new MimeBodyPart();
		textPart.setContent(msgText, "text/plain");
		final Multipart mp = new MimeMultipart();
		mp.addBodyPart(textPart);

		// File
		if (attachment != null) {
			final MimeBodyPart attachFilePart = new MimeBodyPart();
			final FileDataSource fds = new FileDataSource(attachment);
			attachFilePart.setDataHandler(new DataHandler(fds));
			attachFilePart.setFileName(fds.getName());
			mp.addBodyPart(attachFilePart);
		}
		message.setContent(mp);

		for (final String recipient : recipientArr) {
			// InternetAddress parses each entry and throws AddressException, a MessagingException,
			// for a malformed one before any connection is made.
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}

		transport.connect(smtpHost, smtpPort, smtpUser, smtpPw);

		// The finally block closes the connection even when sendMessage throws.
		try {
			transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
		} finally {
			transport.close();
		}

		return true;
	}

}
