/*
 * Contract for a sink of log4j events that also reports whether it is alive.
 */
package de.torvonix.listview;

import org.apache.log4j.spi.LoggingEvent;

interface LogMessageReceiver
{
	boolean append(LoggingEvent loggingEvent);

	boolean isAlive();
}
