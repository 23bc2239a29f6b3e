package de.torvonix;

import de.torvonix.application.LogAuthenticatedWebSession;
import de.torvonix.application.WicketLog4JApplication;
import de.torvonix.homepage.HomePage;
import de.torvonix.listview.LogMessageList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.XMLLayout;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.PageParameters;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.protocol.http.MockServletContext;
import org.apache.wicket.protocol.http.WebRequest;
import org.apache.wicket.settings.IRequestCycleSettings;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WicketTester for the application, with the context parameters of the shipped web.xml.
 */
public class ViewerTester extends WicketTester {

	public ViewerTester() {
		super(new WicketLog4JApplication() {
			@Override
			protected WebRequest newWebRequest(HttpServletRequest request) {
				return super.newWebRequest(new HttpServletRequestWrapper(request) {
					/** as a servlet container gives them: each value a String[], where the mock gives a String */
					@Override
					public Map<String, Object> getParameterMap() {
						Map<String, Object> map = new HashMap<String, Object>(super.getParameterMap());
						for (Map.Entry<String, Object> entry : map.entrySet()) {
							if (entry.getValue() instanceof String) {
								entry.setValue(new String[] { (String) entry.getValue() });
							}
						}
						return map;
					}
				});
			}
		});
		// as in the running application: a page given by class and parameters is built from its URL
		getApplication().getRequestCycleSettings().setRenderStrategy(IRequestCycleSettings.REDIRECT_TO_BUFFER);
	}

	@Override
	public ServletContext newServletContext(String path) {
		MockServletContext context = (MockServletContext) super.newServletContext(path);
		try {
			NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("context-param");
			for (int i = 0; i < params.getLength(); i++) {
				Element param = (Element) params.item(i);
				context.addInitParameter(text(param, "param-name"), text(param, "param-value"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return context;
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}

	public String initParameter(String name) {
		return getApplication().getServletContext().getInitParameter(name);
	}

	/** Signs in with the name and password of web.xml. */
	public void signIn() {
		LogAuthenticatedWebSession session = (LogAuthenticatedWebSession) getWicketSession();
		session.signIn(initParameter("viewer_user"), initParameter("viewer_password"));
		session.bind();
	}

	/** Opens the page that the last Ajax response shows in a modal window, as the browser's window does. */
	public void openModalPage() {
		Matcher src = Pattern.compile("settings.src=\"([^\"]*)\"").matcher(getServletResponse().getDocument());
		if (!src.find()) {
			throw new AssertionError("no modal window opened");
		}
		setupRequestAndResponse();
		getServletRequest().setRequestToRedirectString(src.group(1));
		processRequestCycle();
	}

	/** Submits the path of a log file, with other field values, on a tab of the home page. */
	public LogMessageList openTab(int tab, String form, String submit, File log, String... values) {
		startPage(HomePage.class);
		clickLink("tabs:tabs-container:tabs:" + tab + ":link");
		FormTester formTester = newFormTester("tabs:panel:" + form);
		formTester.setValue("filePath", log.getPath());
		for (int i = 0; i < values.length; i += 2) {
			formTester.setValue(values[i], values[i + 1]);
		}
		formTester.submit(submit);
		assertRenderedPage(LogMessageList.class);
		return (LogMessageList) getLastRenderedPage();
	}

	/** Opens the log list of an XML log file through its bookmarkable address. */
	public LogMessageList openList(File log) {
		PageParameters parameters = new PageParameters();
		parameters.put("logFile", new String[] { log.getPath() });
		return (LogMessageList) startPage(LogMessageList.class, parameters);
	}

	/** The line, level, logger and message of each row the log list shows, newest first. */
	public String rows() {
		StringBuilder rows = new StringBuilder();
		Iterator<? extends Component> items = ((MarkupContainer) getComponentFromLastRenderedPage(
				"form:tableContainer:loglist")).iterator();
		while (items.hasNext()) {
			MarkupContainer item = (MarkupContainer) items.next();
			for (String cell : new String[] { "line", "level", "logger", "messageLink:message" }) {
				rows.append(item.get(cell).getDefaultModelObject()).append(cell.startsWith("message") ? "\n" : " ");
			}
		}
		return rows.toString();
	}

	/** Runs the log list's auto-update once, as its timer in the browser does. */
	public void autoUpdate() {
		for (IBehavior behavior : getComponentFromLastRenderedPage("form:filterpanel").getBehaviors()) {
			if (behavior instanceof AbstractAjaxTimerBehavior) {
				executeBehavior((AbstractAjaxTimerBehavior) behavior);
			}
		}
	}

	/** Appends one event to a log4j XMLLayout file, as a FileAppender would. */
	public static void appendXmlEvent(File file, long time, String logger, Level level, String message,
			Throwable throwable) throws IOException {
		FileWriter writer = new FileWriter(file, true);
		writer.write(new XMLLayout().format(new LoggingEvent(Logger.class.getName(), Logger.getLogger(logger), time,
				level, message, throwable)));
		writer.close();
	}
}
