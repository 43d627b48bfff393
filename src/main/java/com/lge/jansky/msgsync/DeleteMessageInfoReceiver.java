/*
 * Receives a broadcast carrying a parcelable list of deleted-message records and saves each recent
 * one to DeletedMessageDB with its message id, date and line address. Records dated too far from
 * the current time are dropped.
 */
package com.lge.jansky.msgsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.providers.telephony.joyn.dto.DeletedMessageInfo;
import com.lge.jansky.provider.iface.DeletedMessageDB;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

public class DeleteMessageInfoReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}

		if ("action_delete_rcs_message_without_sync_data".equals(intent.getAction())) {
			ArrayList<DeletedMessageInfo> infoLists = intent.getParcelableArrayListExtra("info");
			if (infoLists == null || infoLists.size() == 0) {
				Logger.D("Deleted messages is empty");
				return;
			}

			DeletedMessageDB deleteMessageDb = new DeletedMessageDB(context);
			for (DeletedMessageInfo messageInfo : infoLists) {
				Logger.D("Deleted messages date:" + messageInfo.getDate() + "current time:" + System.currentTimeMillis());
				// Only records within 42 seconds of now, in either direction, are kept. A date
				// 50,000 ms old gives 50000 > 42000 and is skipped; one 30,000 ms ahead is kept.
				if(Math.abs(System.currentTimeMillis() - messageInfo.getDate()) > 42000) 
				{
					Logger.D("Old Deleted messages - skip");
					continue;
				}

				DeletedMessageDB.DeletedMessage deleteMessage = new DeletedMessageDB.DeletedMessage(messageInfo.getMessageId(), messageInfo.getDate(),
						messageInfo.getLineAddress());

				deleteMessageDb.addDeletedMessage(deleteMessage);
			}
		}
	}

}
