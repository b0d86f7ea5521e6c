/*
 * Wraps one GroupLocation as a row of SharingGroupAdapter.
 */
package com.alrivel.doweing.f.account.group;

import com.alrivel.doweing.model2.GroupLocation;

public class SharingItem {
	public final GroupLocation item;

	public SharingItem(GroupLocation item) {
        this.item = item;
	}
}
