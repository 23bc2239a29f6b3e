/*
 * Asks for a directory path in a single required field and, on a valid submit, redirects to
 * DirBrowser with that path as the BrowseDir page parameter. An empty entry fails the required
 * check, so onSubmit never runs with a null path and the parameter is always present on the
 * redirect.
 */
package de.torvonix.homepage;

import de.torvonix.dirbrowser.DirBrowser;

import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Panel which contains a form for browsing a directory.
 * 
 */
public class DirBrowserPanel extends Panel {

	/**
	 * Constructs the panel.
	 * <p>
	 * Adds the form.
	 * 
	 * @param id
	 *            via super constructor
	 */
	@SuppressWarnings("unchecked")
	public DirBrowserPanel(String id) {
		super(id);
		Form<String> browseDirForm = new Form<String>("browseDirForm");

		final IModel<String> dirModel = new Model<String>();

		RequiredTextField<String> browseDirInputField = new RequiredTextField("browseDirInput", dirModel);
		browseDirForm.add(browseDirInputField);

		browseDirForm.add(new SubmitLink("dirFormSubmit") {

			@Override
			public void onSubmit() {
				PageParameters parameters = new PageParameters();
				HomePage.addPageParameter(parameters, "BrowseDir", dirModel);

				setResponsePage(DirBrowser.class, parameters);
			}
		});

		add(browseDirForm);
	}
}
