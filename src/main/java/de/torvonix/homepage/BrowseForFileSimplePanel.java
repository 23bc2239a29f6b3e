/*
 * Extends the plain file form with a default log level and optional include-logger, exclude-logger
 * and message-filter texts. It then redirects to LogMessageList with every non-null value as a
 * page parameter, plus simpleFilter=true. The path is required and the level must be an integer
 * from 0 to 6. Failing either check keeps the user on the form, with messages in the feedback
 * panel.
 */
package de.torvonix.homepage;

import de.torvonix.listview.LogMessageList;

import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.validation.validator.RangeValidator;

/**
 * Panel which contains a form for selecting a logfile.
 * 
 */
public class BrowseForFileSimplePanel extends Panel {

	/**
	 * Constructs the panel.
	 * <p>
	 * Adds the form and a {@link FeedbackPanel}.
	 * 
	 * @param id
	 *            via super constructor
	 */
	@SuppressWarnings("unchecked")
	public BrowseForFileSimplePanel(String id) {
		super(id);
		Form<String> form = new Form<String>("configFormSimple");

		final IModel<String> pathModel = new Model<String>();

		RequiredTextField<String> filePathField = new RequiredTextField("filePath", pathModel);
		form.add(filePathField);

		final IModel<String> linesModel = new Model<String>();
		linesModel.setObject("20");

		TextField<String> lineCount = new TextField<String>("itemsPerPage", linesModel);
		form.add(lineCount);

		final IModel<Integer> logLevelModel = new Model<Integer>();
		logLevelModel.setObject(3);
		// Passing Integer.class makes Wicket convert the input before validating it, so "abc"
		// fails conversion and "7" fails the inclusive 0 to 6 range check. The model then holds an
		// Integer, which addPageParameter turns back into text: 3 becomes logLevel=3.
		TextField<Integer> defaultLoglevel = new TextField<Integer>("defaultLoglevel", logLevelModel, Integer.class);
		defaultLoglevel.add(new RangeValidator<Integer>(0, 6));
		form.add(defaultLoglevel);

		// The three filter fields keep their models only inside the components, so onSubmit reads
		// them back through getDefaultModel. Left empty, they hold null and are omitted from the
		// parameters.
		final TextField<String> defaultIncludeLogger = new TextField<String>("defaultIncludeLogger", new Model<String>());
		form.add(defaultIncludeLogger);

		final TextField<String> defaultExcludeLogger = new TextField<String>("defaultExcludeLogger", new Model<String>());
		form.add(defaultExcludeLogger);

		final TextField<String> defaultMessageFilter = new TextField<String>("defaultMessageFilter", new Model<String>());
		form.add(defaultMessageFilter);

		form.add(new FeedbackPanel("feedback"));

		form.add(new SubmitLink("formSubmitSimple") {

			@Override
			public void onSubmit() {
				PageParameters parameters = new PageParameters();
				HomePage.addPageParameter(parameters, "logFile", pathModel);
				HomePage.addPageParameter(parameters, "linesPerPage", linesModel);
				HomePage.addPageParameter(parameters, "logLevel", logLevelModel);
				HomePage.addPageParameter(parameters, "includeLogger", defaultIncludeLogger.getDefaultModel());
				HomePage.addPageParameter(parameters, "excludeLogger", defaultExcludeLogger.getDefaultModel());
				HomePage.addPageParameter(parameters, "messageFilter", defaultMessageFilter.getDefaultModel());

				// Sent on every successful submit, unlike any parameter of the plain file form. It
				// is added directly because it does not come from a model.
				parameters.add("simpleFilter", "true");
				setResponsePage(LogMessageList.class, parameters);
			}
		});

		add(form);
	}
}
