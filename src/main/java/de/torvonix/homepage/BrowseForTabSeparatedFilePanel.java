/*
 * Collects a file path together with a parsing regex, a date format and the column positions of
 * date, logger, level, message and throwable. It then redirects to LogMessageList with these as
 * page parameters plus sdf=true. Regex and date format start from servlet-context init parameters
 * named "regex" and "date_format", so a deployment can preset them while the user can still change
 * them before submitting. The column fields start at "0" to "4" in that order.
 */
package de.torvonix.homepage;

import de.torvonix.listview.LogMessageList;

import org.apache.wicket.PageParameters;
import org.apache.wicket.authentication.AuthenticatedWebApplication;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Panel which contains a form for selecting a logfile.
 * 
 */
public class BrowseForTabSeparatedFilePanel extends Panel {

	/**
	 * Constructs the panel.
	 * <p>
	 * Adds the form and a {@link FeedbackPanel}.
	 * 
	 * @param id
	 *            via super constructor
	 */
	@SuppressWarnings("unchecked")
	public BrowseForTabSeparatedFilePanel(String id) {
		super(id);
		Form<String> form = new Form<String>("configFormSimple");

		final IModel<String> pathModel = new Model<String>();

		RequiredTextField<String> filePathField = new RequiredTextField("filePath", pathModel);
		form.add(filePathField);

		final IModel<String> linesModel = new Model<String>();
		linesModel.setObject("20");

		TextField<String> lineCount = new TextField<String>("itemsPerPage", linesModel);
		form.add(lineCount);

		final IModel<String> regexModel = new Model<String>();
		// The cast requires the running application to be an AuthenticatedWebApplication. If the
		// init parameter is absent, the model holds null, so the required regEx field renders
		// empty and must be filled before the form submits.
		regexModel.setObject(((AuthenticatedWebApplication) getApplication()).getServletContext().getInitParameter(
				"regex"));
		RequiredTextField<String> regExField = new RequiredTextField("regEx", regexModel);
		form.add(regExField);

		final IModel<String> dateFormatModel = new Model<String>();
		dateFormatModel.setObject(((AuthenticatedWebApplication) getApplication()).getServletContext()
				.getInitParameter("date_format"));
		// Optional field: an empty date format becomes null, and addPageParameter then leaves
		// dateFormat out.
		TextField<String> dateFormat = new TextField<String>("dateFormat", dateFormatModel);
		form.add(dateFormat);

		// The column fields are plain string fields with no converter or validator, so any text,
		// for example "x", is forwarded exactly as typed.
		final TextField<String> date = new TextField<String>("date", new Model<String>("0"));
		form.add(date);

		final TextField<String> logger = new TextField<String>("logger", new Model<String>("1"));
		form.add(logger);

		final TextField<String> level = new TextField<String>("level", new Model<String>("2"));
		form.add(level);

		final TextField<String> message = new TextField<String>("message", new Model<String>("3"));
		form.add(message);

		final TextField<String> throwable = new TextField<String>("throwable", new Model<String>("4"));
		form.add(throwable);

		form.add(new FeedbackPanel("feedback"));

		form.add(new SubmitLink("formSubmitSimple") {

			@Override
			public void onSubmit() {
				PageParameters parameters = new PageParameters();
				HomePage.addPageParameter(parameters, "logFile", pathModel);
				HomePage.addPageParameter(parameters, "linesPerPage", linesModel);
				HomePage.addPageParameter(parameters, "regex", regexModel);
				HomePage.addPageParameter(parameters, "dateFormat", dateFormatModel);
				// Column values are read via getDefaultModel because their models were created
				// inline. Each key gets a col_ prefix, so the logger field's default "1" becomes
				// col_logger=1.
				HomePage.addPageParameter(parameters, "col_date", date.getDefaultModel());
				HomePage.addPageParameter(parameters, "col_logger", logger.getDefaultModel());
				HomePage.addPageParameter(parameters, "col_level", level.getDefaultModel());
				HomePage.addPageParameter(parameters, "col_message", message.getDefaultModel());
				HomePage.addPageParameter(parameters, "col_throwable", throwable.getDefaultModel());

				parameters.add("sdf", "true");
				setResponsePage(LogMessageList.class, parameters);
			}
		});

		add(form);
	}
}
