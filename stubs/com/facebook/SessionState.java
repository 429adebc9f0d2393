/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): the states of a session.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED
}
