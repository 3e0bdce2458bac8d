// Stands in for the SIP engine's service (a native SIP stack): its binder only logs what it is asked.
package com.normetix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import talvimex.sip.api.ISipService;

public class SipService extends Service {
	private static final String TAG = "SipService";
	private final IBinder binder = new SipBinder();

	public class SipBinder extends Binder implements ISipService {
		@Override
		public void makeCall(String callee, int accountId) {
			Log.i(TAG, "makeCall " + callee + " account " + accountId);
		}

		@Override
		public void ignoreNextOutgoingCallFor(String number) {
			Log.i(TAG, "ignoreNextOutgoingCallFor " + number);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
