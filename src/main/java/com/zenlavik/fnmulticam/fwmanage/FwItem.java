/*
 * Wraps one OtaInfo as a firmware list row with a selection flag; the only constructor sets
 * isHeader to false.
 */
package com.zenlavik.fnmulticam.fwmanage;

import app.update.info.OtaInfo;

public class FwItem {
	public FwItem(OtaInfo info) {
		isHeader = false;
		fileInfo = info;
	}

	public OtaInfo fileInfo;

	public boolean selected = false;
	public final boolean isHeader;
	public String title;
}
