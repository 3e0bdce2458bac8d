/*
 * Stores two codec priorities the way the login screen does, then opens the settings screen and
 * clicks its first row. It follows the started intent into the codecs list and checks how two rows
 * render. Finally it tears the settings screen down and expects a restart-request broadcast.
 */
package com.normetix.ui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.normetix.utils.PreferencesWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import talvimex.sip.utils.AppTestBase;

/** The SIP settings screen. */
public class PrefsMyTest extends AppTestBase {

	@Test
	public void codecsEntryOpensCodecsAndClosingAsksForRestart() {
		// The priorities as the login screen configures them.
		PreferencesWrapper sip = new PreferencesWrapper(app);
		// Priority 240 on narrowband should render with its number, and priority 0 on wideband
		// should render as disabled, as the row checks below expect.
		sip.setCodecPriority("g729/8000/1", "nb", "240");
		sip.setCodecPriority("PCMA/8000/1", "wb", "0");
		ActivityController<PrefsMy> controller = Robolectric.buildActivity(PrefsMy.class).setup();
		PrefsMy prefs = controller.get();
		ListView list = prefs.getListView();
		assertEquals("音频编码", ((Preference) list.getAdapter().getItem(0)).getTitle().toString());
		// performItemClick needs a real row view, so the adapter builds the one at position 0 with
		// no view to recycle.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent codecs = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Codecs.class.getName(), codecs.getComponent().getClassName());

		// The codecs screen is built from the very intent the settings screen started, so whatever
		// that intent carries reaches the list. Six rows are expected, and the PCMA row sits at
		// index 4, not next to the g729 row.
		ListAdapter rows = Robolectric.buildActivity(Codecs.class, codecs).setup().get().getListAdapter();
		assertEquals(6, rows.getCount());
		assertEquals("g729/8000/1  窄带  优先级 240", rows.getItem(0));
		assertEquals("PCMA/8000/1  宽带  已禁用", rows.getItem(4));

		// There are no broadcasts yet, so the restart request found after teardown can only come
		// from pausing, stopping or destroying the settings screen.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "bdlm.sip.service.ACTION_SIP_REQUEST_RESTART".equals(i.getAction())));
	}
}
