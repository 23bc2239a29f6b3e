/*
 * Builds the filter bar over a log list and drives refiltering of the parent page's data provider.
 * Level checkboxes, include/exclude text fields bound to a LoggingEventFilter, date fields and a
 * logger-tree dialog all feed filter(). filter() passes the current selection to the provider and
 * repaints the result list and both buttons. reload() first refetches provider data and then
 * filters, and a four-second Ajax timer calls it while auto-update is on. The working flag is
 * shared between these paths and disables both buttons while a pass runs.
 */
package de.torvonix.listview;

import de.torvonix.application.LoggerSetting;
import de.torvonix.tree.LoggerTreeItem;
import de.torvonix.tree.LoggerTreePage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.wicket.Page;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.extensions.ajax.markup.html.IndicatingAjaxButton;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.extensions.markup.html.form.DateTextField;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.CheckBoxMultipleChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.protocol.http.WebRequest;
import org.apache.wicket.util.time.Duration;
import org.xml.sax.SAXException;

public class FilterPanel extends Panel {

	/**
	 * Ordered from most to least severe; addFilterCheckboxes preselects a prefix of this array.
	 */
	private final String[] LOGLEVELS = new String[] { LoggerSetting.FATAL.toString(), LoggerSetting.ERROR.toString(),
			LoggerSetting.WARN.toString(), LoggerSetting.INFO.toString(), LoggerSetting.DEBUG.toString(),
			LoggerSetting.TRACE.toString() };

	private SelectedModel selectedLevels = new SelectedModel();
	private boolean simpleFiltering = false;
	/**
	 * Set while filter or reload runs; both buttons read it in isEnabled.
	 */
	private boolean working = false;

	/**
	 * Package-visible so DatePickerPage can write the chosen bounds directly.
	 */
	Model<Date> startDate = new Model<Date>();
	Model<Date> endDate = new Model<Date>();

	private DateTextField startField;
	private DateTextField endField;

	private IndicatingAjaxButton refreshButton;
	private IndicatingAjaxButton filterButton;

	private CheckBox autoUpdate;

	private LoggingEventFilter logEventFilter;

	private Label numberOfLinesLabel;

	private LogMessageList parentPage;

	/**
	 * Mirrors the auto-update checkbox; the timer reloads only while it is true.
	 */
	private boolean isTimerOn = true;

	/**
	 * checkSettingsNum is how many of the most severe levels start checked. includeL, excludeL and
	 * msgF seed the filter text fields. simpleF shows the checkbox and text-field controls instead
	 * of the tree link.
	 */
	public FilterPanel(String id, LogMessageList parentPage, int checkSettingsNum, String includeL, String excludeL,
			String msgF, boolean simpleF) {
		super(id);

		this.parentPage = parentPage;

		this.logEventFilter = new LoggingEventFilter(includeL, excludeL, msgF, simpleF);
		this.simpleFiltering = simpleF;

		this.addFilterCheckboxes(checkSettingsNum);
		this.addFilterInputTexts(this.logEventFilter);
		this.addDateFilter();
		this.addFilterButtons();
	}

	/**
	 * Initialises the logger tree, then filters once with a null target, so nothing is repainted
	 * through Ajax.
	 */
	public void setDefaultTreeSettings(LoggerTreeItem root, WebRequest request) {
		Cookie cookie = request.getCookie("wicketlog4jview");

		// a stored tree configuration takes precedence over the include/exclude defaults
		if (!this.simpleFiltering && cookie != null && cookie.getValue() != null && cookie.getValue().length() > 0) {
			LoggerTreeItem.restoreAllFromCookieString(root, cookie.getValue());
			this.filter(null);
			return;
		}

		// Names are split on semicolons and prefixed with "root.", so "com.a;org.b" switches
		// root.com.a and root.org.b OFF; empty pieces such as those from ";;" are skipped.
		for (String loggerName : this.logEventFilter.getExcludeLogger().split(";")) {
			if (loggerName != null && loggerName.length() > 0) {
				root.setLoggerSetting("root." + loggerName, LoggerSetting.OFF);
			}
		}

		// Includes are applied after excludes, so a name listed in both ends up at DEBUG.
		for (String loggerName : this.logEventFilter.getIncludeLogger().split(";")) {
			if (loggerName != null && loggerName.length() > 0) {
				root.setLoggerSetting("root." + loggerName, LoggerSetting.DEBUG);
			}
		}

		this.filter(null);
	}

	private void addFilterCheckboxes(int checkSettingsNum) {

		final ArrayList<String> allLevels = new ArrayList<String>();
		for (String s : this.LOGLEVELS) {
			allLevels.add(s);
		}
		// E.g. checkSettingsNum 3 selects FATAL, ERROR and WARN; values above six stop at the
		// array length, and zero or a negative value selects none.
		for (int i = 0; i < checkSettingsNum && i < this.LOGLEVELS.length; i++) {
			this.selectedLevels.getObject().add(this.LOGLEVELS[i]);
		}

		CheckBoxMultipleChoice<String> ch = new CheckBoxMultipleChoice<String>("levelFilter", this.selectedLevels,
				allLevels) {
			@Override
			public boolean isVisible() {
				return FilterPanel.this.simpleFiltering;
			}
		};
		this.add(ch);
		ch.setOutputMarkupId(true);

		final ModalWindow modalWindow = new ModalWindow("modalTreeWindow");
		modalWindow.setInitialWidth(650);
		modalWindow.setInitialHeight(550);

		// Each time the window needs its page, a fresh tree page is built from the parent's tree
		// root.
		modalWindow.setPageCreator(new ModalWindow.PageCreator() {
			public Page createPage() {
				return new LoggerTreePage(FilterPanel.this.parentPage.getTreeRoot());
			}
		});
		// Closing the tree dialog reapplies the filter, so tree changes take effect at once.
		modalWindow.setWindowClosedCallback(new ModalWindow.WindowClosedCallback() {
			public void onClose(AjaxRequestTarget target) {
				FilterPanel.this.filter(target);
			}
		});
		this.add(modalWindow);

		this.add(new AjaxLink<Void>("tree") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				modalWindow.show(target);
			}

			@Override
			public boolean isVisible() {
				if (FilterPanel.this.simpleFiltering) {
					return false;
				}
				return true;
			}
		});
	}

	private void addFilterInputTexts(LoggingEventFilter logEventFilter) {
		WebMarkupContainer cont = new WebMarkupContainer("simpleFilter") {
			@Override
			public boolean isVisible() {
				return FilterPanel.this.simpleFiltering;
			}
		};
		TextField<String> includeLogger = new TextField<String>("includeLogger", new PropertyModel<String>(
				logEventFilter, "includeLogger"));
		TextField<String> excludeLogger = new TextField<String>("excludeLogger", new PropertyModel<String>(
				logEventFilter, "excludeLogger"));
		TextField<String> filterMsgText = new TextField<String>("filterMsgText", new PropertyModel<String>(
				logEventFilter, "filterMsgText"));

		cont.add(includeLogger);
		cont.add(excludeLogger);

		this.add(cont);
		this.add(filterMsgText);
	}

	private void addDateFilter() {
		Form<String> dateFilterForm = new Form<String>("dateFilterForm");
		this.add(dateFilterForm);

		dateFilterForm.add(new AjaxLink<Void>("now") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				// When the provider's clear reports true, the start bound is removed; otherwise
				// the start bound becomes the current moment. The end bound is cleared in both
				// cases.
				if (!FilterPanel.this.clear()) {
					FilterPanel.this.startDate.setObject(new Date());
				} else {
					FilterPanel.this.startDate.setObject(null);
				}
				FilterPanel.this.endDate.setObject(null);

				FilterPanel.this.filter(target);

				// Both fields are repainted so they show the new bounds.
				target.addComponent(FilterPanel.this.startField);
				target.addComponent(FilterPanel.this.endField);
			}
		});

		// The fields share their models with filter(), so typed dates reach the provider on the
		// next filter call.
		this.startField = new DateTextFieldEx("startField", this.startDate);
		dateFilterForm.add(this.startField);
		this.endField = new DateTextFieldEx("endField", this.endDate);
		dateFilterForm.add(this.endField);
	}

	private void addFilterButtons() {
		this.filterButton = new IndicatingAjaxButton("filterButton") {

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
			};

			// Disabled while working is set; filter adds this button to the Ajax target, so the
			// state is redrawn after each pass.
			public boolean isEnabled() {
				if (FilterPanel.this.working) {
					return false;
				}
				return true;
			}

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				FilterPanel.this.filter(target);
			}
		};
		this.filterButton.setOutputMarkupId(true);
		this.add(this.filterButton);

		this.refreshButton = new IndicatingAjaxButton("refreshButton") {

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
			}

			public boolean isEnabled() {
				if (FilterPanel.this.working) {
					return false;
				}
				return true;
			}

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// The provider's data is reloaded before it is told to reconnect.
				FilterPanel.this.reload(target);
				FilterPanel.this.parentPage.getLogDataProvider().reconnect();
			}
		};
		this.refreshButton.setOutputMarkupId(true);
		this.add(this.refreshButton);

		// The same duration sets the timer period and, as 4000 ms, the value passed to the
		// provider's alive update.
		final Duration dur = Duration.seconds(4);

		this.add(new AbstractAjaxTimerBehavior(dur) {
			@Override
			protected void onTimer(AjaxRequestTarget target) {
				if (FilterPanel.this.isTimerOn) {
					FilterPanel.this.reload(target);
				}
				// The alive flag is updated on every tick, even when auto-update is off.
				FilterPanel.this.parentPage.getLogDataProvider().updateAliveFlag(dur.getMilliseconds());
			}
		});

		this.autoUpdate = new AjaxCheckBox("autoupdate", new Model<Boolean>(true)) {
			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// Flips the flag rather than reading the checkbox, so it relies on each update
				// changing the checkbox value; stopTimer sets both together to keep them in step.
				FilterPanel.this.isTimerOn = !FilterPanel.this.isTimerOn;
			}
		};
		this.add(this.autoUpdate);

		IModel<String> numberOfLinesModel = new Model<String>() {
			// Read on each render, so repainting the label after reload shows the provider's
			// current line count.
			public String getObject() {
				return FilterPanel.this.parentPage.getLogDataProvider().getCompleteLineCount() + "";
			}
		};
		this.numberOfLinesLabel = new Label("numoflines", numberOfLinesModel);
		this.numberOfLinesLabel.setOutputMarkupId(true);
		this.add(this.numberOfLinesLabel);
	}

	public boolean clear() {
		return this.parentPage.getLogDataProvider().clear();
	}

	/**
	 * Accepts a null target for non-Ajax use, in which case nothing is repainted.
	 */
	public void filter(AjaxRequestTarget target) {
		this.working = true;

		Date startDateValue = null;
		Date endDateValue = null;

		try {
			if (this.startDate != null) {
				startDateValue = this.startDate.getObject();
			}
			if (this.endDate != null) {
				endDateValue = this.endDate.getObject();
			}
		} catch (Exception e) {
			this.startDate = null;
			this.endDate = null;
		}

		// The provider receives the selected levels, both date bounds (either may be null), the
		// text filter, the tree root and the mode flag.
		this.parentPage.getLogDataProvider().filter(this.selectedLevels.getUpperList(), startDateValue, endDateValue,
				this.logEventFilter, this.parentPage.getTreeRoot(), this.simpleFiltering);
		this.working = false;

		if (target != null) {
			target.addComponent(this.parentPage.getResultListContainer());
			target.addComponent(this.filterButton);
			target.addComponent(this.refreshButton);
		}
	}

	/**
	 * The error text is cleared first. Failures of the three listed kinds then appear on the
	 * parent page as class name and message, e.g. "IOException:Connection refused".
	 */
	private void reload(AjaxRequestTarget target) {
		try {
			this.refreshButton.setEnabled(false);
			this.parentPage.setErrorMessage(target, "");

			try {
				this.working = true;
				this.parentPage.getLogDataProvider().reload(this.parentPage.getTreeRoot());
				this.filter(target);

			} catch (IOException e) {
				this.parentPage.setErrorMessage(target, e.getClass().getSimpleName() + ":" + e.getMessage());
			} catch (SAXException e) {
				this.parentPage.setErrorMessage(target, e.getClass().getSimpleName() + ":" + e.getMessage());
			} catch (ParserConfigurationException e) {
				this.parentPage.setErrorMessage(target, e.getClass().getSimpleName() + ":" + e.getMessage());
			} finally {
				// The finally block resets working even when the reload throws, so the buttons do
				// not stay disabled.
				this.working = false;
			}
			target.addComponent(this.numberOfLinesLabel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unchecks the auto-update box and stops timed reloads together, keeping the toggle in
	 * onUpdate consistent.
	 */
	public void stopTimer() {
		this.autoUpdate.setModelObject(false);
		this.isTimerOn = false;
	}
}
