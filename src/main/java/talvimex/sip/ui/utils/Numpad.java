/*
 * Passes one address field down the whole view tree of the pad, so each key needs no setup of its
 * own.
 */
package talvimex.sip.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The dialer's key pad: hands the address field to every key inside it, however deep.
 */
public class Numpad extends LinearLayout implements AddressAware {

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAddressWidget(AddressText address) {
		setAddressWidget(this, address);
	}

	private static void setAddressWidget(ViewGroup group, AddressText address) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// An AddressAware child takes the field and the search does not enter it; only plain
			// groups are walked further.
			if (child instanceof AddressAware) {
				((AddressAware) child).setAddressWidget(address);
			} else if (child instanceof ViewGroup) {
				setAddressWidget((ViewGroup) child, address);
			}
		}
	}
}
