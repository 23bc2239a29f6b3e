/*
 * Assembles the start page: an Ajax tabbed panel whose six tabs each build one of the input
 * panels, plus a link to the Documentation page. The panels redirect elsewhere on submit and share
 * the static addPageParameter helper to turn their models into page parameters.
 * MailPropertiesPanel instead calls back into saveToCookie on this page to persist its settings.
 */
package de.torvonix.homepage;

import de.torvonix.application.MailProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.PageParameters;
import org.apache.wicket.extensions.ajax.markup.html.tabs.AjaxTabbedPanel;
import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;

/**
 * Home page of this application
 * 
 */
public class HomePage extends WebPage {

	/**
	 * Constructs the page.
	 * <p>
	 * Adds the different tabs and a link to the documentation
	 * 
	 * @param parameters
	 */
	@SuppressWarnings("unchecked")
	public HomePage(final PageParameters parameters) {
		// The order of additions is the order of the tabs. The first one, live tracing, is the tab
		// shown when the page opens.
		List<ITab> tabs = new ArrayList<ITab>();

		// Tab titles are looked up in the resource bundle by key; the empty Model is only the
		// substitution object for the resource string. getPanel is called when a tab is selected,
		// so each panel and its form are built on demand.
		tabs.add(new AbstractTab(new StringResourceModel("liveTracing", new Model<String>())) {
			@Override
			public Panel getPanel(String panelId) {
				return new LiveTracingPanel(panelId);
			}
		});

		tabs.add(new AbstractTab(new StringResourceModel("openFile", new Model<String>())) {
			@Override
			public Panel getPanel(String panelId) {
				return new BrowseForFilePanel(panelId);
			}
		});

		tabs.add(new AbstractTab(new StringResourceModel("openTSFileSimple", new Model<String>())) {
			@Override
			public Panel getPanel(String panelId) {
				return new BrowseForTabSeparatedFilePanel(panelId);
			}
		});

		tabs.add(new AbstractTab(new StringResourceModel("openFileSimple", new Model<String>())) {
			@Override
			public Panel getPanel(String panelId) {
				return new BrowseForFileSimplePanel(panelId);
			}
		});

		tabs.add(new AbstractTab(new StringResourceModel("browseDirectory", new Model<String>())) {
			@Override
			public Panel getPanel(String panelId) {
				return new DirBrowserPanel(panelId);
			}
		});

		tabs.add(new AbstractTab(new StringResourceModel("mailProperties", new Model<String>())) {
			@Override
			public Panel getPanel(String panelId) {
				return new MailPropertiesPanel(panelId);
			}
		});

		add(new AjaxTabbedPanel("tabs", tabs));

		add(new Link<Void>("toDocu") {

			@Override
			public void onClick() {
				setResponsePage(Documentation.class);
			}
		});
	}

	/**
	 * Adds the model's value under the given key if model and value are not
	 * null.
	 */
	static void addPageParameter(final PageParameters parameters, final String key, final IModel<?> model) {
		// Both checks matter. Callers pass getDefaultModel results and models whose values Wicket
		// sets to null for empty input, and a null value would otherwise throw on toString. For
		// example, a model holding Integer 3 adds key=3, while a null value adds nothing.
		if ((model != null) && (model.getObject() != null)) {
			parameters.add(key, model.getObject().toString());
		}
	}

	/**
	 * Stores {@link MailProperties} in a cookie by calling
	 * {@link MailProperties#saveToCookie(org.apache.wicket.protocol.http.WebResponse)}
	 * .
	 * 
	 * @param mailProperties
	 */
	public void saveToCookie(MailProperties mailProperties) {
		// Writes to the current request cycle's response, so the cookie goes out with the response
		// to the submit that triggered the save.
		mailProperties.saveToCookie(getWebRequestCycle().getWebResponse());
	}
}
