package de.torvonix.listview;

import de.torvonix.application.LoggingEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoggingEventFilter implements Serializable{
	private String includeLogger = "";
	private String excludeLogger = "";
	private String filterMsgText = "";
	private String filterMsgTextToUpper = "";
	private List<String> includeLoggerList = new ArrayList<String>();
	private List<String> excludeLoggerList = new ArrayList<String>();
	private boolean simpleFiltering = true;
	
	public LoggingEventFilter(String includeLogger, String excludeLogger, String filterMsgText, boolean simpleFiltering ){
		setFilterMsgText(filterMsgText);
		this.simpleFiltering = simpleFiltering;
		setIncludeLogger(includeLogger);
		setExcludeLogger(excludeLogger);
	}
	
	/**
	 * @return the includeLogger
	 */
	public String getIncludeLogger() {
		return includeLogger;
	}
	
	private  List<String> fillList(String in, String splitChar){
		List<String> ret = new ArrayList<String>();
		if(in == null || in.length() == 0)
			return ret;
		String[] s = in.split(splitChar);
		if(s == null || s.length == 0)
			return ret;
		
		for(String string: s){
			if(string != null){
				ret.add(string.toUpperCase().trim());
			}
		}

		return ret;

	}

	/**
	 * @param includeLogger the includeLogger to set
	 */
	public void setIncludeLogger(String includeLogger) {
		this.includeLogger = includeLogger;
		this.includeLoggerList = fillList(includeLogger, ";" );
	}

	/**
	 * @return the excludeLogger
	 */
	public String getExcludeLogger() {
		return excludeLogger;
	}

	/**
	 * @param excludeLogger the excludeLogger to set
	 */
	public void setExcludeLogger(String excludeLogger) {
		this.excludeLogger = excludeLogger;
		this.excludeLoggerList = fillList(excludeLogger, ";" );
	}

	/**
	 * @return the filterMsgText
	 */
	public String getFilterMsgText() {
		return filterMsgText;
	}

	/**
	 * @param filterMsgText the filterMsgText to set
	 */
	public void setFilterMsgText(String filterMsgText) {
		this.filterMsgText = filterMsgText;
		this.filterMsgTextToUpper = filterMsgText == null ? null : filterMsgText.toUpperCase().trim();
	}

	private boolean filterTextMatches(LoggingEvent in){
		if(filterMsgTextToUpper != null && filterMsgTextToUpper.length() != 0){
			if(in.getLoggedMessage().toUpperCase().indexOf(filterMsgTextToUpper) >= 0){
				return true;
			} else {
				return false;
			}
		} else { // no text filter ==> seen as true
			return true;
		}
	}
	
	public boolean filterMatches(LoggingEvent in, List<String> checkedLevels){
		
		if(in == null)
			return false;
		
		if(!simpleFiltering){
			return filterTextMatches(in);
		}
		
		// if log level is not contained 
		// ==> false!
		if(!checkedLevels.contains(in.getLevel().toUpperCase())){
			return false;
		}
		
		// check if list of includeLogger contains the current logger
		if(in.getLogger() != null && includeLoggerList.contains(in.getLogger().toUpperCase())){
			return filterTextMatches(in);
		}

		// check if list of excludeLogger contains the current logger
		// or starts with one of the list entries ==> FALSE
		for(String excludeLoggerVar: excludeLoggerList){
			if(excludeLoggerVar != null && excludeLoggerVar.length() > 0 && in.getLogger() != null && in.getLogger().toUpperCase().startsWith(excludeLoggerVar))
				return false;
		}
		
		
		return filterTextMatches(in);
	}
}
