/*
 * Inflates the subclass's preference XML, then runs afterBuildPrefs, then updateDescriptions, so
 * both hooks see the preferences already built; a subclass supplies the resource id and the
 * description refresh.
 */
package com.normetix.ui.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * A preference screen built from getXmlPreferences().
 */
public abstract class GenericPrefs extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getXmlPreferences());
		afterBuildPrefs();
		updateDescriptions();
	}

	protected abstract int getXmlPreferences();

	protected void afterBuildPrefs() {
	}

	protected abstract void updateDescriptions();
}
