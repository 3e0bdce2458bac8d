package talvimex.sip.ui.utils;

/**
 * A view that works on the dialer's address field.
 */
public interface AddressAware {

	/**
	 * Gives the view the address field that its keys edit.
	 */
	void setAddressWidget(AddressText address);
}
