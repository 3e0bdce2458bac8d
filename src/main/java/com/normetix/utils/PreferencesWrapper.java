package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The SIP engine's preferences: network flags and codec priorities.
 */
public class PreferencesWrapper {

	private final SharedPreferences prefs;
	private SharedPreferences.Editor sharedEditor;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Between startEditing and endEditing the setters write into one editor, committed at the end.
	 */
	public void startEditing() {
		// A second startEditing before endEditing replaces the editor, and the earlier uncommitted
		// writes are lost.
		sharedEditor = prefs.edit();
	}

	public void endEditing() {
		if (sharedEditor != null) {
			// commit writes synchronously. endEditing without startEditing does nothing.
			sharedEditor.commit();
			sharedEditor = null;
		}
	}

	private void put(String key, Object value) {
		SharedPreferences.Editor editor = sharedEditor == null ? prefs.edit() : sharedEditor;
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			// Every non-Boolean value is cast to String. The setters here pass only Boolean or
			// String.
			editor.putString(key, (String) value);
		}
		if (sharedEditor == null) {
			editor.commit();
		}
	}

	/**
	 * An unset preference reads false.
	 */
	public boolean getPreferenceBooleanValue(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		put(key, value);
	}

	private static String getCodecKey(String codec, String band) {
		// For example, codec "PCMA/8000/1" with band "nb" gives "codec_nb_PCMA/8000/1".
		return "codec_" + band + "_" + codec;
	}

	/**
	 * band is "nb" (narrow band) or "wb" (wide band); 0 disables the codec.
	 */
	public void setCodecPriority(String codec, String band, String value) {
		put(getCodecKey(codec, band), value);
	}

	public String getCodecPriority(String codec, String band, String defaultValue) {
		return prefs.getString(getCodecKey(codec, band), defaultValue);
	}
}
