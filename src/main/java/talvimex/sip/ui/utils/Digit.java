package talvimex.sip.ui.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * A dialer key: a tap puts its text at the cursor of the address field, with a DTMF tone and a
 * short vibration as the dial settings say.
 */
public class Digit extends Button implements AddressAware, View.OnClickListener {

	// One generator serves all keys.
	private static ToneGenerator toneGenerator;

	private AddressText address;

	public Digit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	@Override
	public void onClick(View v) {
		// address must have been set through setAddressWidget, which Numpad does, before the first
		// tap.
		Editable text = address.getText();
		// min and max because the selection start can lie after its end when text is selected
		// backwards.
		int start = Math.min(address.getSelectionStart(), address.getSelectionEnd());
		int end = Math.max(address.getSelectionStart(), address.getSelectionEnd());
		// -1 means there is no cursor, so the key is appended at the end.
		if (start < 0) {
			start = end = text.length();
		}
		// This change reaches AddressText's listener.
		text.replace(start, end, getText());

		if (CallBackPreferencesWrapper.getInstance().dialPressTone()) {
			if (toneGenerator == null) {
				// Made on first use. Volume 80 is on ToneGenerator's 0–100 scale.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
			}
			// Only the first character of the key's label picks the tone.
			char c = getText().charAt(0);
			// TONE_DTMF_0 to TONE_DTMF_9 are 0 to 9; S is the star key, P the pound key.
			toneGenerator.startTone(c == '*' ? ToneGenerator.TONE_DTMF_S
					: c == '#' ? ToneGenerator.TONE_DTMF_P : c - '0', 150);
		}
		// Vibrates for 30 ms. The tone above lasts 150 ms.
		if (CallBackPreferencesWrapper.getInstance().dialPressVibrate()) {
			((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
		}
	}
}
