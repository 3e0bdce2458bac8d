package talvimex.sip.ui.utils;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialer's address field. Every text change is passed to the listener, and the contact name
 * and picture of the number shown are kept beside the text.
 */
public class AddressText extends EditText {

	public interface InputNumberChangedListener {
		void onInputNumberChanged(String txt);
	}

	private InputNumberChangedListener listener;
	/**
	 * Kept only until replaced or cleared. Text changes do not reset them.
	 */
	private String displayedName;
	private Uri pictureUri;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInputNumberChangedListener(InputNumberChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The super constructor sets the first text before the listener can exist.
		if (listener != null) {
			// The listener receives the whole text, not just the changed part.
			listener.onInputNumberChanged(text.toString());
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// A whole number set at once leaves the cursor at its end, so keys append and Erase takes its last digit.
		setSelection(length());
	}

	public void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}

	public String getDisplayedName() {
		return displayedName;
	}

	public void clearDisplayedName() {
		displayedName = null;
	}

	public void setPictureUri(Uri pictureUri) {
		this.pictureUri = pictureUri;
	}
}
