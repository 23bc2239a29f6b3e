/*
 * Collects log events pushed from a socket receiver into an in-memory list, newest first, and
 * registers each event's logger name in the tree. append is the receiver callback, clear empties
 * the list, and unsubscribe detaches from the receiver.
 */
package de.torvonix.listview;

import de.torvonix.tree.LoggerTreeItem;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.spi.LoggingEvent;

public class LiveDataProvider extends LogDataProvider implements Serializable, LogMessageReceiver {

	/**
	 * Both fields are transient, so they are not serialized with the provider.
	 */
	private transient LoggerTreeItem root = null;
	private transient LoggingSocketReceiver receiver;

	public LiveDataProvider(LoggerTreeItem root) {
		this.root = root;
	}

	/**
	 * Subscribes to the shared receiver for this port; the other constructor leaves receiver null.
	 */
	public LiveDataProvider(LoggerTreeItem root, int port) throws IOException {
		this.root = root;
		receiver = LoggingSocketReceiver.getInstance(port);
		receiver.subscribe(this);
	}

	@Override
	public void reload(LoggerTreeItem root) {
	}

	@Override
	public boolean append(LoggingEvent evt) {
		// After a failed alive check, the list is replaced by a single FATAL notice and false is
		// returned.
		if (!this.isAlive()) {
			this.clear();
			this.add(new de.torvonix.application.LoggingEvent("SYSTEM", "FATAL", "Livetime check failed. Stopping...",
					new Date(), null));
			return false;
		}

		if (evt == null) {
			return true;
		}

		synchronized (this.allElements) {
			int line = 1;
			if (this.allElements.size() > 0) {
				line = this.allElements.get(0).getLine() + 1;
			}

			// drop the buffer once it grows too large
			if (this.allElements.size() > 20000) {
				// The line number is computed before this clear, so numbering continues after the
				// drop, e.g. at 20002 rather than 1.
				this.allElements.clear();
			}

			this.allElements.add(0, new de.torvonix.application.LoggingEvent(evt, line));
		}

		this.root.add(evt.getLoggerName());

		return true;
	}

	@Override
	public boolean clear() {
		synchronized (this.allElements) {
			this.allElements.clear();
		}

		return true;
	}

	@Override
	public void detach() {
	}

	@Override
	public boolean unsubscribe() {
		if (this.receiver != null) {
			this.receiver.unsubscribe(this);
		}
		this.receiver = null;
		return true;
	}
}
