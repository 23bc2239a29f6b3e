/*
 * Builds a form that collects a log file path and a lines-per-page count. Once validation passes,
 * it redirects to LogMessageList with those two values as page parameters. The models are plain
 * Model instances captured by the anonymous SubmitLink, which is how the typed values reach
 * onSubmit.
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

/**
 * Panel which contains a form for selecting a logfile.
 * 
 */
public class BrowseForFilePanel extends Panel {

	/**
	 * Constructs the panel.
	 * <p>
	 * Adds the form and a {@link FeedbackPanel}.
	 * 
	 * @param id
	 *            via super constructor
	 */
	@SuppressWarnings("unchecked")
	public BrowseForFilePanel(String id) {
		super(id);
		Form<String> form = new Form<String>("configForm");

		final IModel<String> pathModel = new Model<String>();

		// The raw-typed construction is what the constructor's unchecked suppression covers.
		// Because the field is required, an empty path fails validation, its message appears in
		// the feedback panel and onSubmit is not called.
		RequiredTextField<String> filePathField = new RequiredTextField("filePath", pathModel);
		form.add(filePathField);

		final IModel<String> linesModel = new Model<String>();
		linesModel.setObject("20");

		TextField<String> lineCount = new TextField<String>("itemsPerPage", linesModel);
		form.add(lineCount);

		form.add(new FeedbackPanel("feedback"));

		form.add(new SubmitLink("formSubmit") {

			@Override
			public void onSubmit() {
				PageParameters parameters = new PageParameters();
				// Values pass through HomePage.addPageParameter, so a cleared lines field, which
				// Wicket stores as null, is left out rather than sent empty.
				HomePage.addPageParameter(parameters, "logFile", pathModel);
				HomePage.addPageParameter(parameters, "linesPerPage", linesModel);

				setResponsePage(LogMessageList.class, parameters);
			}
		});

		add(form);
	}
}
