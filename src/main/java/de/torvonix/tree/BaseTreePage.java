/*
 * A Wicket page base that mirrors a LoggerTreeItem hierarchy as a Swing tree model and offers Ajax
 * links to expand or collapse the subclass's tree and to store explicit logger levels in a cookie.
 * Subclasses supply the tree through getTree and must build their model with createTreeModel,
 * which also records the root that saveToCookie later walks.
 */
package de.torvonix.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.tree.AbstractTree;

public abstract class BaseTreePage extends WebPage {
	/**
	 * Name of the cookie written by saveToCookie; its value is the comma-separated name=LEVEL list
	 * that LoggerTreeItem.restoreAllFromCookieString parses.
	 */
	public static final String WICKETLOG4JVIEWCOOKIE = "wicketlog4jview";
	
	/**
	 * Set only by createTreeModel, so saveToCookie needs the model to have been built first.
	 */
	private LoggerTreeItem root;

	public BaseTreePage() {
		super();

		// create action links
		add(new AjaxLink<Void>("expandAll") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				// Changing the tree state alone does not repaint; updateTree sends the changed
				// rows back through the Ajax target.
				getTree().getTreeState().expandAll();
				getTree().updateTree(target);
			}
		});

		add(new AjaxLink<Void>("collapseAll") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				getTree().getTreeState().collapseAll();
				getTree().updateTree(target);
			}
		});

		add(new AjaxLink<Void>("saveToCookie") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				saveToCookie();
			}
		});
	}

	protected abstract AbstractTree getTree();

	/**
	 * Each item becomes the userObject of a DefaultMutableTreeNode, built depth-first, so column
	 * expressions such as userObject.label reach the LoggerTreeItem.
	 */
	protected TreeModel createTreeModel(LoggerTreeItem root) {
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(root);
		this.root = root;
		addLoggerChildren(rootNode, root.getChildren());
		return new DefaultTreeModel(rootNode);
	}

	private void addLoggerChildren(DefaultMutableTreeNode parent, Collection<LoggerTreeItem> sub) {
		for (LoggerTreeItem item : sub) {
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(item);
			parent.add(child);
			addLoggerChildren(child, item.getChildren());
		}
	}

	/**
	 * TODO check cookie size limitation
	 */
	private void saveToCookie() {
		List<String> result = new ArrayList<String>();
		fillListWithExplicitLogSettings(root, result);

		// List.toString yields "[root.a=WARN, root.b=INFO]"; stripping the brackets leaves
		// "root.a=WARN, root.b=INFO", and an empty list gives an empty value.
		String stringRes = result.toString().substring(1, result.toString().length() - 1);
		Cookie cookie = new Cookie(WICKETLOG4JVIEWCOOKIE, stringRes);
		cookie.setMaxAge(Integer.MAX_VALUE);
		getWebRequestCycle().getWebResponse().addCookie(cookie);
	}

	/**
	 * Pre-order walk; items without an explicit level return an empty string and are skipped.
	 */
	private void fillListWithExplicitLogSettings(LoggerTreeItem item, List<String> result) {
		String temp = item.toCookieString();
		if (temp != null && temp.length() > 0) {
			result.add(temp);
		}
		if (item.getChildren() == null) {
			return;
		}
		for (LoggerTreeItem child : item.getChildren()) {
			fillListWithExplicitLogSettings(child, result);
		}
	}
}
