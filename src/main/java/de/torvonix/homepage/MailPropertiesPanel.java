/*
 * Shows the mail settings restored from a request cookie in an editable form. On submit, it builds
 * a new MailProperties from the fields and hands it to the enclosing HomePage, which writes it
 * back as a cookie. Non-text settings travel through the form as strings: the port and the SMTPS
 * auth flag are turned into text for display and parsed back on submit. The page stays the same
 * after saving, since onSubmit sets no response page.
 */
package de.torvonix.homepage;

import de.torvonix.application.MailProperties;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Form for entering mail properties.
 * 
 */
public class MailPropertiesPanel extends Panel {

	/**
	 * Constructs the panel.
	 * <p>
	 * Loads the {@link MailProperties} from cookies, the password from the session.
	 * </p>
	 * <p>
	 * Adds a form that contains the properties.
	 * 
	 * @param id
	 *            via super constructor
	 */
	@SuppressWarnings("unchecked")
	public MailPropertiesPanel(String id) {
		super(id);
		// Read once while the panel is built, and every field's model is seeded from it. Later
		// cookie changes are therefore not shown until the panel is constructed again.
		final MailProperties props = MailProperties.restoreFromCookie(getWebRequest());
		Form<String> emailForm = new Form<String>("emailForm");

		final IModel<String> hostNameModel = new Model<String>();
		hostNameModel.setObject(props.getHostName());

		RequiredTextField<String> hostNameField = new RequiredTextField("hostNameInput", hostNameModel);
		emailForm.add(hostNameField);

		final IModel<String> hostPortModel = new Model<String>();
		// The int port becomes its decimal text, so 465 becomes "465", because the field works on
		// strings. The required check only ensures that something was typed, not that it is a
		// number.
		hostPortModel.setObject(new StringBuilder().append(props.getHostPort()).toString());

		RequiredTextField<String> hostPortField = new RequiredTextField("hostPortInput", hostPortModel);
		emailForm.add(hostPortField);

		final IModel<String> userNameModel = new Model<String>();
		userNameModel.setObject(props.getUserName());

		RequiredTextField<String> userNameField = new RequiredTextField("userNameInput", userNameModel);
		emailForm.add(userNameField);

		final IModel<String> passwordModel = new Model<String>();
		passwordModel.setObject(props.getPassword());

		PasswordTextField passwordField = new PasswordTextField("passwordInput", passwordModel);
		emailForm.add(passwordField);

		final IModel<String> protocolModel = new Model<String>();
		protocolModel.setObject(props.getTransportProtocol());

		RequiredTextField<String> protocolField = new RequiredTextField("protocolInput", protocolModel);
		emailForm.add(protocolField);

		final IModel<String> smtpsAuthModel = new Model<String>();
		// The boolean is shown as "true" or "false". On submit only a case-insensitive "true"
		// yields true, so "yes" or "1" is saved as false.
		smtpsAuthModel.setObject(new StringBuilder().append(props.isSmtpsAuth()).toString());

		RequiredTextField<String> smtpsAuthField = new RequiredTextField("smtpsAuthInput", smtpsAuthModel);
		emailForm.add(smtpsAuthField);

		final IModel<String> recipientsModel = new Model<String>();
		recipientsModel.setObject(props.getRecipients());

		RequiredTextField<String> recipientsField = new RequiredTextField("recipientsInput", recipientsModel);
		emailForm.add(recipientsField);

		final IModel<String> subjectPrefixModel = new Model<String>();
		subjectPrefixModel.setObject(props.getSubjectPrefix());

		RequiredTextField<String> subjectPrefixField = new RequiredTextField("subjectPrefixInput", subjectPrefixModel);
		emailForm.add(subjectPrefixField);

		emailForm.add(new SubmitLink("save") {

			// Runs only after every required field is filled; it reads all models and passes a new
			// MailProperties to the enclosing page. The page cast requires this panel to sit on a
			// HomePage, the only page shown here that adds it.
			@Override
			public void onSubmit() {
				// falls back to 465 if the entered port is not a number
				int port = 465;
				try {
					// parseInt also rejects numbers outside the int range, such as "99999999999",
					// which then keep the fallback as well.
					port = Integer.parseInt(hostPortModel.getObject());
				} catch (NumberFormatException e) {
				}
				((HomePage) getPage()).saveToCookie(new MailProperties(hostNameModel.getObject(), port, userNameModel
						.getObject(), passwordModel.getObject(), protocolModel.getObject(), "true"
						.equalsIgnoreCase(smtpsAuthModel.getObject()), recipientsModel.getObject(), subjectPrefixModel
						.getObject()));
			}
		});

		add(emailForm);
	}

}
