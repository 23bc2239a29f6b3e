/*
 * Hooks into the servlet context lifecycle: when the web application is shut down it calls
 * LoggingSocketReceiver.closeAll(), and startup does nothing.
 */
package de.torvonix.application;

import de.torvonix.listview.LoggingSocketReceiver;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The Class ContextListener.
 *
 */
public class ContextListener implements ServletContextListener {
	
	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		LoggingSocketReceiver.closeAll();
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {
	}
	
}
