/*
 * Holds a profile's Facebook id and names. getShortName joins first and last name with one space,
 * and a null part appears as the text "null".
 */
package com.zendarex.bluffwars.lib;

class Profile {
	String facebook_id = "";
	String name = "";
	String first_name = "";
	String last_name = "";
	
	public Profile(String facebook_id, String name, String first, String last) {
		this.facebook_id = facebook_id;
		this.name = name;
		this.first_name = first;
		this.last_name = last;
	}
	
	public String getFacebookID() {
		return facebook_id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getShortName() {
		return first_name + " " + last_name;
	}
}
