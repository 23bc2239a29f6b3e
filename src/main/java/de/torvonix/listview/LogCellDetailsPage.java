/*
 * Shows the full text of one log event and lets the user step to neighbouring events. Four arrow
 * links each carry a navigation direction in their metadata. A click asks the data provider for
 * the event in that direction from currentLine, then updates currentLine and the displayed text
 * and repaints the label. All arrows are hidden when no current line is known.
 */
package de.torvonix.listview;

import de.torvonix.application.LoggingEvent;

import org.apache.wicket.MetaDataKey;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;

public class LogCellDetailsPage extends WebPage {

	private LogDataProvider dp;

	Label lab;

	Model<String> displayText = new Model<String>();

	private Integer currentLine;

	public LogCellDetailsPage(String detailsText, Integer currentLine, LogDataProvider dp) {
		this.dp = dp;
		this.currentLine = currentLine;

		String text = restoreLineBreaks(detailsText);

		this.displayText.setObject(text);
		this.lab = new Label("exceptionText", this.displayText);
		// Escaping is off so the br tags restored from the escaped text render as line breaks.
		this.lab.setEscapeModelStrings(false);
		this.lab.setOutputMarkupId(true);
		this.add(this.lab);
		this.createNavigationArrow("arrowdoubleleft", LogDataProvider.Navigation.PREVIOUS_FILTERED);
		this.createNavigationArrow("arrowleft", LogDataProvider.Navigation.PREVIOUS);
		this.createNavigationArrow("arrowright", LogDataProvider.Navigation.NEXT);
		this.createNavigationArrow("arrowdoubleright", LogDataProvider.Navigation.NEXT_FILTERED);

	}

	// turn escaped line breaks back into real ones
	private static String restoreLineBreaks(String escaped) {
		if (escaped == null) {
			return null;
		}
		// E.g. "a&lt;br&gt;b" becomes "a<br/>b"; the escaped closing form is dropped, and the
		// spaced form keeps its space.
		String text = escaped.replaceAll("&lt;br&gt;", "<br/>");
		text = text.replaceAll("&lt;br/&gt;", "<br/>");
		text = text.replaceAll("&lt;/br&gt;", "");
		text = text.replaceAll("&lt;br /&gt;", "<br />");
		return text;
	}

	private void createNavigationArrow(String id, LogDataProvider.Navigation nav) {
		// Each call creates its own anonymous key instance, so every link reads back only the
		// direction stored on it.
		final MetaDataKey<LogDataProvider.Navigation> key = new MetaDataKey<LogDataProvider.Navigation>() {
		};
		AjaxLink<Void> link = new AjaxLink<Void>(id) {
			@Override
			public void onClick(AjaxRequestTarget target) {

				LoggingEvent newRecord = LogCellDetailsPage.this.dp.getEvent(getMetaData(key),
						LogCellDetailsPage.this.currentLine);
				// When the provider returns null, for example past either end, the page stays as
				// it is.
				if (newRecord == null) {
					return;
				}
				// Later clicks start from the newly shown event's line.
				LogCellDetailsPage.this.currentLine = newRecord.getLine();
				String message = newRecord.getMessage();
				LogCellDetailsPage.this.displayText.setObject(restoreLineBreaks(message));
				target.addComponent(LogCellDetailsPage.this.lab);
			}

			@Override
			public boolean isVisible() {
				if (LogCellDetailsPage.this.currentLine != null) {
					return true;
				}
				return false;
			}
		};

		link.setMetaData(key, nav);
		this.add(link);
	}
}
