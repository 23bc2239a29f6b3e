/*
 * Admin-only page that lists the files of the directory named by the BrowseDir request parameter.
 * The constructor normalizes the path to end in a separator and loads the entries into a
 * FileListDataProvider. A DataView renders each entry with a name link, modification date, size
 * and an alternating row class. A checkbox bound to simpleFilterModel sends its value to the
 * server on each change. Clicking a file opens LogMessageList with the file's full path and the
 * current checkbox value.
 */
package de.torvonix.dirbrowser;

import de.torvonix.listview.LogMessageList;

import java.io.File;
import java.util.Date;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.PageParameters;
import org.apache.wicket.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@AuthorizeInstantiation("ADMIN")
public class DirBrowser extends WebPage {
	public static final String	PARAM_DIR	= "BrowseDir";
	private Label				dirLabel;
	private String				directory;
	private WebMarkupContainer	resultListContainer;
	private FileListDataProvider	dp	= null;
	private IModel<Boolean>		simpleFilterModel;

	public DirBrowser(final PageParameters parameters) {
		simpleFilterModel = new Model<Boolean>(false);
		directory = getStringRequestParameter(parameters, PARAM_DIR, "No file");
		// Example: "/var/log" becomes "/var/log/", while "C:\logs\" stays unchanged. A
		// one-character path such as "/" is left as is because of the length check.
		if ((directory != null) && (directory.length() > 1) && !directory.endsWith("\\") && !directory.endsWith("/")) {
			directory += "/";
		}
		dp = new FileListDataProvider(directory);
		final Form<Void> form = new Form<Void>("form");
		dirLabel = new Label("dirLabel", new Model<String>(directory));
		dirLabel.setOutputMarkupId(true);
		form.add(dirLabel);
		form.add(addList());
		// Returning true makes each click post the checkbox immediately, so simpleFilterModel is
		// current before any file link is clicked.
		final CheckBox simpleFilter = new CheckBox("simpleFilter", simpleFilterModel) {
			@Override
			protected boolean wantOnSelectionChangedNotifications() {
				return true;
			}
		};
		form.add(simpleFilter);
		add(form);
	}

	/**
	 * Only a String[] value counts. A key that is absent, holds a plain String, or holds an empty
	 * array or a null first element yields null.
	 */
	private String getFirstString(final PageParameters parameters, final String key) {
		final Object res = parameters.get(key);
		if ((res != null) && (res instanceof String[]) && (((String[]) res).length >= 1)
			&& (((String[]) res)[0] != null)) {
			return ((String[]) res)[0];
		}
		return null;
	}

	private String getStringRequestParameter(final PageParameters parameters, final String key, final String def) {
		final String res = getFirstString(parameters, key);
		if (res == null) {
			return def;
		}
		return res;
	}

	private WebMarkupContainer addList() {
		resultListContainer = new WebMarkupContainer("tableContainer");

		final DataView<File> dv = new DataView<File>("loglist", dp) {
			@Override
			protected void populateItem(final Item<File> item) {
				final File file = item.getModelObject();
				final String name = file.getName();
				// Integer division: 1500 bytes shows as "1 KB", and any file under 1024 bytes
				// shows as "0 KB".
				final String size = (file.length() / 1024) + " KB";
				// Formatted in the server JVM's default locale, not the browser's.
				final String date = new Date(file.lastModified()).toLocaleString();

				final Link<Void> link = new Link<Void>("link") {
					@Override
					public void onClick() {
						final PageParameters parameters = new PageParameters();
						// directory already ends with a separator from the constructor, so plain
						// concatenation gives the full path.
						parameters.add("logFile", directory + name);
						parameters.add("simpleFilter", simpleFilterModel.getObject().toString());
						setResponsePage(LogMessageList.class, parameters);
					}
				};
				item.add(link);
				link.add(new Label("name", name));
				item.add(new Label("date", date));
				item.add(new Label("size", size));
				item.add(new AttributeModifier("class", true, new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						// Indices are zero-based, so the first row (index 0) gets "odd" and the
						// second (index 1) gets "even".
						return (item.getIndex() % 2) == 1 ? "even" : "odd";
					}

				}));
			}

		};
		dv.setOutputMarkupId(true);
		resultListContainer.add(dv);
		return resultListContainer;

	}

}
