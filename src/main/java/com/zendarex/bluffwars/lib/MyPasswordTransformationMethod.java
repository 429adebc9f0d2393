/*
 * Gives a password field a view of its text in which every character is '*', while length and
 * subsequences still follow the real text.
 */
package com.zendarex.bluffwars.lib;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/********************************************************************************
 * MyPasswordTransformationMethod.java: Masks every typed character of a
 * password field with a star, the last one typed included.
 *********************************************************************************/
public class MyPasswordTransformationMethod extends PasswordTransformationMethod {

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		// A new wrapper is made on each call; it reads the live source, so its length follows
		// edits.
		return new PasswordCharSequence(source);
	}

	private static class PasswordCharSequence implements CharSequence {
		private final CharSequence source;

		public PasswordCharSequence(CharSequence source) {
			this.source = source;
		}

		public char charAt(int index) {
			return '*';
		}

		public int length() {
			return source.length();
		}

		public CharSequence subSequence(int start, int end) {
			// Subsequences are wrapped again, so any part taken from the field stays masked.
			return new PasswordCharSequence(source.subSequence(start, end));
		}

		@Override
		public String toString() {
			// Builds a string of stars of the same length, so "secret" gives "******".
			char[] stars = new char[length()];
			java.util.Arrays.fill(stars, '*');
			return new String(stars);
		}
	}
}
