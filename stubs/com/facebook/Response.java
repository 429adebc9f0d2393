/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): what a request answered.
 */
package com.facebook;

public class Response {
	private final String body;

	Response(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "{Response: " + body + "}";
	}
}
