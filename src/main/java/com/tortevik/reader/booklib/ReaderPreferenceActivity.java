/*
 * Edits the app's default shared preferences from the preference XML screen and gives other code
 * static readers for the two column counts. onCreate makes this activity the change listener of
 * each direct child of the screen, then fits the numeric text fields with key listeners and length
 * caps. Both column fields share one key listener and take one character; the other fields share a
 * number listener, with caps from one to seven characters. onPreferenceChange vetoes empty input,
 * so a field cannot be stored blank.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.method.KeyListener;

public class ReaderPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * The column counts are stored as strings; the landscape default is "6". A non-numeric saved
	 * string makes parseInt throw NumberFormatException; this screen saves no empty one.
	 */
	public static int getLandscapeColumnCount(Context ctx) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String columnCount = pref.getString(
				"preference_landscape_column_count",
				"6");
		return Integer.parseInt(columnCount);
	}

	/**
	 * Portrait counterpart of the landscape reader, defaulting to "4", with the same parse rules.
	 */
	public static int getPortraitColumnCount(Context ctx) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String columnCount = pref.getString(
				"preference_portrait_column_count",
				"4");
		return Integer.parseInt(columnCount);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		// Only direct children of the preference screen are given this listener.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(this);
		}
		// One instance of each key listener is shared by every field that uses it.
		KeyListener numberListener = new NumberKeyListener(this);
		KeyListener colCountListener = new ColumnCountKeyListener(this);
		EditTextPreference colCount = (EditTextPreference) findPreference("preference_landscape_column_count");
		colCount.getEditText().setKeyListener(colCountListener);
		// LengthFilter caps the typed text at one character; the fields below use caps of one to
		// seven.
		colCount.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(1) });
		colCount = (EditTextPreference) findPreference("preference_portrait_column_count");
		colCount.getEditText().setKeyListener(colCountListener);
		colCount.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(1) });
		EditTextPreference retry = (EditTextPreference) findPreference("preference_retry");
		retry.getEditText().setKeyListener(numberListener);
		retry.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(1) });
		EditTextPreference threadCount = (EditTextPreference) findPreference("preference_thread_count");
		threadCount.getEditText().setKeyListener(numberListener);
		threadCount.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(2) });
		EditTextPreference listThreadCount = (EditTextPreference) findPreference("preference_max_thread_count");
		listThreadCount.getEditText().setKeyListener(numberListener);
		listThreadCount.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(3) });
		EditTextPreference socketTimeout = (EditTextPreference) findPreference("preference_socket_timeout");
		socketTimeout.getEditText().setKeyListener(numberListener);
		// Seven characters is the widest cap here, shared by both timeout fields.
		socketTimeout.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(7) });
		EditTextPreference connectTimeout = (EditTextPreference) findPreference("preference_connect_timeout");
		connectTimeout.getEditText().setKeyListener(numberListener);
		connectTimeout.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(7) });
		EditTextPreference preFetchCount = (EditTextPreference) findPreference("preference_page_buffer_size");
		preFetchCount.getEditText().setKeyListener(numberListener);
		preFetchCount.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(2) });
		EditTextPreference textListCount = (EditTextPreference) findPreference("preference_list_prepare_size");
		textListCount.getEditText().setKeyListener(numberListener);
		textListCount.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(1) });
		EditTextPreference bookPreFetchCount = (EditTextPreference) findPreference("preference_book_prepare_size");
		bookPreFetchCount.getEditText().setKeyListener(numberListener);
		bookPreFetchCount.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(1) });
		EditTextPreference maxBitmap = (EditTextPreference) findPreference("preference_bitmap_buffer_size");
		maxBitmap.getEditText().setKeyListener(numberListener);
		maxBitmap.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(4) });
	}

	/**
	 * An emptied field keeps its value, because each one is read back with parseInt.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false makes the preference framework discard the change; any other value, of
		// any type, is stored.
		return !"".equals(newValue);
	}

}
