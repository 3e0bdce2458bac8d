package talvimex.sip.api;

import android.os.RemoteException;

/**
 * What the app asks of the bound SIP engine.
 */
public interface ISipService {
	/**
	 * Each call crosses the binder and throws RemoteException if the engine is gone.
	 */
	void makeCall(String callee, int accountId) throws RemoteException;

	void ignoreNextOutgoingCallFor(String number) throws RemoteException;
}
