/*
 * Shows the logger hierarchy as a two-column TreeTable of logger names and per-row level choosers,
 * builds its model through createTreeModel and exposes the table to the base page's Ajax links
 * through getTree.
 */
package de.torvonix.tree;

import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.IColumn;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyTreeColumn;
import org.apache.wicket.extensions.markup.html.tree.table.TreeTable;
import org.apache.wicket.markup.html.tree.AbstractTree;

public class LoggerTreePage extends BaseTreePage {
	private AbstractTree tree;
	
	/**
	 * tree is assigned only after super() returns; the base links call this method only when
	 * clicked.
	 */
	@Override
	protected AbstractTree getTree() {
		return tree;
	}

	public LoggerTreePage(LoggerTreeItem root) {
		super();

		// Property expressions resolve against each tree node, so userObject.label calls getLabel
		// and userObject.setting calls getSetting.
		IColumn[] columns = new IColumn[] {

		new PropertyTreeColumn(new ColumnLocation(ColumnLocation.Alignment.LEFT, 40,
				ColumnLocation.Unit.EM), "Logger", "userObject.label"),

		new PropertyChoosableColumn(new ColumnLocation(ColumnLocation.Alignment.LEFT,
				8, ColumnLocation.Unit.EM), "Settings", "userObject.setting"),

		};

		tree = new TreeTable("tree", createTreeModel(root), columns);
		add(tree);

		// The tree opens fully expanded.
		tree.getTreeState().expandAll();
		setOutputMarkupId(true);
	}
}
