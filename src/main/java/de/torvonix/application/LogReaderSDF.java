/*
 * Reads a tab-separated text log incrementally into LoggingEvent objects and a LoggerTreeItem
 * tree. read keeps its state in the caller's list and in the file size it returns: the same size
 * means no work, growth means reading only past the old size, and shrinkage means clearing and
 * reading again. Lines are gathered into a record buffer; logRecordIsFinished decides when the
 * buffered record is complete, and parseRecord turns it into an event. Subclasses such as
 * LogReaderRegex override both methods while reusing read, and the resulting events are numbered
 * and inserted at the front of the list, newest first.
 */
package de.torvonix.application;

import de.torvonix.tree.LoggerTreeItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Default log reader; this reader expects a simple log4j format configuration pattern (logger level date message) and 
 * puts it into the model.<br>
 * To read logger with complex layout, override this class' public method getInstance to return a specific 
 * reader class with specific logRecordIsFinished- and parseRecord- methods.
 * <br><br>
 * You can implement these methods and return your reader with getInstance.<br><br>
 *                                                                                                      
 * @see LogReaderRegex
 *
 */
public class LogReaderSDF {
	private static LogReaderSDF instance = new LogReaderSDF();
	public static LogReaderSDF getInstance() {
		return instance;
	}
	/** Protected constructor, we can use it from subclasses but other classes cannot instanciate. */
	protected LogReaderSDF() {}
	
	/**
	 * Read a logger file, adding new entries to the ret-list and the root.
	 * Log messages in this file are expected to be in a format that can be parsed along the guidelines found in the colMap.
	 *  
	 * @param path the file where to read from
	 * @param root the root item where to add the new entries
	 * @param regex probably not needed here; is build anyway
	 * @param ret a list that we have to compare to when re-reading to check whether an entry already existed
	 * @param oldFileSize the file size that marks how much we've already read
	 * @param colMap a map storing the position of each item in each line; keys are col_level (level), col_logger (logger), col_date (date), col_message (message), col_throwable (throwable); values are 0-based
	 * @return new file size
	 * @throws IOException when we fail to access the file 
	 */
	public synchronized long read(String path, LoggerTreeItem root, String regex, String dateFormat, List<LoggingEvent> ret, long oldFileSize, Map<String, Integer> colMap) throws IOException {
		String sCurrentLine;
		StringBuffer oneRecord = new StringBuffer();
		
		// Highest column index in colMap, passed to parseRecord as the number of fields a record
		// needs; colMap itself must not be null here. Example: the values 0, 1, 2, 3 give max 3.
		int max = 0;
		for(Integer val : colMap.values())
		{
			if(val != null && val > max)
				max = val;
		}
		
		if(path == null) path = "No path given";
		File f = new File(path);
		// An unchanged length returns at once, leaving the list and tree as they are.
		if(f.length() == oldFileSize) return oldFileSize;
		FileInputStream fr = new FileInputStream(f);
		BufferedReader br = new BufferedReader(new InputStreamReader(fr));
		if(f.length() > oldFileSize)
			fr.skip(oldFileSize);	//we know the file has grown, skip the old bytes
		else { //the file has shrunk or is newly created; we discard everything we had in the model
			ret.clear();
			root.clearChildren();
			oldFileSize = 0;
		}

		//testwise: skip bytes if the file is too large; only those not skipped above
		final int SIMPLE_MAXIMUM = 1064960;
		if(f.length() - SIMPLE_MAXIMUM > oldFileSize)
			fr.skip(f.length() - SIMPLE_MAXIMUM - oldFileSize);
		
		// Numbering continues after the newest entry at index 0; after a clear it restarts at 1.
		int currentLine = ret.size() == 0 ? 1 : ret.get(0).getLine() + 1;
		// The do-while runs once more with the null from the end of the file, so
		// logRecordIsFinished sees null and the last buffered record is parsed.
		do {
			sCurrentLine = br.readLine();
			
			/* this loops runs as long as there is a line or a whole record to append */
			if(logRecordIsFinished(sCurrentLine, regex)) { //if so, create the logging event and add it to the model			
				// What is parsed is the lines buffered before sCurrentLine; the current line is
				// appended afterwards and opens the next record. An empty buffer, as on the first
				// pass, makes parseRecord return null.
				LoggingEvent event = parseRecord(oneRecord.toString(), regex, dateFormat, colMap, max);
				if(event != null) {
					root.add(event.getLogger());
					// Only events that parsed get a line number, so the numbers count events, not
					// file lines.
					event.setLine(currentLine++);
					ret.add(0, event);
				}
				oneRecord = new StringBuffer();
			}
			// Lines of one record are joined with MAGIC_BR, which is never placed in front of the
			// first line. After an empty line the buffer stays empty, so the next record starts
			// without a separator.
			if(oneRecord.length() > 0)
				oneRecord.append(LoggingEvent.MAGIC_BR);
			oneRecord.append(sCurrentLine);
		} while (sCurrentLine != null);
		
		br.close();
		fr.close();
		return f.length();
	}
	
	/**
	 * Checks whether a log message contains all infos. This impl. treats an empty line or the end of the file as the end of a record.
	 * @param sCurrentLine the str
	 * @param regex
	 * @return true if the log record is complete and we can parse it
	 */
	protected boolean logRecordIsFinished(String sCurrentLine, String regex) {
		// With this implementation blank lines separate records, so one record may span several
		// lines.
		if(sCurrentLine == null || sCurrentLine.isEmpty()) return true;
		return false;
	}

	/**
	 * Parse the given simple log4J format description and creates a LoggingEvent or <code>null</code> if unparseable.
	 * the colMap defines the col value pos; TODO look out for encoding problems
	 * @param oneRecord the simple log4j-format string
	 * @param regex the regex quantifiers
	 * @return the newly constructed logging event
	 */
	protected LoggingEvent parseRecord(String oneRecord, String regex, String dateFormat, Map<String, Integer> colMap, int maxCol) {
		if(oneRecord == null || oneRecord.length() == 0) return null;
		// Fields are split on tabs, and a record that lacks a field other than the throwable is
		// dropped: one with fewer than maxCol fields, or with maxCol when maxCol is not the throwable.
		String [] splitted = oneRecord.split("\t");
		if(splitted.length < maxCol || splitted.length == maxCol && getMapValue(colMap, "col_throwable") != maxCol) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Date d = new Date();
		// If the date field does not parse, the event keeps the current time.
		try {
			d = sdf.parse(
					splitted[getMapValue(colMap, "col_date")]);
		} catch (ParseException e) {
		}
		// More than maxCol fields means an extra field exists, and the throwable column becomes
		// the exception text. Example: with the throwable in column 3, the highest, a three-field
		// record has no throwable, while a four- or five-field record uses field 3 for it.
		if(splitted.length > maxCol) {
			final String str = trim(splitted[getMapValue(colMap, "col_throwable")]);
			return new LoggingEvent(trim(splitted[getMapValue(colMap, "col_logger")]),	
					trim(splitted[getMapValue(colMap, "col_level")]),	
					trim(splitted[getMapValue(colMap, "col_message")]), 
					d, 
					new Exception(str) {
				// getMessage returns str and getStackTrace returns null, so LoggingEvent stores str
				// as the throwable text.
				@Override
				public String getMessage() {
					return str;
				}

				@Override
				public StackTraceElement[] getStackTrace() {
					return null;
				}
			}); //construction cost: the constructor goes over this Exception's stacktrace, but it's just empty here
		}
		return new LoggingEvent(trim(splitted[getMapValue(colMap, "col_logger")]),	
				trim(splitted[getMapValue(colMap, "col_level")]),	
				trim(splitted[getMapValue(colMap, "col_message")]), 
				d, 
				null);
	}
	
	private String trim(String s) {
		if(s == null) return "";
		return s.trim();
	}
	
	/**
	 * Gets an integer value from map.
	 * @param colMap the col map
	 * @param key the key
	 * @return the map value
	 */
	int getMapValue(Map<String, Integer> colMap, String key) {
		// A null map, a missing key and a null value all give column 0.
		if(colMap == null || !colMap.containsKey(key) || colMap.get(key)==null) return 0;
		return colMap.get(key);
	}
}
