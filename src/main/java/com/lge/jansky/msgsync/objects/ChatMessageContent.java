package com.lge.jansky.msgsync.objects;

/**
 * Projection of the RCS thread-id lookup.
 */
public class ChatMessageContent {

	public static class ChatMessageColumns {
		public static final String[] COLUMNS = {
				"_id"
		};

		// Position of each column in COLUMNS
		public enum Idx {
			_ID;

			public int get() {
				return ordinal();
			}
		}
	}
}
