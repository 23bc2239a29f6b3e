/*
 * Records which of the five log levels are shown, starting from a numeric default that switches
 * levels on in a fixed order, and answers through matches whether a level string belongs to a
 * checked level; the setters let each flag be changed afterwards on its own.
 */
package de.torvonix.listview;

import de.torvonix.application.LoggerSetting;

import java.io.Serializable;

/**
 * remember which log level should be shown
 */
public class LogLevelSettings implements Serializable
{
	private boolean errorChecked = true;
	private boolean warnChecked = false;
	private boolean infoChecked = false;
	private boolean debugChecked = false;
	private boolean traceChecked = false;

	/**
	 * Error is on from its field initializer whatever the argument; each threshold reached turns
	 * on one more level in the order warn, info, debug, trace. For example 3 gives error, warn and
	 * info, with debug and trace off, while any value below 2, including zero or negatives, leaves
	 * only error on.
	 */
	public LogLevelSettings(int defaultSett)
	{
		if (defaultSett < 2)
			return;
		warnChecked = true;
		if (defaultSett < 3)
			return;
		infoChecked = true;
		if (defaultSett < 4)
			return;
		debugChecked = true;
		if (defaultSett < 5)
			return;
		traceChecked = true;
	}

	public boolean isErrorChecked()
	{
		return errorChecked;
	}

	public void setErrorChecked(boolean errorChecked)
	{
		this.errorChecked = errorChecked;
	}

	public boolean isWarnChecked()
	{
		return warnChecked;
	}

	public void setWarnChecked(boolean warnChecked)
	{
		this.warnChecked = warnChecked;
	}

	public boolean isInfoChecked()
	{
		return infoChecked;
	}

	public void setInfoChecked(boolean infoChecked)
	{
		this.infoChecked = infoChecked;
	}

	public boolean isDebugChecked()
	{
		return debugChecked;
	}

	public void setDebugChecked(boolean debugChecked)
	{
		this.debugChecked = debugChecked;
	}

	public boolean isTraceChecked()
	{
		return traceChecked;
	}

	public void setTraceChecked(boolean traceChecked)
	{
		this.traceChecked = traceChecked;
	}

	/**
	 * Each of the five LoggerSetting constants is compared with equalsStr, and true needs both a
	 * match and that level's flag set, so "DEBUG" with debugChecked off yields false; a string
	 * matching none of the five levels also yields false.
	 */
	public boolean matches(String level)
	{
		if ((LoggerSetting.DEBUG.equalsStr(level) && debugChecked)
				|| (LoggerSetting.INFO.equalsStr(level) && infoChecked)
				|| (LoggerSetting.WARN.equalsStr(level) && warnChecked)
				|| (LoggerSetting.ERROR.equalsStr(level) && errorChecked)
				|| (LoggerSetting.TRACE.equalsStr(level) && traceChecked))
		{
			return true;
		}
		return false;
	}
}
