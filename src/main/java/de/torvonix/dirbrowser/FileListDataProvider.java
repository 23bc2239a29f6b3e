/*
 * Supplies DirBrowser's DataView with the entries of one directory. They are read into allElements
 * at construction and read again on reload. Every access to the list is synchronized on the
 * provider. iterator ignores start and count and always returns the whole list from the beginning,
 * and size reports the number of entries. Entries keep the order listFiles returns them in, which
 * java.io.File does not guarantee.
 */
package de.torvonix.dirbrowser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.wicket.markup.repeater.data.IDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.xml.sax.SAXException;

class FileListDataProvider implements IDataProvider<File> {

	List<File>	allElements	= new ArrayList<File>();
	private String path;

	public FileListDataProvider(String path) {

		synchronized (this) {
			load(path);
		}

	}

	private void load(String filePath) {
		path = filePath;
		// Clearing first makes reload replace the list rather than append to it. A directory with
		// no listing leaves the list empty.
		allElements.clear();
		final File f = new File(path);
		File[] allFiles = f.listFiles();
		// listFiles() yields null for a missing or unreadable directory
		if (allFiles == null) {
			return;
		}
		for (File file : allFiles) {
			allElements.add(file);
		}
	}

	public void reload() throws IOException, SAXException, ParserConfigurationException {

		synchronized (this) {
			load(path);
		}
	}

	public void detach() {
	}

	public Iterator<? extends File> iterator(final int start, final int count) {
		synchronized (this) {
			return allElements.iterator();
		}
	}

	@Override
	public IModel<File> model(final File object) {
		synchronized (this) {
			// Each File is wrapped directly in a plain Model, so the entry itself is kept with the
			// page rather than reloaded later.
			return new Model<File>(object);
		}
	}

	public int size() {
		synchronized (this) {
			return allElements.size();
		}
	}

}
