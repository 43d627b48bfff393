/*
 * Holds constants naming a database file and a provider version number.
 */
package com.lge.jansky.provider;

public interface LineConfig {

	public static final String DATABASE_NAME = "jansky.db";
	public static final int PROVIDER_VERSION = 231;
}
