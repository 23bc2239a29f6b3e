/*
 * Receives log events from a broker appender in the same server instead of a socket. subscribe
 * loads the broker class by name and registers an anonymous log4j appender that forwards each
 * event to the inherited append. The registration is keyed by this object's toString; unsubscribe
 * removes it under the same key, and reconnect simply subscribes again. Failures do not propagate
 * but become an ERROR entry in the event list.
 */
package de.torvonix.listview;

import de.torvonix.tree.LoggerTreeItem;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.xml.sax.SAXException;

public class LiveDataProviderBroker extends LiveDataProvider {
	transient LoggerTreeItem root = null;

	public LiveDataProviderBroker(LoggerTreeItem root) throws IOException, SAXException, ParserConfigurationException {
		super(root);
		// The superclass constructor without a port is used, so no socket receiver is involved.
		this.subscribe();
	}

	private void subscribe() {
		Throwable error = null;
		Class<?> cl;
		try {
			// the broker is looked up reflectively so it only needs to be on the server's classpath
			cl = Class.forName("de.torvonix.logging.BrokerAppender");
			// A new broker appender instance is created on every call, and the subscribe method is
			// invoked on that instance.
			Object brokerAppender = cl.newInstance();

			Method subscribeMethod = brokerAppender.getClass().getMethod("subscribe", new Class[] { String.class,
					AppenderSkeleton.class });
			AppenderSkeleton subscriber = new AppenderSkeleton() {
				@Override
				public void append(LoggingEvent evt) {
					// append's boolean result is dropped; a false from a failed alive check does
					// not end the subscription here.
					LiveDataProviderBroker.this.append(evt);
				}

				@Override
				public boolean requiresLayout() {
					return false;
				}

				@Override
				public void close() {
				}
			};

			// this.toString() is the subscription key, so it must equal the value unsubscribe
			// later passes.
			subscribeMethod.invoke(brokerAppender, new Object[] { this.toString(), subscriber });
			return;
		} catch (IllegalArgumentException e) {
			error = e;
		} catch (InvocationTargetException e) {
			error = e;
		} catch (SecurityException e) {
			error = e;
		} catch (NoSuchMethodException e) {
			error = e;
		} catch (InstantiationException e) {
			error = e;
		} catch (IllegalAccessException e) {
			error = e;
		} catch (ClassNotFoundException e) {
			error = e;
		}

		// Reached only after one of the caught failures, so error is set; the exception is stored
		// with the event.
		de.torvonix.application.LoggingEvent evt = new de.torvonix.application.LoggingEvent(
				"de.chris.WicketLog4JView",
				"ERROR",
				"Error connecting to the broker. Log4JBroker.jar has to be in the application server's classpath e.g. jboss/server/default/lib "
						+ error.getMessage(),
				new Date(), error);

		this.add(evt);
	}

	@Override
	public boolean unsubscribe() {
		try {
			Class<?> cl = Class.forName("de.torvonix.logging.BrokerAppender");
			Object brokerAppender = cl.newInstance();
			Method unsubscribeMethod = brokerAppender.getClass().getMethod("unsubscribe", new Class[] { String.class });
			unsubscribeMethod.invoke(brokerAppender, new Object[] { this.toString() });
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void reconnect() {
		this.subscribe();
	}
}
