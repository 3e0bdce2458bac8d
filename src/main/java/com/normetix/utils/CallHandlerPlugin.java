package com.normetix.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * Asks the call handler of an account (a receiver of ACTION_GET_PHONE_HANDLERS) how to place a call.
 * The handler answers in the result extras: the PendingIntent that places the call
 * (Intent.EXTRA_REMOTE_INTENT_TOKEN) and the number not to intercept again (Intent.EXTRA_PHONE_NUMBER).
 */
public class CallHandlerPlugin {

	public static final String EXTRA_ACCOUNT_ID = "account_id";

	public interface OnLoadListener {
		void onLoad(CallHandlerPlugin ch);
	}

	private final Context context;
	private PendingIntent pendingIntent = null;
	/**
	 * Both fields hold the latest answer, and each loadFrom overwrites them.
	 */
	private String nextExcludeTelNumber = null;

	public CallHandlerPlugin(Context context) {
		this.context = context;
	}

	/**
	 * onLoad is called when the handler has answered with an intent.
	 */
	public void loadFrom(long accountId, String number, final OnLoadListener l) {
		Intent intent = new Intent(CallBackPreferencesWrapper.ACTION_GET_PHONE_HANDLERS);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// In an ordered broadcast, each handler can set result extras in turn. This final receiver
		// reads what the last one left.
		context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent i) {
				// With true, an empty bundle comes back when no handler answered. Both reads then
				// give null instead of throwing.
				Bundle result = getResultExtras(true);
				pendingIntent = result.getParcelable(Intent.EXTRA_REMOTE_INTENT_TOKEN);
				nextExcludeTelNumber = result.getString(Intent.EXTRA_PHONE_NUMBER);
				// Without a PendingIntent the listener is never called, yet the excluded number is
				// still replaced.
				if (pendingIntent != null && l != null) {
					l.onLoad(CallHandlerPlugin.this);
				}
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	public PendingIntent getIntent() {
		return pendingIntent;
	}

	public String getNextExcludeTelNumber() {
		return nextExcludeTelNumber;
	}
}
