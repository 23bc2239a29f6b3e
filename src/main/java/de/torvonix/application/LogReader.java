/*
 * Parses a log4j XML log file incrementally into LoggingEvent objects and a LoggerTreeItem tree,
 * through one shared instance. read compares the file length with the size returned by its
 * previous call: an unchanged length means nothing to do, growth means only the new tail is
 * parsed, and shrinkage means the list and tree are emptied and the whole file is parsed again.
 * The text read is wrapped in a root element and fed to a SAX handler that builds the events,
 * numbers them and inserts each one at the front of the list.
 */
package de.torvonix.application;

import de.torvonix.tree.LoggerTreeItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class LogReader. Reads a log4j XML log file and allows to update the result list and tree.
 *
 */
public class LogReader {

	
	private static final String ROOT = "<root>";
	private static final String ROOTEND = "</root>";
	private static final String LOG4J_EVENT = "log4j:event";
	private static final String LOG4J_MESSAGE = "log4j:message";
	private static final String LOG4J_THROWABLE = "log4j:throwable";
	/**
	 * Eager singleton; because read is synchronized on it, concurrent refreshes run one after
	 * another, even for different files.
	 */
	private static LogReader instance = new LogReader();
	public static LogReader getInstance() {
		return instance;
	}
	/** Default constructor. */
	private LogReader() {}
	
	/**
	 * Read the given file an add it to the result list and tree. <br>
	 * Problem here: the file is rather an xml-stream than an actual document, so we have to add a root to make it valid.
	 * @param path the path of the file
	 * @param root the root item where to add the loggers
	 * @param ret the list for the entries
	 * @param oldFileSize the size of the file before reading it the last time
	 * @return the new file size
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public synchronized long read(String path, LoggerTreeItem root, List<LoggingEvent> ret, long oldFileSize) throws IOException, SAXException, ParserConfigurationException {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External entities and external DTDs are switched off, so parsing resolves nothing beyond
		// the text read from the file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		StringBuffer sb = new StringBuffer();
		sb.append(ROOT);
		
		// Replacing null keeps new File from throwing NullPointerException; the placeholder is
		// then treated like any other path.
		if(path == null) path = "No path given";
		File f = new File(path);
		
		// The caller passes back the value this method returned last time; an equal length is
		// taken as no change, and nothing is read or cleared.
		if(f.length() == oldFileSize) return oldFileSize;
		FileInputStream fr = new FileInputStream(f);
		BufferedReader br = new BufferedReader(new InputStreamReader(fr));
		if(f.length() > oldFileSize)
			fr.skip(oldFileSize);	//we know the file has grown, skip the old bytes
		else { //the file has shrunk or is newly created; we discard everything we had in the model
			ret.clear();
			root.clearChildren();
		}
		String sCurrentLine;
		while ((sCurrentLine = br.readLine()) != null)
			sb.append(sCurrentLine + LoggingEvent.MAGIC_BR);
		sb.append(ROOTEND);
		br.close();
		fr.close();
		
		InputStream in = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
		
		final int lastLine = ret.size() == 0 ? 1 : ret.get(0).getLine() + 1;
		DefaultHandler handler = new DefaultHandler() {
			LoggingEvent currentEvent = null;
			String currentQName = null;
			int currentLine = lastLine;
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (qName.equalsIgnoreCase(LOG4J_EVENT)) {
					currentEvent = new LoggingEvent(attributes);
					currentEvent.setLine(currentLine++);
					ret.add(0, currentEvent);	//the result list first element is always the newest
					root.add(currentEvent.getLogger());
				}
				// characters() uses this to decide whether text belongs to the message or to the
				// throwable of currentEvent.
				this.currentQName = qName;
			}
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (qName.equalsIgnoreCase(LOG4J_EVENT))
					currentEvent = null;
			}
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// Text before the first start element has no element to belong to and is ignored.
				if(currentQName == null) return;
				if(currentQName.equalsIgnoreCase(LOG4J_MESSAGE))
					currentEvent.addMessage(new String(ch, start, length));
				if(currentQName.equalsIgnoreCase(LOG4J_THROWABLE))
					currentEvent.addThrowable(new String(ch, start, length));
			}
 
		};
		// Parsing runs synchronously; the handler fills ret and root on this thread before the
		// method returns.
		saxParser.parse(in, handler);
		// The length is read again after parsing, and the caller is expected to pass it back as
		// oldFileSize on the next call.
		return f.length();
	}
}
