/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a user as JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id");
	}

	public Object getProperty(String name) {
		return json.opt(name);
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
