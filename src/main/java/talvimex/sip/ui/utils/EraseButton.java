package talvimex.sip.ui.utils;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Erase key of the dialer: a tap deletes the selection or the character before the cursor, a
 * long tap clears the address.
 */
public class EraseButton extends Button implements AddressAware, View.OnClickListener, View.OnLongClickListener {

	private AddressText address;

	public EraseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	@Override
	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	@Override
	public void onClick(View v) {
		Editable text = address.getText();
		int start = Math.min(address.getSelectionStart(), address.getSelectionEnd());
		int end = Math.max(address.getSelectionStart(), address.getSelectionEnd());
		// A selection is deleted whole. Otherwise the character before the cursor goes, and at
		// position 0 or with no cursor (-1) nothing happens.
		if (start < end) {
			text.delete(start, end);
		} else if (start > 0) {
			text.delete(start - 1, start);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		address.getText().clear();
		// true consumes the long tap, so no click follows it.
		return true;
	}
}
