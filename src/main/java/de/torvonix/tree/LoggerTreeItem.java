/*
 * Keeps a hierarchy of dotted logger names, one node per segment, under a node named root, and
 * tracks for each node an explicit level and one inherited from ancestors. Setting an explicit
 * level pushes it down to descendants without a level of their own; setting NOTSET makes the
 * nearest ancestor with a level push it down again. Lookups by full name start at this node and
 * must begin with its own segment, so callers pass names such as "root.a.b". Explicit levels can
 * be exported as name=LEVEL strings and restored from a comma-joined list.
 */
package de.torvonix.tree;

import de.torvonix.application.LoggerSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LoggerTreeItem implements Serializable {
	public static final String ROOT = "root";

	/**
	 * Keyed by a single segment, so repeated names merge, and the TreeMap returns children in
	 * sorted order.
	 */
	private Map<String, LoggerTreeItem> children = new TreeMap<String, LoggerTreeItem>();
	private String logger;
	/**
	 * Depth below the root, used for indentation in toString.
	 */
	private int treeLevel = 0;
	private LoggerSetting explicitSetting;
	private LoggerSetting inheritedSetting = LoggerSetting.NOTSET;

	private LoggerTreeItem parent;

	/**
	 * Splits on a literal dot, "a.b.c" giving [a, b, c]; the list is mutable because callers
	 * remove segments as they descend.
	 */
	private static List<String> getLoggerList(String completeLogger) {
		String[] splitted = completeLogger.split("\\.");
		List<String> ret = new ArrayList<String>();
		for (String piece : splitted) {
			ret.add(piece);
		}
		return ret;
	}

	public LoggerTreeItem() {
		logger = ROOT;
		parent = null;
	}
	
	
	public void clearChildren(){
		children = new TreeMap<String, LoggerTreeItem>();
	}
	

	/**
	 * Takes the first segment as its name and builds the rest as a chain, so [b, c] at level 1
	 * creates b with child c at level 2. The children exist before this node's inherited level is
	 * set, and setInheritedSetting then pushes it down to them.
	 */
	private LoggerTreeItem(List<String> splittedLogger, int treeLevel, LoggerTreeItem parentItem) {
		this.treeLevel = treeLevel;
		this.parent = parentItem;

		logger = splittedLogger.get(0);

		if (splittedLogger.size() > 1) {
			splittedLogger.remove(0);
			addChild(splittedLogger, parentItem);
		}
		if (parent != null) {
			setInheritedSetting(parent.getActiveSetting());
		}
	}

	private void addChild(List<String> splittedLogger, LoggerTreeItem parentItem) {
		String curLogger = splittedLogger.get(0);
		// The segment already exists: descend with the remaining segments, or stop if none are
		// left.
		if (children.containsKey(curLogger)) {
			splittedLogger.remove(0);
			if (splittedLogger.size() > 0) {
				children.get(curLogger).addChild(splittedLogger,
						children.get(curLogger));
			}
		} else {
			// Removes segments from the shared list while building the chain.
			LoggerTreeItem t = new LoggerTreeItem(splittedLogger, treeLevel+1, this);
			children.put(curLogger, t);
		}
	}

	public String getLogger() {
		return logger;
	}

	/**
	 * Names are relative to this node, so "a.b" is added below it without a "root" prefix.
	 */
	public void add(String completeLogger) {
		addChild(getLoggerList(completeLogger), null);
	}

	public Collection<LoggerTreeItem> getChildren() {
		return children.values();
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();

		for (int i = 0; i < treeLevel; i++) {
			s.append("  ");
		}
		s.append(logger).append("\r\n");

		for (LoggerTreeItem treeItem : children.values()) {
			s.append(treeItem.toString().replace("\r\n\r\n", "\r\n"));
		}
		return s.toString();
	}

	/**
	 * An explicit level wins unless it is null or NOTSET; otherwise the inherited one applies.
	 */
	public LoggerSetting getActiveSetting() {
		if(explicitSetting != null && !explicitSetting.equals(LoggerSetting.NOTSET)){
			return explicitSetting;
		}
		else {
			return inheritedSetting;
		}
	}
	
	public LoggerSetting getExplicitSetting() {
		if(explicitSetting != null && !explicitSetting.equals(LoggerSetting.NOTSET)){
			return explicitSetting;
		}
		else {
			return LoggerSetting.NOTSET;
		}
	}

	/**
	 * Children that have their own explicit level ignore the push in setInheritedSetting. With
	 * NOTSET, this subtree first becomes NOTSET and then the nearest ancestor with a level
	 * reapplies it; for example root WARN and a set to NOTSET leaves a inheriting WARN.
	 */
	public void setExplicitSetting(LoggerSetting sett) {
		this.explicitSetting = sett;

		this.inheritedSetting = sett;

		for (LoggerTreeItem loggerTreeItem : children.values()) {
			loggerTreeItem.setInheritedSetting(sett);
		}
		
		if(LoggerSetting.NOTSET.equals(sett) && parent != null){
			parent.refreshExplicitSetting();
		}
	}
	
	/**
	 * Climbs until an ancestor has an explicit level and re-applies it downwards; if none has one,
	 * the subtree stays NOTSET.
	 */
	private void refreshExplicitSetting(){
		if(getExplicitSetting() != null && !LoggerSetting.NOTSET.equals(getExplicitSetting())){
			setExplicitSetting(getExplicitSetting());
		}
		else if(parent != null){
			parent.refreshExplicitSetting();
		}
	}

	/**
	 * A node with its own explicit level stops propagation, shielding its whole subtree.
	 */
	public void setInheritedSetting(LoggerSetting sett) {
		if(explicitSetting!=null
				&& !explicitSetting.equals(LoggerSetting.NOTSET)){
			return;
		}
		this.inheritedSetting = sett;

		for (LoggerTreeItem loggerTreeItem : children.values()) {
			loggerTreeItem.setInheritedSetting(sett);
		}
	}

	public void setLoggerSetting(String completeLogger, LoggerSetting sett) {
		LoggerTreeItem it = findItem(completeLogger);

		if (it == null) {
			return; // Todo: Exception
		}

		it.setExplicitSetting(sett);
	}

	/**
	 * Unknown names and the root itself count as enabled; any other name defers to its active
	 * setting.
	 */
	public boolean isEnabled(String completeLogger, String level) {
		LoggerTreeItem it = findItem(completeLogger);
		if ((it == null) || ROOT.equals(it.getLogger())) {
			return true;
		}

		return it.getActiveSetting().isEnabled(level);
	}

	private LoggerTreeItem findItem(String completeLogger) {
		return findItem(getLoggerList(completeLogger));
	}

	/**
	 * Consumes one segment per level; "root.a.b" matches root, then passes [a, b] to each child
	 * until one returns a node.
	 */
	private LoggerTreeItem findItem(List<String> l) {
		if (l.size() < 1) {
			return null;
		}

		if (!logger.equals(l.get(0))) {
			return null;
		}

		l.remove(0);

		if (l.size() > 0) {
			for (LoggerTreeItem ch : children.values()) {
				LoggerTreeItem ret = ch.findItem(new ArrayList<String>(l));
				if (ret != null) {
					return ret;
				}
			}
			return null;
		} else {
			return this;
		}
	}

	/**
	 * Copies explicit levels from an older tree by matching names; each old child is tried against
	 * every new child, and mismatched names return at the name check.
	 */
	public void cloneSettings(LoggerTreeItem rootOld) {
		if(rootOld == null){
			return;
		}
		
		if (!getLogger().equals(rootOld.getLogger())) {
			return;
		}

		if(rootOld.getExplicitSetting() != null
				&& rootOld.getExplicitSetting() != LoggerSetting.NOTSET){
			setExplicitSetting(rootOld.getExplicitSetting());
		}

		if (rootOld.getChildren() == null
				|| rootOld.getChildren().size() == 0
				|| getChildren().size() == 0) {
			return;
		}

		for (LoggerTreeItem child : rootOld.getChildren()) {
			for (LoggerTreeItem mychild : getChildren()) {
				mychild.cloneSettings(child);
			}
		}
	}

	/**
	 * Only the map is new; the child nodes are shared with root2 and keep root2 as their parent.
	 */
	public void setCopyChildren(LoggerTreeItem root2) {
		this.children = new TreeMap<String, LoggerTreeItem>();
		for (String key : root2.children.keySet()) {
			this.children.put(key, root2.children.get(key));
		}
	}

	public String getLabel() {
		return logger;
	}

	/**
	 * Returns the item itself so the "userObject.setting" column receives the whole
	 * LoggerTreeItem.
	 */
	public LoggerTreeItem getSetting() {
		return this;
	}

	public LoggerTreeItem getParent() {
		return parent;
	}
	
	/**
	 * Empty when there is no explicit level; otherwise the full path from the topmost ancestor, so
	 * b under root and a with DEBUG gives "root.a.b=DEBUG".
	 */
	public String toCookieString(){
		String parentLogger = "";
		
		if(explicitSetting == null || explicitSetting == LoggerSetting.NOTSET){
			return parentLogger;
		}
		
		LoggerTreeItem p = parent;
		while(p!=null){
			parentLogger = p.getLogger() + "." + parentLogger;
			p = p.getParent();
		}
		return parentLogger + logger + "=" + explicitSetting.name();
	}
	
	public static void restoreAllFromCookieString(LoggerTreeItem root, String cookieString){
		String[] temp = cookieString.split(",");
		for(String piece : temp){
			if(piece != null){ 
				// trim drops the space that List.toString puts after each comma.
				restoreFromCookieString(root, piece.trim());
			}
		}
	}
	
	private static void restoreFromCookieString(LoggerTreeItem root, String cookieString){
		String[] nameVal = cookieString.split("=");
		if(nameVal == null || nameVal.length != 2){
			return;
		}
		LoggerSetting val = LoggerSetting.valueOf(nameVal[1]);
		// A missing node is created by dropping the leading "root" segment, building the rest
		// below root and looking it up again.
		LoggerTreeItem item = root.findItem(nameVal[0]);
		if(item == null){
			List<String> list = getLoggerList(nameVal[0]);
			list.remove(0); // for root
			root.addChild(list, root);
			item = root.findItem(nameVal[0]);
		}
		if(item != null){
			item.setExplicitSetting(val);
		}
	}
}
