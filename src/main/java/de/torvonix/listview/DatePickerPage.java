/*
 * Lets the user pick a start and end date-time in a dialog and hands both to a FilterPanel. Each
 * DateTimeField writes into its own local model. A valid submit copies both values into the
 * panel's startDate and endDate models and closes the passed ModalWindow. A failed validation
 * instead shows the first session feedback message in the form's error label through Ajax.
 */
package de.torvonix.listview;

import java.util.Date;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.extensions.yui.calendar.DateTimeField;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.WebSession;

public class DatePickerPage extends WebPage {

	private String errorMsg;
	private Label errorLabel;

	/**
	 * Both arguments are used only inside the submit link's callbacks, when the user submits.
	 */
	public DatePickerPage(final FilterPanel panel, final ModalWindow modal) {
		this.setOutputMarkupId(true);

		final Form<Void> form = new Form<Void>("dateform");
		form.setOutputMarkupId(true);
		this.add(form);

		final Model<Date> startModel = new Model<Date>();
		final Model<Date> endModel = new Model<Date>();
		final DateTimeField startDateField = new DateTimeField("startDate", startModel);
		final DateTimeField endDateField = new DateTimeField("endDate", endModel);

		startDateField.setOutputMarkupId(true);
		endDateField.setOutputMarkupId(true);

		form.add(startDateField);
		form.add(endDateField);
		this.add(new FeedbackPanel("feedback"));
		// The label's model starts with the current errorMsg, which is still null here; onError
		// later sets the label's model object to the new text.
		this.errorLabel = new Label("errormessages", new Model<String>(this.errorMsg));
		this.errorLabel.setOutputMarkupId(true);
		form.add(this.errorLabel);

		form.add(new AjaxSubmitLink("submitbtn", form) {
			@Override
			public void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// keep the dialog open if the start lies after the end
				if (startModel.getObject() != null && endModel.getObject() != null && startModel.getObject().getTime() > endModel
						.getObject().getTime()) {
					return;
				}

				// Either value may be null here, which leaves that bound of the panel unset.
				panel.startDate.setObject(startModel.getObject());
				panel.endDate.setObject(endModel.getObject());
				modal.close(target);
			}

			@Override
			public void onError(AjaxRequestTarget target, Form<?> form) {
				// Only the first session feedback message is shown; with two conversion errors,
				// only the first appears. The label is repainted even when no message exists, so
				// it keeps its previous text.
				if (WebSession.get().getFeedbackMessages().size() > 0) {
					DatePickerPage.this.errorMsg = WebSession.get().getFeedbackMessages().iterator().next().getMessage()
							.toString();
					DatePickerPage.this.errorLabel.setDefaultModelObject(DatePickerPage.this.errorMsg);
				}
				target.addComponent(DatePickerPage.this.errorLabel);
			}
		});
	}

}
