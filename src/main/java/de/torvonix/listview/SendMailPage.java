/*
 * Wicket page that builds a mail form from the mail properties restored from a request cookie,
 * prefilled with recipients, a subject and the given text. The subject is the configured prefix
 * followed by the current date in locale format, unless the properties are invalid. The Ajax
 * submit link sends the form's current model values through SendMail, and the modal window is
 * closed afterwards whether or not sending succeeds.
 */
package de.torvonix.listview;

import de.torvonix.application.LoggerSetting;
import de.torvonix.application.LoggingEvent;
import de.torvonix.application.MailProperties;
import de.torvonix.application.SendMail;

import java.util.Date;

import javax.mail.MessagingException;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class SendMailPage extends WebPage {
	private static final String UNABLE_TO_SEND_MAIL = "Unable to send mail";
	private static final String MAIL_PROPERTIES_NOT_SET = "Mail properties not set. Go to the start page and set the properties in the last tab";

	public SendMailPage(final String mailTextOrg, final LogDataProvider dp, final ModalWindow window) {
		final MailProperties props = MailProperties.restoreFromCookie(getWebRequestCycle().getWebRequest());
		final IModel<String> recipientsModel = new Model<String>();
		recipientsModel.setObject(props.getRecipients());

		final IModel<String> subjectModel = new Model<String>();
		subjectModel.setObject(props.getSubjectPrefix() + new Date().toLocaleString());

		final IModel<String> mailTextModel = new Model<String>();
		mailTextModel.setObject(mailTextOrg);

		final Form<String> mailForm = new Form<String>("mailForm");

		final TextField<String> recipients = new TextField<String>("recipients", recipientsModel);
		mailForm.add(recipients);

		final TextField<String> subject = new TextField<String>("subject", subjectModel);
		mailForm.add(subject);
		// Checked after the subject is filled, so invalid properties replace the prefix and date
		// with instructions to set them.
		if (!props.isValid()) {
			subjectModel.setObject(MAIL_PROPERTIES_NOT_SET);
		}
		@SuppressWarnings("serial")
		final AjaxSubmitLink sendMail = new AjaxSubmitLink("sendMail"){


			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				try {
					new SendMail().sendMail(
							props, 
							recipientsModel.getObject(),
							subjectModel.getObject(),
							mailTextModel.getObject());
				} catch (MessagingException e) {
					// A send failure becomes a WARN event from root in the data provider; the
					// exception text is appended with no separator, so "timeout" gives "Unable to
					// send mailtimeout".
					dp.add(new LoggingEvent(
							"root", 
							LoggerSetting.WARN.name(),
							UNABLE_TO_SEND_MAIL + e.getMessage(),
							new Date(),
							null));
				}
				// Reached after both success and failure, so the window always closes on submit.
				window.close(target);
			}

		};
		mailForm.add(sendMail);

		final TextArea<String> text = new TextArea<String>("mailText", mailTextModel);
		// The text area writes the mail text into the markup without HTML escaping.
		text.setEscapeModelStrings(false);
		mailForm.add(text);
		
		add(mailForm);
	}

}
