/*
 * Builds a read-only list with one row per band and codec, six rows with narrow band first, each
 * showing the codec, the band label and its stored priority or a disabled label.
 */
package com.normetix.ui.prefs;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.normetix.utils.PreferencesWrapper;

import java.util.ArrayList;

/**
 * Lists the codecs that ActivityLogin.setMyDefaultParams configures, with their stored priorities.
 */
public class Codecs extends ListActivity {

	private static final String[] CODECS = new String[] { "g729/8000/1", "PCMA/8000/1", "PCMU/8000/1" };
	private static final String[] BANDS = new String[] { "nb", "wb" };
	/**
	 * Indexed in step with BANDS.
	 */
	private static final String[] BAND_NAMES = new String[] { "窄带", "宽带" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesWrapper prefs = new PreferencesWrapper(this);
		ArrayList<String> rows = new ArrayList<String>();
		for (int b = 0; b < BANDS.length; b++) {
			for (String codec : CODECS) {
				// A codec with no stored priority defaults to "0" and so shows as disabled.
				String priority = prefs.getCodecPriority(codec, BANDS[b], "0");
				rows.add(codec + "  " + BAND_NAMES[b] + "  "
						+ ("0".equals(priority) ? "已禁用" : "优先级 " + priority));
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
