/*
 * Robolectric tests of ActivityLeaveMessage. submit builds a fresh screen, types the text and
 * presses OK. shownText reads the latest dialog's message, or an empty string when no dialog is
 * showing. The checks compare those texts with the messages the test server records.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.AppTestBase;

/** Leaving a message. */
public class LeaveMessageTest extends AppTestBase {

	private static String shownText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as no text, so a finished earlier step is never read by
		// mistake.
		return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.dialog_textview_message)).getText().toString();
	}

	private ActivityLeaveMessage submit(String text) {
		ActivityLeaveMessage screen = Robolectric.buildActivity(ActivityLeaveMessage.class).setup().get();
		((EditText) screen.findViewById(R.id.et_message)).setText(text);
		screen.findViewById(R.id.ok_advice_bt).performClick();
		return screen;
	}

	@Test
	public void messageIsSubmittedAndTheReplyShown() {
		prefs().setPhoneNumber("13903000017");
		// An empty message is refused before any request.
		submit("");
		assertEquals("留言内容为空！", shownText());
		int before = server.messages().size();

		submit("信号不好，请改进");
		// The progress text appears right after the click, before the reply arrives.
		assertEquals("正在提交...", shownText());
		waitFor(() -> shownText().equals("留言已提交"));
		// The server records each message as the number, a colon, a space and the text.
		assertEquals("13903000017: 信号不好，请改进", server.messages().get(server.messages().size() - 1));
		assertEquals(before + 1, server.messages().size());
	}

	@Test
	public void withoutSignedInNumberNothingIsSentAndCancelCloses() {
		int before = server.messages().size();
		ActivityLeaveMessage screen = submit("你好");
		// With no stored number, the error comes only after waiting, and the server records
		// nothing.
		waitFor(() -> shownText().equals("参数不能为空！"));
		assertEquals(before, server.messages().size());
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.cancel_advice_bt).performClick();
		assertTrue(screen.isFinishing());
	}
}
