/*
 * The epdg_address table: the ePDG addresses from the server, each with its position in the
 * server's list.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

public class EpdgAddressDB2 extends AbstractDB {

	public EpdgAddressDB2(Context context) {
		super(context, "epdg_address");
	}

	public void addAddress(EpdgAddress address) {
		ContentValues values = new ContentValues();
		values.put("address", address.mAddress);
		values.put("address_index", address.mIndex);
		insert(values);
	}

	public static class EpdgAddress {
		public String mAddress;
		public int mIndex;

		public EpdgAddress(String address, int index) {
			mAddress = address;
			mIndex = index;
		}
	}
}
