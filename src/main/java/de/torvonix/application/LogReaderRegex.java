/*
 * Replaces the record-splitting and parsing steps of LogReaderSDF with a regular expression, while
 * LogReaderSDF.read still drives the loop. A line that matches the regex as a whole begins a new
 * record and closes the buffered one. The buffered record is then matched again, and its capture
 * groups are mapped to level, logger, date, message and throwable through the colMap. A separate
 * singleton is exposed through getInstance, which hides the base-class method of the same name.
 */
package de.torvonix.application;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex log reader; this reader expects each log record to match the given regex, whose groups 
 * are mapped to the log fields by the colMap, and puts it into the model.<br>
 * It replaces the logRecordIsFinished- and parseRecord- methods of {@link LogReaderSDF}.
 *                                                                                                      
 * @see LogReaderSDF
 *
 */
public class LogReaderRegex extends LogReaderSDF {
	private static LogReaderRegex instance = new LogReaderRegex();
	public static LogReaderRegex getRegexInstance() {
		return instance;
	}
	/** Private constructor, other classes cannot instanciate. */
	private LogReaderRegex() {}
	
	/**
	 * String search
	 * Checks whether a log message contains all infos & the log message if finished. 
	 * This impl. checks if the regex matches the string
	 * @param sCurrentLine the str
	 * @return true if the log record is complete and we can parse it
	 */
	protected boolean logRecordIsFinished(String sCurrentLine, String regex) {
		// read checks this before appending the line, so a matching line flushes the lines
		// collected so far and then starts the next record. Lines that do not match are appended
		// to the current record. Null, the end of the file, flushes the last record.
		if(sCurrentLine == null || sCurrentLine.matches(regex)) return true;
		return false;
	}
	

	/**
	 * Parse the given log record with the regex and creates a LoggingEvent or <code>null</code> if unparseable.
	 * the colMap defines the col value pos; TODO look out for encoding problems
	 * @param oneRecord the log record string
	 * @param regex the regex quantifiers
	 * @return the newly constructed logging event
	 */
	protected LoggingEvent parseRecord(String oneRecord, String regex, String dateFormat, Map<String, Integer> colMap, int maxCol) {
		if(oneRecord == null || oneRecord.length() == 0) return null;
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(oneRecord);
		// The whole record, including any MAGIC_BR joins, must match; otherwise the record is
		// dropped.
		if(!matcher.matches()) return null;
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Date date = new Date();
		try {
			// colMap values are 0-based and group 0 is the whole match, so column n reads group
			// n+1, and the groupCount test makes sure that group exists. Example: col_date 2 with
			// five groups reads group 3. A missing key counts as 0, that is, group 1. An
			// unparseable date leaves the current time.
			if(matcher.groupCount() > getMapValue(colMap, "col_date")) {
				date = sdf.parse(
					trim(matcher.group(getMapValue(colMap, "col_date")+1)));	//currently, colMap works with Array.indices, which are one less; possibly not a good idea
			}
		} catch (ParseException e) {
		}
		String level = matcher.groupCount() > getMapValue(colMap, "col_level") ? trim(matcher.group(getMapValue(colMap, "col_level")+1)) : "";
		String logger = matcher.groupCount() > getMapValue(colMap, "col_logger") ? trim(matcher.group(getMapValue(colMap, "col_logger")+1)) : "";
		String msg = matcher.groupCount() > getMapValue(colMap, "col_message") ? trim(matcher.group(getMapValue(colMap, "col_message")+1)) : "";
		String excep = matcher.groupCount() > getMapValue(colMap, "col_throwable") ? trim(matcher.group(getMapValue(colMap, "col_throwable")+1)) : "";
		// getStackTrace returns null, so the LoggingEvent constructor falls back to getMessage and
		// stores the captured text; an empty group gives no Throwable and therefore an empty
		// throwable string.
		Throwable th = excep.isEmpty() ? null : new Throwable() {
			@Override
			public String getMessage() {
				return excep;
			}
			
			@Override
			public StackTraceElement[] getStackTrace() {
				return null;
			}
		};
		return new LoggingEvent(logger, level, msg, date, th);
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
		if(colMap == null || !colMap.containsKey(key) || colMap.get(key)==null) return 0;
		return colMap.get(key);
	}
	
	/**
	 * Static method hiding LogReaderSDF.getInstance: called on this class, it returns the regex
	 * reader, typed as the base class.
	 */
	public static LogReaderSDF getInstance() {
		return getRegexInstance();
	}
	
}
