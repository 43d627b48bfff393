package com.lge.jansky.msgsync.objects;

/**
 * Projection of the RCS person table.
 */
public class PersonContent {

	public static class PersonColumns {
		public static final String[] COLUMNS = {
				"remote_user_uri",
				"alias_name",
				"is_blocked",
				"is_mim_user",
				"presence_id",
				"blocked_time",
				"phone_context"
		};

		// Position of each column in COLUMNS
		public enum Idx {
			REMOTE_USER_URI,
			ALIAS_NAME,
			IS_BLOCKED,
			IS_MIM_USER,
			PRESENCE_ID,
			BLOCKED_TIME,
			PHONE_CONTEXT;

			public int get() {
				return ordinal();
			}
		}
	}
}
