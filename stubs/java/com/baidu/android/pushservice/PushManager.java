// Stands in for the Baidu push SDK: there is no push service here, so starting it only logs.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i("PushManager", "startWork: no push service here (login type " + loginType + ")");
	}
}
