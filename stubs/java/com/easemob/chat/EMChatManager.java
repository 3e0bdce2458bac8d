// Stands in for the chat SDK's manager: nobody is signed in to chat here, so signing out always succeeds.
package com.easemob.chat;

import com.easemob.EMCallBack;

public class EMChatManager {
	private static final EMChatManager INSTANCE = new EMChatManager();

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	public void logout(EMCallBack callback) {
		callback.onSuccess();
	}
}
