/*
 * Wicket model holding a list of selected strings; getUpperList returns a new upper-cased copy and
 * leaves the stored list as it is.
 */
package de.torvonix.listview;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.model.Model;

class SelectedModel extends Model<ArrayList<String>> {
	public SelectedModel() {
		super(new ArrayList<String>());
	}
	
	public List<String> getUpperList(){
		ArrayList<String> upperCheckedLevels = new ArrayList<String>(); 	
		for(String string: super.getObject()){
			upperCheckedLevels.add(string.toUpperCase());
		}
		return upperCheckedLevels;
	}
}
