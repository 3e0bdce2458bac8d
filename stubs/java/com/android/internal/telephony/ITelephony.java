// Stands in for the old hidden telephony interface whose call(String) the code declares against
// (the platform's own ITelephony today takes other arguments). A declaration only.
package com.android.internal.telephony;

public interface ITelephony {
	void call(String number);
}
