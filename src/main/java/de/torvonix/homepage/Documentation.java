package de.torvonix.homepage;

import org.apache.wicket.markup.html.WebPage;

/**
 * HTML showing the documentation
 *
 */
public class Documentation extends WebPage {

	/**
	 * Constructor
	 */
	public Documentation() {
	}
}
