/*
 * Holds one parsed log entry: logger, level, timestamp, message, throwable text, a running line
 * number and a selection flag. Events are built from log4j XML attributes, from fields produced by
 * the text readers, or from a log4j event object; where needed, text is filled in later through
 * addMessage and addThrowable. For display, the getters derive shortened or HTML-escaped forms.
 * Multi-line text carries MAGIC_BR markers, which are turned into spaces or line breaks, and XML
 * or JSON found in a message is pretty printed.
 */
package de.torvonix.application;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.wicket.IClusterable;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * One LoggingEvent represents a single line, something like:<br>
 * 2015-05-06 13:02:26	ERROR	de.torvonix.wicketLog4LView.MainFrame	Something went wrong
 * 07.08	ERROR	de.torvonix.wicketLog4LView.MainFrame	My Excep
 * <br><br>
 * Sometimes there are also 2 lines for one event where the second line contains a stacktrace of an Exception. 
 */
public class LoggingEvent implements IClusterable {	
	/**
	 * Separator inserted by the readers between the source lines of one record.
	 */
	public static final String MAGIC_BR = "<br></br>";
	private static final String LEVEL = "level";
	private static final String TIMESTAMP = "timestamp";
	private static final String LOGGER = "logger";
	private String logger;
	private Date timestamp;
	private String level;
	private String message;
	private int line;
	private String throwable;
	/**
	 * Length cap used by getThrowableClass.
	 */
	private final int MAXL = 60;	//max. length of throwable
	
	/**
	 * Constructor from a Sax-Parser Attributes as received from the LogReader.
	 * @param attributes the sax parser attributes
	 */
	public LoggingEvent(Attributes attributes) {
		logger = attributes.getValue(LOGGER);
		level = attributes.getValue(LEVEL);
		// The timestamp attribute is read as milliseconds since the epoch, and a missing attribute
		// makes Long.parseLong throw NumberFormatException. message and throwable stay null, and
		// line stays 0, until the reader sets them.
		timestamp = new Date(Long.parseLong(attributes.getValue(TIMESTAMP)));
	}
	
	/**
	 * Constructor.
	 * @param logger the logging location, .e.g. de.torvonix.log4j.whatever
	 * @param level the level, e.g. INFO or ERROR
	 * @param message the log message
	 * @param timestamp the log timestamp
	 * @param throwable the log throwable
	 */
	public LoggingEvent(String logger, String level, String message, Date timestamp, Throwable throwable) {
		this.logger = logger;
		this.timestamp = timestamp;
		this.level = level;
		this.message = message;
		// A Throwable with a stack trace gives its class and message, one without gives its message,
		// and no Throwable an empty string. The Throwables built by the readers return a null
		// stack trace, so their message is what gets stored.
		if(throwable != null && throwable.getStackTrace() != null)
			this.throwable = throwable.toString();
		else if(throwable != null && throwable.getMessage() != null)
			this.throwable = throwable.getMessage();
		else this.throwable = "";
	}
	
	public LoggingEvent(org.apache.log4j.spi.LoggingEvent orgEvent, int line) {
		
		// A null event yields a placeholder logger and message; because of the early return,
		// timestamp, level and throwable stay null and line stays 0.
		if (orgEvent == null) {
			logger = "de.torvonix.wicketLog4LView";
			message = "Null event received from log4J broker";
			return;
		}
		this.logger = orgEvent.getLoggerName();
		this.timestamp = new Date(orgEvent.timeStamp);
		this.level = orgEvent.getLevel() != null ? orgEvent.getLevel().toString() : "WARN";
		// Concatenating with the empty string turns any message object into text, and null into
		// the text null.
		this.message = orgEvent.getMessage()+"";	//any Object may be passed here
		this.throwable = orgEvent.getThrowableInformation() != null && orgEvent.getThrowableInformation().getThrowable() != null ? orgEvent.getThrowableInformation().getThrowable().toString() + "\r\n" : "";
		
		// Only when no Throwable object gave text are the lines from getThrowableStrRep used, each
		// ending with CRLF.
		if(throwable.isEmpty() && orgEvent.getThrowableInformation() != null && orgEvent.getThrowableInformation().getThrowableStrRep() != null)
			for(String s : orgEvent.getThrowableInformation().getThrowableStrRep()) {
				throwable = throwable + s + "\r\n";
			}
		
		
		// Each stack frame is appended as an HTML line, indented with non-breaking spaces, giving
		// the class, file and line number.
		if(orgEvent.getThrowableInformation() != null && orgEvent.getThrowableInformation().getThrowable() != null
				&& orgEvent.getThrowableInformation().getThrowable().getStackTrace() != null)
			for (StackTraceElement tr : orgEvent.getThrowableInformation().getThrowable().getStackTrace())
				if (tr != null)
					throwable = throwable + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; at &nbsp;&nbsp;"
					+ tr.getClassName()+"("+tr.getFileName()+":"+tr.getLineNumber()+")\r\n";
		this.line = line;
	}
	
	/**
	 * Sets the message.
	 * @param string the new message
	 */
	public void setMessage(String string) {
		message = string;
	}
	
	/**
	 * Adds another message string.
	 * @param string the other message
	 */
	public void addMessage(String string) {
		// SAX can deliver one text node in several characters() calls, so text is appended, with
		// the first chunk replacing null.
		if(message == null)
			message = string;
		else message = message + string;
	}
	
	/**
	 * Sets the throwable.
	 * @param string the new throwable
	 */
	public void setThrowable(String string) {
		throwable = string;
	}
	
	/**
	 * Adds another throwable string.
	 * @param string the other throwable
	 */
	public void addThrowable(String string) {
		if(throwable == null)
			throwable = string;
		else throwable = throwable + string;
	}
	
	/**
	 * Getter for the timestamp.
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Getter for the level.
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}
	
	/**
	 * Returns a shortened, single-line message.
	 * @return the short message
	 */
	public String getShortMessage() {
		if(message == null) return "";
		// Markers become two spaces to keep the result on one line. Texts under 180 characters are
		// returned whole; longer ones are cut to 150 characters plus three dots, so 200 characters
		// give 153.
		String ret = message.replace(MAGIC_BR, "  ");
		if(ret.length() < 180) return ret;
		return ret.substring(0, 150) + "...";	
	}
	
	/**
	 * Returns the message as it was logged, with its line breaks.
	 * @return the message; empty if there is none
	 */
	public String getLoggedMessage() {
		return message == null ? "" : message.replace(MAGIC_BR, "\n");
	}
	
	/**
	 * Returns the message with converted line breaks
	 * @see #formatXmlorJson(String)
	 * @return the message
	 */
	public String getMessage() {
		// Formatting comes first and escaping after, so the angle brackets of pretty-printed XML
		// are escaped, while the br tags inserted for newlines afterwards are not. Each space
		// becomes two non-breaking spaces.
		return formatXmlorJson(message).replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>").replace(" ", "&nbsp;&nbsp;");
	}
	
	/**
	 * Nicely formats the XML given in the given string, if there is any. Simply returns the string if it is not Xml.
	 * A weakness: when we have log text before XML, for example when concatenating XML that stems from different servers, this will be written in the prolog,  
	 * in faulty format. The result would be (written according to this code-formatting):<br>
	 * 
	 * processing:<br>
	 * [string before xml]&lt;xml1&lt;xml2&gt;&lt;/xml2&gt;&lt;/xml1&gt;&lt;xmlAfter&gt;&lt;/xmlAfter&gt;[string after xml]<br>
	 * 
	 * Result:<br>
	 * [string before xml]<br>
	 * &lt;xml1&gt;<br>
	 *    &lt;xml2/&gt;<br>
	 * &lt;/xml1&gt;<br>
	 * &lt;xmlafter/<br>
	 * [string after]<br>
	 * 
	 * @param xml the xml String
	 * @return the inner xml string, pretty printed<br>
	 * This does <b>not</b> convert special HTML signs
	 */
	public static String formatXmlorJson(String xml) {
		if(xml == null) return "";
		// Shorter texts are returned unchanged, markers included.
		if(xml.length() < 5) return xml;    //must be at least "<a/>"
		final String loggedText = xml.replace(MAGIC_BR, "\n");
		String innerXML = loggedText;
		
		/* We need to find the inner XML (if any) contained in the message */ 
		int firstLT = innerXML.indexOf("<");
		int lastGT = innerXML.lastIndexOf(">");
		
		// Text before the first < and after the last > is set aside only when the < is at index 2
		// or later. Example: Reply: <a><b/></a> done gives the prolog Reply: plus a newline, the
		// inner part <a><b/></a>, and the epilog newline plus done.
		final String prolog = firstLT > 1 ? innerXML.substring(0, firstLT) + "\n" : "";
		final String epilog = lastGT > 1 ? "\n" + innerXML.substring(lastGT + 1) : "";
		innerXML = firstLT > 1 && lastGT > firstLT ? innerXML.substring(firstLT, lastGT+1) : xml;
				
		
		try {
			// An identity transform with an indent of 2 re-serializes the parsed XML.
			Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			String xmlInput = innerXML.replace(MAGIC_BR, "");
			
			/* the message text is not trusted, so external entities and DTDs are not loaded */
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();
			
		    Source xmlSource = new SAXSource(reader, new InputSource(new StringReader(xmlInput)));
		    StreamResult res =  new StreamResult(new ByteArrayOutputStream());            
		    serializer.transform(xmlSource, res);
		    // The XML declaration added by the serializer is removed before the prolog and epilog
		    // are put back.
		    return prolog + new String(((ByteArrayOutputStream)res.getOutputStream()).toByteArray(), StandardCharsets.UTF_8).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "") + epilog;
		} catch (Exception e) {
			// Anything that is not well-formed XML, including plain text, is tried as JSON
			// instead, the whole text with its line breaks.
			return formatJson(loggedText);
		}
		
	}
	
	private static String formatJson(String json) {
		try {
			// The outermost braces delimit the JSON object; without a matching pair, the text is
			// returned unchanged.
			int startPos = json.indexOf("{");
			int endPos = json.lastIndexOf("}");
			if(startPos < 0 || endPos < 0 || endPos < startPos)
				return json;
			final String prolog = startPos > 0 ? json.substring(0, startPos) + "\n" : "";
			final String epilog = endPos > 1 ? "\n" + json.substring(endPos + 1) : "";
			JSONObject object = new JSONObject(json.substring(startPos, endPos+1));
			// The object is pretty printed with an indent of 3; text that is not a valid object
			// comes back unchanged from the catch.
			return prolog + object.toString(3) + epilog;
		} catch (JSONException e1) {
			return json;
		}
	}
	
	/**
	 * Getter for the throwable; may be empty.
	 * @return the throwable
	 */
	public String getThrowable() {
		return throwable;
	}
	
	/**
	 * Getter for the class name of the exception; may be an empty string.
	 * @return the throwable class
	 */
	public String getThrowableClass() {
		if(throwable == null || throwable.length() == 0) return "";
		// A separator that is not found, or is found at index 0, gets 6000 so that it never wins
		// the minimum.
		int pos1 = throwable.indexOf(":") > 0 ? throwable.indexOf(":") : 6000;
		int pos2 = throwable.indexOf("<br>") > 0 ? throwable.indexOf("<br>") : 6000;
		int pos3 = throwable.indexOf(" at ") > 0 ? throwable.indexOf(" at ") : 6000;
		int pos = Math.min(pos1, Math.min(pos2, pos3));
		// Example: java.io.IOException: disk full gives java.io.IOException. With no separator
		// before index 60, the first 60 characters are returned, or the whole text if it is
		// shorter.
		if(pos > 0 && pos < MAXL) return throwable.substring(0, pos);
		if(throwable.length() < MAXL) return throwable;
		return throwable.substring(0, MAXL);
	}
	
	
	/**
	 * Getter for the logger.
	 * @return the logging location
	 */
	public String getLogger() {
		return logger;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return timestamp + "\t" + level + "\t" + logger + "\t" + message;
	}
	
	/**
	 * Getter for the row line in input-file.
	 * @return the line
	 */
	public int getLine() {
		return line;
	}
	
	/**
	 * Sets the line.
	 * @param l the new line
	 */
	public void setLine(int l) {
		line = l;
	}
	
	public boolean isInBetween(Date start, Date end) {
		if(timestamp == null) return true; //no date means no specific time
		// Both bounds are inclusive, and a null bound is open on that side.
		if(start != null && start.getTime() > timestamp.getTime()) return false;
		if(end != null && end.getTime() < timestamp.getTime()) return false;
		return true;
	}
	
	/**
	 * Selection flag, flipped by toggleSelection; it does not affect any other field.
	 */
	private boolean checked = false;
	
	public boolean isChecked() {
		return checked;
	}
	
	/**
	 * Set checked true or false
	 * @param c
	 */
	public void setChecked(boolean c) {
		this.checked = c;
	}
	
	/**
	 * Invert boolean chked
	 */
	public void toggleSelection() {
		checked = !checked;
	}
}
