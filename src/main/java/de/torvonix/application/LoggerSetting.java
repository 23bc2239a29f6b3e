/*
 * Lists the log levels, each with a display name, an icon resource and an importance weight, and
 * compares level strings by that weight. Weights rise from TRACE 1 to FATAL 6 and OFF 7. NOTSET
 * and ALL weigh 0, so they let every level through.
 */
package de.torvonix.application;

import org.apache.wicket.ResourceReference;

/**
 * The Enum LoggerSetting, just for knowing what kind of levels there are.
 * Gets images for the levels
 */
public enum LoggerSetting {
	/* Enum declarations with display name and image; weight for inferior/superior ascends beginning at trace = 1, more important = higher */
	NOTSET("Not set", "notset.jpg", 0), 
	ALL("All", "all.jpg", 0), 
	OFF("Off", "off.jpg", 7), 
	FATAL("Fatal", "error.jpg", 6), 
	ERROR("Error", "error.jpg", 5), 
	WARN("Warn", "warn.jpg", 4), 
	INFO("Info", "info.jpg", 3), 
	DEBUG("Debug", "debug.jpg", 2), 
	TRACE("Trace", "trace.jpg", 1);
	
	/** The display. */
	private String display;
	/** The weight for "less or equal important" comparison. */
	private int weight;
	/** The img. */
	private ResourceReference img;
	
	/**
	 * Instantiates a new logger setting.
	 * @param d the name
	 * @param i the image path
	 * @param weight importance weight
	 */
	LoggerSetting(String d, String i, int weight) {
		this.display = d;
		// Images are resolved relative to this class, under res/; FATAL and ERROR share one image.
		this.img = new ResourceReference(LoggerSetting.class, "res/"+i);
		this.weight = weight;
	}
	
	/**
	 * Gets the display (name).
	 * @return the display
	 */
	public String getDisplay() {
		return display;
	}

	/**
	 * Gets the image reference.
	 * @return the img
	 */
	public ResourceReference getImg() {
		return img;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	public String toString() {
		return display;
	}
	
	/**
	 * Returns uppercase level code.
	 * @return the uppercase code (name)
	 */
	public String CONST() {
		// The uppercased display name matches the constant name for every level except NOTSET,
		// whose display name gives NOT SET.
		return toString().toUpperCase();
	}
	
	/**
	 * Checks for string equality, checking the display (name).
	 * @param s the string to compare to
	 * @return true, if successful
	 */
	public boolean equalsStr(String s) {
		// Compares against the display name ignoring case, so both Warn and WARN match WARN.
		return toString().equalsIgnoreCase(s);
	}
	
	/**
	 * Getter for the weight.
	 * @return the weight
	 */
	public int getWeight() {
		return weight;
	}
	
	/**
	 * Returns the importance weight of the given string.
	 * @param s the string to get the weight for
	 * @return the weight
	 */
	public static int getWeight(String s) {
		try {
			// valueOf needs the exact uppercase constant name; any other string, including null,
			// falls into the catch and weighs 0.
			LoggerSetting set = LoggerSetting.valueOf(s);
			return set.getWeight();
		} catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * Checks whether the given string represents a level level that is 
	 * superior (more important, higher weight) or equal to {@code this}.<br><br> 
	 * Example: we're level debug and the requested is info; info is superior, so this returns true
	 * @param s the level to compare
	 * @return true, if is enabled
	 */
	public boolean isEnabled(String s) {
		// Example: WARN (4) gives true for ERROR (5) and false for INFO (3). An unknown or
		// lowercase string weighs 0 and is enabled only for NOTSET and ALL.
		if(this.getWeight() <= getWeight(s))	//low weight = inferior
			return true;
		return false;
	}
	
}
