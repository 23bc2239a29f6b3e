/*
 * Wicket modal window, initially 900 by 700, that shows a LogCellDetailsPage built from the text
 * and line last passed to setDetails.
 */
package de.torvonix.listview;

import org.apache.wicket.Page;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.model.StringResourceModel;

public class ModalDetailsWindow extends ModalWindow {

	private String detailsText;
	private Integer currentLine;
	
	public ModalDetailsWindow(final LogDataProvider dp) {
		super("modalDetailsWindow");
		setInitialWidth(900);
		setInitialHeight(700);
		// The page is created when the window opens and reads the fields then, so setDetails must
		// come first.
		setPageCreator(new ModalWindow.PageCreator() {
			public Page createPage() {
				return new LogCellDetailsPage(detailsText, currentLine, dp);
			}
		});
	}

	public void setDetails(String detailsText, Integer currentLine, StringResourceModel title){
		setTitle(title);
		// Each space becomes twelve spaces and each newline four, so "a b" becomes "a", twelve
		// spaces, "b".
		this.detailsText = detailsText
		                   .replace(" ", "            ")
		                   .replace("\n", "\n\n\n\n");
		this.currentLine = currentLine;
	}
	
}
