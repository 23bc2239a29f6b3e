/*
 * A TreeTable column whose cell is a LevelPanel for the LoggerTreeItem that the property
 * expression yields, so each row gets its own level chooser.
 */
package de.torvonix.tree;

import javax.swing.tree.TreeNode;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.IRenderable;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyRenderableColumn;
import org.apache.wicket.util.lang.PropertyResolver;

public class PropertyChoosableColumn extends PropertyRenderableColumn {

	public PropertyChoosableColumn(ColumnLocation location, String header, String propertyExpression) {
		super(location, header, propertyExpression);
	}

	/**
	 * No renderable, so the tree table asks for a component instead.
	 */
	@Override
	public IRenderable newCell(TreeNode node, int level) {
		return null;
	}

	@Override
	public Component newCell(MarkupContainer parent, String id, TreeNode node, int level) {
		return new LevelPanel(id, level, (LoggerTreeItem) PropertyResolver.getValue(getPropertyExpression(), node));
	}
}
