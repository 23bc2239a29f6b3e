/*
 * Shows, for one LoggerTreeItem, a drop-down of levels and an image of the item's active level.
 * Choosing a level stores it as the item's explicit setting, which also updates descendants, and
 * then repaints an enclosing component so every affected row shows its new image.
 */
package de.torvonix.tree;

import de.torvonix.application.LoggerSetting;

import java.util.Arrays;
import java.util.List;

import org.apache.wicket.ResourceReference;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class LevelPanel extends Panel {
	/**
	 * Order here is the drop-down order; NOTSET means the item has no level of its own and
	 * inherits one.
	 */
	private List<LoggerSetting> levels = Arrays.asList(LoggerSetting.NOTSET,
			LoggerSetting.ALL, LoggerSetting.OFF, LoggerSetting.FATAL,
			LoggerSetting.ERROR, LoggerSetting.WARN, LoggerSetting.INFO, LoggerSetting.DEBUG);

	private LoggerTreeItem item;

	public LevelPanel(String id, final int level, final LoggerTreeItem loggerItem) {
		super(id);
		this.item = loggerItem;

		setOutputMarkupId(true);

		// getExplicitSetting never returns null, so the drop-down starts on NOTSET when nothing
		// was chosen.
		final DropDownChoice choice = new DropDownChoice("levels", new Model(
				item.getExplicitSetting()), levels) {
			@Override
			protected boolean wantOnSelectionChangedNotifications() {
				return true;
			}
		};

		choice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				item.setExplicitSetting((LoggerSetting) choice.getDefaultModelObject());
				// Repaints the component five levels up so sibling and child rows show inherited
				// changes too; the count ties this panel to its nesting depth inside the tree
				// table.
				target.addComponent(getParent().getParent().getParent().getParent().getParent());
			}
		});

		add(choice);

		add(new Image("stateimg",
				new Model<ResourceReference>() {
					// Resolved on every render from the active setting, so the image follows
					// changes inherited from ancestors.
					@Override
					public ResourceReference getObject() {
						return getImageReference();
					}
					public ResourceReference getImageReference() {
						return item.getActiveSetting().getImg();
					}
				}));
	}
}
