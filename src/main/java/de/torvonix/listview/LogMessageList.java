/*
 * Builds a Wicket page, limited by role annotation to ADMIN, that shows log events from a file or
 * a live port in a paged table. The constructor reads every setting from request parameters,
 * falling back to defaults, builds the mail window and filter panel, then calls addDataView, which
 * creates the data provider and the table that renders it. The provider is kept in dp and shared
 * by the table, the details window and the mail page, while root is the logger tree that loading
 * fills in and filtering consults. The filter panel and other pages reach this state through the
 * public getters and setErrorMessage.
 */
package de.torvonix.listview;

import de.torvonix.application.LoggerSetting;
import de.torvonix.application.LoggingEvent;
import de.torvonix.application.MailProperties;
import de.torvonix.homepage.HomePage;
import de.torvonix.tree.LoggerTreeItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Page;
import org.apache.wicket.PageParameters;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.navigation.paging.PagingNavigator;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.util.string.Strings;
import org.xml.sax.SAXException;

@AuthorizeInstantiation("ADMIN")
public class LogMessageList extends WebPage
{
	public static final String PARAM_LOGFILE = "logFile";
	public static final String PARAM_LINESPERPAGE = "linesPerPage";
	public static final String PARAM_LOGLEVEL = "logLevel";
	public static final String PARAM_INCLUDELOGGER = "includeLogger";
	public static final String PARAM_EXCLUDELOGGER = "excludeLogger";
	public static final String PARAM_MESSAGEFILTER = "messageFilter";
	public static final String PARAM_SIMPLEFILTER = "simpleFilter";
	public static final String PARAM_LIVETRACING = "live";
	public static final String PARAM_PORT = "port";
	public static final String PARAM_COL_DATE = "col_date";
	public static final String PARAM_COL_LOGGER = "col_logger";
	public static final String PARAM_COL_LEVEL = "col_level";
	public static final String PARAM_COL_MESSAGE = "col_message";
	public static final String PARAM_COL_THROWABLE = "col_throwable";

	public static final String PARAM_SDF = "sdf";
	public static final String PARAM_REGEX = "regex";
	public static final String PARAM_DATEFORMAT = "dateFormat";

	/**
	 * Day/month/year with milliseconds, used both for the time column and for the mailed text.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

	/**
	 * Starts as an empty provider so that dp is never null; if opening the file throws in
	 * addDataView, this empty provider stays in place and the table shows no rows.
	 */
	private LogDataProvider dp = LogDataProvider.empty();
	private WebMarkupContainer resultListContainer;
	private Label errorLabel;
	private String errorMessage;
	/**
	 * Loaders add the loggers they meet to this tree, and LogDataProvider filtering asks it
	 * whether a logger and level pair is enabled.
	 */
	private LoggerTreeItem root = new LoggerTreeItem();

	private boolean simpleFiltering = false;
	private boolean sdf = false;
	private String dateFormat;
	private String regex;
	private boolean liveTracing = false;
	private FilterPanel filterPanel;
	/**
	 * Column index for each field, keyed by the PARAM_COL_* names with defaults 0 to 4, handed to
	 * the SDF and regex readers.
	 */
	Map<String, Integer> colMap = new HashMap<String, Integer>();
	ModalDetailsWindow modalDetailsWindow;

	public LogMessageList(PageParameters parameters)
	{
		final String logFile = getStringRequestParameter(parameters, PARAM_LOGFILE, "No file");
		final int itemsPerPage = getIntRequestParameter(parameters, PARAM_LINESPERPAGE, 30);
		final int checkSettingsNum = getIntRequestParameter(parameters, PARAM_LOGLEVEL, 2);
		// Like the other flags read below, this is true only when the value is "true" in any
		// letter case; a missing or any other value gives false.
		simpleFiltering = getStringRequestParameter(parameters, PARAM_SIMPLEFILTER, "false").equalsIgnoreCase("true");

		sdf = getStringRequestParameter(parameters, PARAM_SDF, "false").equalsIgnoreCase("true");
		dateFormat = getStringRequestParameter(parameters, PARAM_DATEFORMAT, "");
		regex = getStringRequestParameter(parameters, PARAM_REGEX, "");
		liveTracing = getStringRequestParameter(parameters, PARAM_LIVETRACING, "false").equalsIgnoreCase("true");
		colMap.put(PARAM_COL_DATE, getIntRequestParameter(parameters, PARAM_COL_DATE, 0));
		colMap.put(PARAM_COL_LOGGER, getIntRequestParameter(parameters, PARAM_COL_LOGGER, 1));
		colMap.put(PARAM_COL_LEVEL, getIntRequestParameter(parameters, PARAM_COL_LEVEL, 2));
		colMap.put(PARAM_COL_MESSAGE, getIntRequestParameter(parameters, PARAM_COL_MESSAGE, 3));
		colMap.put(PARAM_COL_THROWABLE, getIntRequestParameter(parameters, PARAM_COL_THROWABLE, 4));
		int port = getIntRequestParameter(parameters, PARAM_PORT, 8989);

		Link<Void> backlink = new Link<Void>("backlink")
		{
			@Override
			public void onClick()
			{
				setResponsePage(HomePage.class);
			}
		};
		add(backlink);

		// Both the email link and every row checkbox are visible only while these cookie settings
		// report isValid.
		final MailProperties mailProps = MailProperties.restoreFromCookie(getWebRequestCycle().getWebRequest());
		Form<String> form = new Form<String>("form");
		final ModalWindow modalMailWindow = new ModalWindow("modalMailWindow");
		modalMailWindow.setInitialWidth(900);
		modalMailWindow.setInitialHeight(700);

		modalMailWindow.setPageCreator(new ModalWindow.PageCreator()
		{
			@Override
			public Page createPage()
			{
				// The mail text is built when the window creates its page, so it reflects the rows
				// checked at that point.
				return new SendMailPage(getCurrentMailText(), dp, modalMailWindow);
			}
		});
		form.add(modalMailWindow);

		form.add(new AjaxLink<Void>("email")
		{
			@Override
			public void onClick(AjaxRequestTarget target)
			{
				modalMailWindow.show(target);
			}

			@Override
			public boolean isVisible()
			{
				return (mailProps.isValid());
			}
		});

		filterPanel = new FilterPanel("filterpanel", this, checkSettingsNum, getStringRequestParameter(parameters,
				PARAM_INCLUDELOGGER), getStringRequestParameter(parameters, PARAM_EXCLUDELOGGER),
				getStringRequestParameter(parameters, PARAM_MESSAGEFILTER), simpleFiltering);
		form.add(filterPanel);

		dp = addDataView(form, filterPanel, logFile, itemsPerPage, liveTracing, port, mailProps);
		try
		{
			// Runs after addDataView so that dp already exists: a failed restore is reported as a
			// WARN event for logger "root" appended to the provider's complete list.
			filterPanel.setDefaultTreeSettings(root, getWebRequestCycle().getWebRequest());
		}
		catch (IllegalArgumentException e)
		{
			String msg = new StringResourceModel("couldNotRestore", this, new Model<String>(), null,
					"couldNotRestore").getObject();
			dp.add(new LoggingEvent("root", LoggerSetting.WARN.name(), msg, new Date(), null));
		}

		add(form);
	}

	/**
	 * Values are expected as String arrays and only the first entry is used; a missing key, a
	 * value that is not a String array, an empty array or a null first entry all give null.
	 */
	private String getFirstString(PageParameters parameters, String key)
	{
		Object res = parameters.get(key);
		if ((res == null) || !(res instanceof String[]) || ((String[]) res).length < 1 || (((String[]) res)[0] == null))
			return null;
		return ((String[]) res)[0];
	}

	/**
	 * A missing or unparsable value gives the default, e.g. "40" yields 40 but "abc" yields
	 * defaultVal.
	 */
	private Integer getIntRequestParameter(PageParameters parameters, String key, int defaultVal)
	{
		try
		{
			String res = getFirstString(parameters, key);
			if (res == null)
				return defaultVal;
			return Integer.parseInt(res);
		}
		catch (NumberFormatException e)
		{
			return defaultVal;
		}
	}

	private String getStringRequestParameter(PageParameters parameters, String key)
	{
		return getStringRequestParameter(parameters, key, "");
	}

	/**
	 * Only a missing value is replaced by the default; a present empty string is returned as it
	 * is.
	 */
	private String getStringRequestParameter(PageParameters parameters, String key, String defaultVal)
	{
		String res = getFirstString(parameters, key);
		if (res == null)
			return defaultVal;
		return res;
	}

	/**
	 * Creates the provider, runs a first filter, then builds the details window, the paged
	 * DataView, its navigator and the error label, and returns the provider that the constructor
	 * stores in dp. Any of the three caught exceptions leaves dp unchanged, puts a message into
	 * errorMessage and stops the panel timer, while the rest of the table is still built.
	 */
	private LogDataProvider addDataView(Form<String> form, final FilterPanel panel, final String logFile,
			final int itemsPerPage, boolean live, int port, final MailProperties mailProps)
	{
		resultListContainer = new WebMarkupContainer("tableContainer");
		// the error label renders unescaped markup, so request data is escaped here
		errorMessage = Strings.escapeMarkup(logFile).toString();
		try
		{
			// Live mode listens on the given port and fills root as events arrive; otherwise the
			// file is read at once with the reader chosen by sdf and regex.
			if (live)
				dp = new LiveDataProvider(root, port);
			else
				dp = new LogDataProvider(logFile, root, sdf, regex, dateFormat, colMap);
			panel.filter(null);
		}
		catch (IOException e)
		{
			String msg = new StringResourceModel("couldNotOpen", this, new Model<String>(), null, "couldNotOpen")
					.getObject();

			errorMessage = new StringBuilder(
					"<div style=\"color:red;font-weight:bold;font-size:16px;background-color:white;width:40%\">")
					.append(msg).append("&nbsp;&nbsp;&nbsp;&nbsp;").append(Strings.escapeMarkup(e.getMessage()))
					.append("</div>").toString();
			filterPanel.stopTimer();
		}
		catch (SAXException e)
		{
			errorMessage = new StringBuilder(
					"<div style=\"color:red;font-weight:bold;font-size:16px;background-color:white;width:40%\">")
					.append(e.getClass().getSimpleName()).append(": ").append(Strings.escapeMarkup(e.getMessage()))
					.append("</div>").toString();

			filterPanel.stopTimer();
		}
		catch (ParserConfigurationException e)
		{
			errorMessage = new StringBuilder(e.getClass().getSimpleName()).append(": ").append(e.getMessage())
					.toString();
			filterPanel.stopTimer();
		}
		// The details window receives the same provider as the table, so both see the same event
		// lists.
		modalDetailsWindow = new ModalDetailsWindow(dp);
		modalDetailsWindow.setInitialWidth(900);
		modalDetailsWindow.setInitialHeight(700);
		resultListContainer.add(modalDetailsWindow);

		// Each page of rows comes from dp.iterator(start, count) with the total from dp.size(), so
		// only events that passed the last filter are listed.
		DataView<LoggingEvent> dv = new DataView<LoggingEvent>("loglist", dp)
		{
			@Override
			protected void populateItem(final Item<LoggingEvent> item)
			{
				final LoggingEvent elem = item.getModelObject();
				// Turning on selection notifications makes each click reach the server, where
				// toggleSelection flips the flag on the event itself; getCurrentMailText later
				// reads that flag.
				item.add(new CheckBox("checkbox", Model.of(elem.isChecked()))
				{
					@Override
					public void onSelectionChanged()
					{
						elem.toggleSelection();
					}

					@Override
					protected boolean wantOnSelectionChangedNotifications()
					{
						return true;
					}

					@Override
					public boolean isVisible()
					{
						return (mailProps.isValid());
					}
				});
				item.add(new Label("line", new StringBuilder().append(elem.getLine()).toString()));
				item.add(new Label("time", format.format(elem.getTimestamp())));
				Label lev = new Label("level", elem.getLevel());
				// The level text also becomes the CSS class, so each level can be styled
				// separately.
				lev.add(new AttributeModifier("class", true, new AbstractReadOnlyModel<String>()
				{
					@Override
					public String getObject()
					{
						return elem.getLevel();
					}
				}));
				item.add(lev);
				item.add(new Label("logger", elem.getLogger()));
				addMessageCell(item, modalDetailsWindow);
				addExceptionCell(item, modalDetailsWindow);

				// Item indexes start at 0, so the first row gets "odd", the second "even", and so
				// on.
				item.add(new AttributeModifier("class", true, new AbstractReadOnlyModel<String>()
				{
					@Override
					public String getObject()
					{
						return (item.getIndex() % 2 == 1) ? "even" : "odd";
					}
				}));
			}
		};

		dv.setOutputMarkupId(true);
		dv.setItemsPerPage(itemsPerPage);
		resultListContainer.add(dv);

		resultListContainer.add(new PagingNavigator("navigator", dv));

		resultListContainer.setOutputMarkupId(true);
		form.add(resultListContainer);

		errorLabel = new Label("errorMessage", new Model<String>(errorMessage));
		errorLabel.setOutputMarkupId(true);
		// Escaping is off so that the styled div built on the error paths renders as HTML rather
		// than as text.
		errorLabel.setEscapeModelStrings(false);
		form.add(errorLabel);
		return dp;
	}

	/**
	 * The cell shows only the throwable class name; a click loads the full throwable text into the
	 * details window with no line number.
	 */
	private void addExceptionCell(final Item<LoggingEvent> item, final ModalWindow modalWindow)
	{
		final LoggingEvent elem = item.getModelObject();
		AjaxLink<Void> it = new AjaxLink<Void>("throwableLink")
		{
			@Override
			public void onClick(AjaxRequestTarget target)
			{
				modalDetailsWindow.setDetails(elem.getThrowable(), null, new StringResourceModel("exceptionheader",
						new Model<String>()));
				modalWindow.show(target);
			}
		};
		item.add(it);
		it.add(new Label("throwable", elem.getThrowableClass()));
	}

	/**
	 * The cell shows the shortened message; a click passes the full message together with its line
	 * number to the details window.
	 */
	private void addMessageCell(final Item<LoggingEvent> item, final ModalDetailsWindow modaldetailsWindow)
	{
		final LoggingEvent elem = item.getModelObject();
		AjaxLink<Void> it = new AjaxLink<Void>("messageLink")
		{
			@Override
			public void onClick(AjaxRequestTarget target)
			{
				modalDetailsWindow.setDetails(elem.getMessage(), elem.getLine(), new StringResourceModel(
						"detailsheader", new Model<String>()));
				modaldetailsWindow.show(target);
			}
		};
		item.add(it);
		it.add(new Label("message", elem.getShortMessage()));
	}

	/**
	 * Only events in the current filtered list are visited, so a checked event that a later filter
	 * hides is left out. Each checked event becomes "(line)  LEVEL  logger  time   message",
	 * followed by the throwable if present and a separator line ending in CRLF.
	 */
	public String getCurrentMailText()
	{
		StringBuilder sb = new StringBuilder();
		Iterator<? extends LoggingEvent> it = dp.iterator(0, dp.size());
		while (it.hasNext())
		{
			LoggingEvent evt = it.next();
			if (evt.isChecked())
			{
				sb.append(new StringBuilder("(").append(evt.getLine()).append(")  ").append(evt.getLevel()).append("  ")
						.append(evt.getLogger()).append("  ").append(format.format(evt.getTimestamp())).append("   ")
						.append(evt.getMessage()).toString());
				if (evt.getThrowable() != null)
					sb.append(evt.getThrowable());
				sb.append("\r\n===================================\r\n");
			}
		}
		return sb.toString();
	}

	public LoggerTreeItem getTreeRoot()
	{
		return root;
	}

	public LogDataProvider getLogDataProvider()
	{
		return dp;
	}

	public WebMarkupContainer getResultListContainer()
	{
		return resultListContainer;
	}

	/**
	 * The label is added to the Ajax target so that the new text appears without reloading the
	 * page.
	 */
	public void setErrorMessage(AjaxRequestTarget target, String string)
	{
		errorMessage = string;
		errorLabel.setDefaultModelObject(string);
		target.addComponent(errorLabel);
	}
}
