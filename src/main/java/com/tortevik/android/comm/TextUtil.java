package com.tortevik.android.comm;

import java.util.regex.Pattern;

public final class TextUtil {
	/**
	 * Returns the bean setter for a property; for example, "title" gives "setTitle".
	 */
	public static String toSetterName(String name) {
		return "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Quotes text so that it matches literally inside a larger pattern.
	 */
	public static String escapeRegex(String text) {
		return Pattern.quote(text);
	}
}
