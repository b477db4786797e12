/*
 * Callback that decides whether a single map entry is accepted.
 */
package com.tortevik.android.comm;

import java.util.Map;

public interface EntryFilter {
	public boolean accept(Map.Entry entry);
}
