/*
 * Stand-in for de.torvonix.logging.BrokerAppender, the log4j appender of a separate jar that is put in the
 * application server's class path and that no registry serves. It hands every event it is given on to the
 * appenders subscribed under a name; LiveDataProviderBroker subscribes to it through reflection. Only the
 * members that the viewer calls are here.
 */
package de.torvonix.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class BrokerAppender extends AppenderSkeleton {
	/**
	 * Shared by all instances: the viewer subscribes on an instance of its own, not on the one log4j configured.
	 */
	private static final Map<String, AppenderSkeleton> subscribers = new ConcurrentHashMap<String, AppenderSkeleton>();

	/**
	 * Registers the subscriber under the name, replacing one registered under it before.
	 */
	public void subscribe(String name, AppenderSkeleton subscriber) {
		subscribers.put(name, subscriber);
	}

	/**
	 * Drops the subscriber registered under the name.
	 */
	public void unsubscribe(String name) {
		subscribers.remove(name);
	}

	@Override
	protected void append(LoggingEvent event) {
		for (AppenderSkeleton subscriber : subscribers.values()) {
			subscriber.doAppend(event);
		}
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	public void close() {
	}
}
