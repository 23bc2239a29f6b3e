/*
 * Collects a port, defaulting to "8989", and a lines-per-page count. It then redirects to
 * LogMessageList with live=true, the port, and a display text in logFile that names the port.
 * Neither field is required or validated, so any text reaches the target page as typed.
 */
package de.torvonix.homepage;

import de.torvonix.listview.LogMessageList;

import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Panel which contains a form for starting live tracing on a port.
 * 
 */
public class LiveTracingPanel extends Panel {

	/**
	 * Constructs the panel.
	 * <p>
	 * Adds the form.
	 * 
	 * @param id
	 *            via super constructor
	 */
	@SuppressWarnings("unchecked")
	public LiveTracingPanel(String id) {
		super(id);
		Form<String> liveTracingForm = new Form<String>("liveTracingForm");

		final IModel<String> portModel = new Model<String>();
		portModel.setObject("8989");
		TextField<String> port = new TextField<String>("port", portModel);
		liveTracingForm.add(port);

		final IModel<String> linesModel = new Model<String>();
		linesModel.setObject("20");

		TextField<String> lineCount = new TextField<String>("itemsPerPage", linesModel);
		liveTracingForm.add(lineCount);

		liveTracingForm.add(new SubmitLink("liveTracingSubmit") {

			@Override
			public void onSubmit() {
				PageParameters parameters = new PageParameters();
				HomePage.addPageParameter(parameters, "linesPerPage", linesModel);
				HomePage.addPageParameter(parameters, "port", portModel);
				parameters.add("live", "true");
				// logFile is filled with a label rather than a path; for port 8989 it reads "Live
				// Tracing. Port=8989". If the port field was cleared, the port parameter is
				// omitted while the label reads "Port=null", because StringBuilder appends null as
				// that text.
				parameters.add("logFile", new StringBuilder("Live Tracing. Port=").append(portModel.getObject())
						.toString());

				setResponsePage(LogMessageList.class, parameters);
			}
		});

		add(liveTracingForm);
	}
}
