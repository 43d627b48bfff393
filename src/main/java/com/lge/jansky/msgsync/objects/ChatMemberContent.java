package com.lge.jansky.msgsync.objects;

/**
 * Projection of the RCS member table.
 */
public class ChatMemberContent {

	public static class ChatMemberColumns {
		public static final String[] COLUMNS = {
				"remote_user_uri",
				"thread_id",
				"join_status",
				"member_updated_on",
				"is_deleted",
				"available"
		};

		// Position of each column in COLUMNS
		public enum Idx {
			REMOTE_USER_URI,
			CHAT_ID,
			JOIN_STATUS,
			MEMBER_UPDATED_ON,
			IS_DELETED,
			AVAILABLE;

			public int get() {
				return ordinal();
			}
		}
	}
}
