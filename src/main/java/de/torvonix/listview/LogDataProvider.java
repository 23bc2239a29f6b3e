package de.torvonix.listview;

import de.torvonix.application.LogReader;
import de.torvonix.application.LogReaderRegex;
import de.torvonix.application.LogReaderSDF;
import de.torvonix.application.LoggingEvent;
import de.torvonix.tree.LoggerTreeItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.wicket.markup.repeater.data.IDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.xml.sax.SAXException;

@SuppressWarnings("serial")
class LogDataProvider implements IDataProvider<LoggingEvent>
{
	public static enum Navigation
	{
		NEXT_FILTERED, NEXT, CURRENT, PREVIOUS, PREVIOUS_FILTERED;
	}

	/**
	 * complete list of all elements, even those filtered out
	 */
	protected List<LoggingEvent> allElements = new ArrayList<LoggingEvent>();
	/**
	 * performance-enhanced list with all non-filtered elements
	 */
	private List<LoggingEvent> currentElements = null;

	/**
	 * path of current file
	 */
	private String path;
	/**
	 * number of bytes that have been read from the current file
	 */
	private long fileSize;

	/**
	 * the reader and its settings the file was opened with
	 */
	private boolean sdf;
	private String regex;
	private String dateFormat;
	private Map<String, Integer> colMap;

	private transient long lastUpdateTickcount = System.currentTimeMillis(); // set so new log elements every x
																				// seconds
	private transient long updateDuration = 20000;

	protected LogDataProvider()
	{
		synchronized (allElements)
		{
			allElements = new ArrayList<LoggingEvent>();
			currentElements = new ArrayList<LoggingEvent>();
		}
	}

	public LogDataProvider(String path, LoggerTreeItem root, boolean sdf, String regex, String dateFormat,
			Map<String, Integer> colMap) throws IOException, SAXException, ParserConfigurationException
	{
		File f = new File(path);
		if (!f.exists() || !f.canRead())
		{
			throw new IOException(path);
		}
		this.path = path;
		this.sdf = sdf;
		this.regex = regex;
		this.dateFormat = dateFormat;
		this.colMap = colMap;
		load(root);
	}

	/**
	 * reads with the reader and settings the file was opened with
	 */
	private void load(LoggerTreeItem root) throws IOException, SAXException, ParserConfigurationException
	{
		if (!sdf)
		{
			loadXml(path, root);
		}
		else
		{
			if (regex == null || regex.trim().isEmpty())
			{
				loadSdf(path, dateFormat, root, colMap);
			}
			else
			{
				loadRegex(path, root, regex, dateFormat, colMap);
			}
		}
	}

	private void loadSdf(String filePath, String dateFormat, LoggerTreeItem root, Map<String, Integer> colMap)
			throws IOException, SAXException, ParserConfigurationException
	{
		LoggerTreeItem rootTemp = new LoggerTreeItem();
		rootTemp.setCopyChildren(root); // make a copy of the currently structures, to get notified of new loggers
		synchronized (allElements)
		{
			fileSize = LogReaderSDF.getInstance().read(filePath, root, null, dateFormat, allElements, fileSize, colMap);
			root.cloneSettings(rootTemp);
			currentElements = allElements;
		}

		this.path = filePath;
	}

	private void loadRegex(String filePath, LoggerTreeItem root, String regex, String dateFormat,
			Map<String, Integer> colMap) throws IOException, SAXException, ParserConfigurationException
	{
		LoggerTreeItem rootTemp = new LoggerTreeItem();
		rootTemp.setCopyChildren(root); // make a copy of the currently structures, to get notified of new loggers
		synchronized (allElements)
		{
			fileSize = LogReaderRegex.getRegexInstance().read(filePath, root, regex, dateFormat, allElements, fileSize,
					colMap);
			root.cloneSettings(rootTemp);
			currentElements = allElements;
		}

		this.path = filePath;
	}

	private void loadXml(String path, LoggerTreeItem root) throws IOException, SAXException,
			ParserConfigurationException
	{
		LoggerTreeItem rootTemp = new LoggerTreeItem();
		rootTemp.setCopyChildren(root); // make a copy of the currently structures, to get notified of new loggers
		synchronized (allElements)
		{
			fileSize = LogReader.getInstance().read(path, root, allElements, fileSize);
			root.cloneSettings(rootTemp);
			currentElements = allElements;
		}

		this.path = path;
	}

	public void reload(LoggerTreeItem root) throws IOException, SAXException, ParserConfigurationException
	{
		load(root);
	}

	/**
	 * show only those log messages matching a list of log levels and a range of date/time
	 * 
	 * @param checkedLevels
	 *            trace, debug, info, etc
	 * @param startDate
	 * @param endDate
	 * @param logEventFilter
	 *            search through the messages
	 * @param root
	 *            tree root to apply filter to
	 */
	public void filter(List<String> checkedLevels, Date startDate, Date endDate, LoggingEventFilter logEventFilter,
			LoggerTreeItem root, boolean simpleFilter)
	{
		filterSync(checkedLevels, startDate, endDate, logEventFilter, root, simpleFilter);
	}

	private void filterSync(List<String> checkedLevels, Date startDate, Date endDate,
			LoggingEventFilter logEventFilter, LoggerTreeItem root, boolean simpleFilter)
	{
		synchronized (allElements)
		{
			currentElements = new ArrayList<LoggingEvent>();
			for (int i = 0; i < allElements.size(); i++)
			{
				if (allElements.get(i).isInBetween(startDate, endDate)
						&& logEventFilter.filterMatches(allElements.get(i), checkedLevels)
						&& (simpleFilter || root.isEnabled(new StringBuilder("root.")
								.append(allElements.get(i).getLogger()).toString(), allElements.get(i).getLevel())))
				{
					currentElements.add(allElements.get(i));
				}
			}
		}
	}

	public void detach()
	{
	}

	public Iterator<? extends LoggingEvent> iterator(int start, int count)
	{
		synchronized (allElements)
		{
			ArrayList<LoggingEvent> temp = new ArrayList<LoggingEvent>();
			for (int i = start; i < start + count; i++)
			{
				temp.add(currentElements.get(i));
			}
			return temp.iterator();
		}
	}

	@Override
	public IModel<LoggingEvent> model(LoggingEvent element)
	{
		Model<LoggingEvent> m;
		synchronized (allElements)
		{
			m = new Model<LoggingEvent>(element);
		}
		return m;
	}

	public int size()
	{
		int size;
		synchronized (allElements)
		{
			size = currentElements.size();
		}
		return size;
	}

	/**
	 * how many lines have been read so far (including filtered-out lines)
	 * 
	 * @return
	 */
	public int getCompleteLineCount()
	{
		int size;
		synchronized (allElements)
		{
			size = allElements.size();
		}
		return size;
	}

	public static LogDataProvider empty()
	{
		return new LogDataProvider();
	}

	public boolean clear()
	{
		return false;
	}

	public void reconnect()
	{
	}

	public boolean unsubscribe()
	{
		return false;
	}

	public void updateAliveFlag(long millisec)
	{
		updateDuration = millisec;
		lastUpdateTickcount = System.currentTimeMillis();
	}

	public boolean isAlive()
	{
		if (lastUpdateTickcount + updateDuration * 5 > System.currentTimeMillis())
		{
			return true;
		}
		return false;
	}

	public void add(LoggingEvent loggingEvent)
	{
		synchronized (allElements)
		{
			allElements.add(loggingEvent);
		}
	}

	/**
	 * change the LoggingEvent in the dataprovider respectiy to the navigation parameter, so different messages can be
	 * shown in the details-dialog
	 * 
	 * @param nav
	 * @param line
	 * @return the new message
	 */
	public LoggingEvent getEvent(Navigation nav, int line)
	{
		synchronized (allElements)
		{
			List<LoggingEvent> relevantList = (nav.equals(Navigation.NEXT_FILTERED) || nav
					.equals(Navigation.PREVIOUS_FILTERED)) ? currentElements : allElements;
			int foundRecordId = -1;
			for (int i = 0; i < relevantList.size(); i++)
			{
				if (relevantList.get(i).getLine() == line)
				{
					foundRecordId = i;
					break;
				}
			}
			if (foundRecordId < 0)
				return null;
			switch (nav)
			{
				case NEXT:
				case NEXT_FILTERED:
					return (foundRecordId < relevantList.size() - 1) ? relevantList.get(foundRecordId + 1) : relevantList
							.get(foundRecordId);
				case PREVIOUS:
				case PREVIOUS_FILTERED:
					return (foundRecordId > 0) ? relevantList.get(foundRecordId - 1) : relevantList.get(foundRecordId);
			}
			return relevantList.get(foundRecordId);
		}
	}
}
