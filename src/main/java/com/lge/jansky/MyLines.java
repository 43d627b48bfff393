/*
 * The user's lines as the hunt group and gateway clients read them: the line database's my_lines
 * view (MyLinesDB2, whose MyLine it shares), plus the default line.
 */
package com.lge.jansky;

import android.content.Context;

import com.lge.jansky.provider.iface.MyLinesDB2;

public class MyLines extends MyLinesDB2 {

	public MyLines(Context context) {
		super(context);
	}

	/** The line of the device's SIM; null when there is none. */
	public MyLine getDefaultLine() {
		return getPrimaryLine();
	}
}
