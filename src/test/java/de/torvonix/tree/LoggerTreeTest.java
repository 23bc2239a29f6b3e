/*
 * Tests the logger tree, both through its modal page opened from the list and directly on
 * LoggerTreeItem. The page test walks the rendered LevelPanel components with the helpers below.
 * It chooses levels through Ajax onchange events, reads state images, saves to a cookie, and fires
 * the modal window's close behavior, after which the list shows only the enabled events. The unit
 * tests check how explicit levels pass down to descendants until one sets its own. They also check
 * how toCookieString and restoreAllFromCookieString write and rebuild those levels.
 */
package de.torvonix.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torvonix.ViewerTester;
import de.torvonix.application.LoggerSetting;
import de.torvonix.listview.LogMessageList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Level;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.ResourceReference;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTreeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ViewerTester tester;
	private File log;

	/** The level panels of the tree page, in the order of its rows. */
	private List<LevelPanel> levelPanels() {
		final List<LevelPanel> panels = new ArrayList<LevelPanel>();
		tester.getLastRenderedPage().visitChildren(LevelPanel.class, new Component.IVisitor<Component>() {
			public Object component(Component component) {
				panels.add((LevelPanel) component);
				return CONTINUE_TRAVERSAL;
			}
		});
		return panels;
	}

	/**
	 * The panel sits two levels below the tree row, whose model is a DefaultMutableTreeNode
	 * wrapping the LoggerTreeItem; the label is that item's own name segment, such as a for com.a.
	 */
	private static String label(LevelPanel panel) {
		return ((LoggerTreeItem) ((DefaultMutableTreeNode) panel.getParent().getParent().getDefaultModelObject())
				.getUserObject()).getLabel();
	}

	private void choose(String logger, LoggerSetting setting) {
		for (LevelPanel panel : levelPanels()) {
			if (label(panel).equals(logger)) {
				DropDownChoice<?> levels = (DropDownChoice<?>) panel.get("levels");
				// The dropdown posts the index of the chosen choice, so the parameter is the
				// setting's position in the choice list, and it must be set before the onchange
				// event submits it.
				tester.getServletRequest().setParameter(levels.getInputName(),
						"" + levels.getChoices().indexOf(setting));
				tester.executeAjaxEvent(levels, "onchange");
				return;
			}
		}
		// No row carries that label, so the test fails with the logger's name.
		throw new AssertionError(logger);
	}

	/**
	 * Builds label=image pairs in row order, such as root=notset.jpg, separated by single spaces;
	 * callers strip the res/ folder from the names.
	 */
	private String images() {
		String images = "";
		for (LevelPanel panel : levelPanels()) {
			images += label(panel) + "=" + ((ResourceReference) panel.get("stateimg").getDefaultModelObject())
					.getName() + " ";
		}
		return images.trim();
	}

	private void closeWindow(Page list) {
		// Fires the modal window's behavior whose simple class name is WindowClosedBehavior, as
		// the browser would on closing it; the rows assertion after the call depends on it.
		for (IBehavior behavior : list.get("form:filterpanel:modalTreeWindow").getBehaviors()) {
			if (behavior.getClass().getSimpleName().equals("WindowClosedBehavior")) {
				tester.executeBehavior((AbstractDefaultAjaxBehavior) behavior);
			}
		}
	}

	@Test
	public void treeWindowLevelsFilterTheListAndAreSavedInTheCookie() throws Exception {
		log = folder.newFile("app.xml");
		ViewerTester.appendXmlEvent(log, 1000, "com.a.X", Level.INFO, "x", null);
		ViewerTester.appendXmlEvent(log, 2000, "com.a.Y", Level.ERROR, "y", null);
		ViewerTester.appendXmlEvent(log, 3000, "org.b.Z", Level.INFO, "z info", null);
		ViewerTester.appendXmlEvent(log, 4000, "org.b.Z", Level.WARN, "z warn", null);
		tester = new ViewerTester();
		tester.signIn();
		Page list = tester.openList(log);
		tester.clickLink("form:filterpanel:tree");
		tester.openModalPage();
		tester.assertRenderedPage(LoggerTreePage.class);
		// Before any choice, every node shows the notset image, root included, with one node per
		// name segment of the three loggers.
		assertEquals("root=notset.jpg com=notset.jpg a=notset.jpg X=notset.jpg Y=notset.jpg org=notset.jpg "
				+ "b=notset.jpg Z=notset.jpg", images().replace("res/", ""));
		tester.clickLink("collapseAll");
		// Collapsing all removes the leaf Z from the response markup, and expanding shows it
		// again.
		assertFalse(tester.getServletResponse().getDocument().contains(">Z<"));
		tester.clickLink("expandAll");
		assertTrue(tester.getServletResponse().getDocument().contains(">Z<"));

		// a is set to OFF first and root to WARN after it; a keeps its own level, so a, X and Y
		// show off, while com, org, b and Z inherit warn from root.
		choose("a", LoggerSetting.OFF);
		choose("root", LoggerSetting.WARN);
		assertEquals("root=warn.jpg com=warn.jpg a=off.jpg X=off.jpg Y=off.jpg org=warn.jpg b=warn.jpg Z=warn.jpg",
				images().replace("res/", ""));
		tester.clickLink("saveToCookie");
		Cookie saved = tester.getServletResponse().getCookies().iterator().next();
		// Only explicit levels are saved, root first, in one cookie named wicketlog4jview;
		// inherited ones are left out.
		assertEquals("wicketlog4jview=root=WARN, root.com.a=OFF", saved.getName() + "=" + saved.getValue());
		closeWindow(list);
		// X and Y are off and Z's INFO falls below WARN, which leaves only the WARN from Z.
		assertEquals("4 WARN org.b.Z z warn\n", tester.rows());

		// Opening the list again keeps the same levels.
		tester.openList(log);
		assertEquals("4 WARN org.b.Z z warn\n", tester.rows());

		// With this session's cookies cleared, a bookmarkable request for the list carries a
		// cookie with the unknown level BOGUS; the page still lists the file and adds a row 0 from
		// root warning that the settings could not be restored.
		tester.clearCookiesOfThisSession();
		tester.setupRequestAndResponse();
		tester.getServletRequest().addCookie(new Cookie("wicketlog4jview", "root.com=BOGUS"));
		tester.getServletRequest().setRequestToRedirectString("?wicket:bookmarkablePage=:"
				+ LogMessageList.class.getName() + "&logFile=" + log.getPath());
		tester.processRequestCycle();
		tester.autoUpdate();
		assertTrue(tester.rows(), tester.rows().endsWith(
				"0 WARN root Could not restore the logger tree settings from the cookie\n"));
	}

	@Test
	public void explicitLevelsAreInheritedUntilALevelOfItsOwn() {
		// Loggers are added by dotted name, while settings and checks address them with the root.
		// prefix.
		LoggerTreeItem root = new LoggerTreeItem();
		root.add("com.a.X");
		root.add("com.a.Y");
		root.add("org.b.Z");
		// com gets ERROR and a.Y gets DEBUG, so X inherits ERROR, which refuses WARN and passes
		// FATAL, while Y's own DEBUG passes DEBUG; org, unset up to root, allows even TRACE, as
		// does an unknown logger.
		root.setLoggerSetting("root.com", LoggerSetting.ERROR);
		root.setLoggerSetting("root.com.a.Y", LoggerSetting.DEBUG);
		assertFalse(root.isEnabled("root.com.a.X", "WARN"));
		assertTrue(root.isEnabled("root.com.a.X", "FATAL"));
		assertTrue(root.isEnabled("root.com.a.Y", "DEBUG"));
		assertTrue(root.isEnabled("root.org.b.Z", "TRACE"));
		assertTrue(root.isEnabled("root.unknown", "TRACE"));

		// Root WARN with com set back to NOTSET makes X inherit WARN from root and refuse INFO,
		// while Y keeps its DEBUG.
		root.setLoggerSetting("root", LoggerSetting.WARN);
		root.setLoggerSetting("root.com", LoggerSetting.NOTSET);
		assertFalse(root.isEnabled("root.com.a.X", "INFO"));
		assertTrue(root.isEnabled("root.com.a.X", "WARN"));
		assertTrue(root.isEnabled("root.com.a.Y", "DEBUG"));
		// OFF blocks even FATAL, and ALL set afterwards lets TRACE through, so a new explicit
		// level replaces the old one.
		root.setLoggerSetting("root.org", LoggerSetting.OFF);
		assertFalse(root.isEnabled("root.org.b.Z", "FATAL"));
		root.setLoggerSetting("root.org", LoggerSetting.ALL);
		assertTrue(root.isEnabled("root.org.b.Z", "TRACE"));
	}

	@Test
	public void cookieStringRestoresTheExplicitLevelsAndTheirLoggers() {
		LoggerTreeItem root = new LoggerTreeItem();
		root.add("com.a.X");
		root.setLoggerSetting("root", LoggerSetting.WARN);
		root.setLoggerSetting("root.com.a", LoggerSetting.OFF);
		// Walks from root to its first child com, then to com's first child a.
		LoggerTreeItem a = root.getChildren().iterator().next().getChildren().iterator().next();
		// A node's cookie string holds only its own explicit level; X has none, so its string is
		// empty.
		assertEquals("root.com.a=OFF", a.toCookieString());
		assertEquals("", a.getChildren().iterator().next().toCookieString());

		LoggerTreeItem restored = new LoggerTreeItem();
		// Restoring creates nodes for the named loggers, here com and a under root; toString
		// indents two spaces per depth and ends each line with CRLF.
		LoggerTreeItem.restoreAllFromCookieString(restored, "root=WARN, root.com.a=OFF");
		assertEquals("root\r\n  com\r\n    a\r\n", restored.toString());
		// Loggers added afterwards take the restored levels: X inherits OFF from a, and org.b
		// inherits WARN from root.
		restored.add("com.a.X");
		restored.add("org.b");
		assertFalse(restored.isEnabled("root.com.a.X", "FATAL"));
		assertFalse(restored.isEnabled("root.org.b", "INFO"));
		assertTrue(restored.isEnabled("root.org.b", "WARN"));

		// a level for a.b that is not in the tree yet leaves b beside a alone
		restored = new LoggerTreeItem();
		restored.add("a.x");
		restored.add("b");
		LoggerTreeItem.restoreAllFromCookieString(restored, "root.a.b=OFF");
		// root.b, unset up to root, allows INFO, while root.a.b refuses even FATAL.
		assertTrue(restored.isEnabled("root.b", "INFO"));
		assertFalse(restored.isEnabled("root.a.b", "FATAL"));
	}
}
