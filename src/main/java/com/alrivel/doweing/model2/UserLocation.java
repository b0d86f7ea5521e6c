/*
 * Extends UserItem with the user's location inside one parent group. The location is read from and
 * written to that group's membership record through a GroupUserInfo wrapper.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Driver;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Locale;

public class UserLocation extends UserItem {

	private GroupUserInfo groupInfo;

	@Override
	void bind(Driver rawData, Object[] params) {
		super.bind(rawData, params);

		// params must hold the parent group at index 0. With a null group or no matching
		// membership, groupInfo stays null: setLocation then does nothing and getLocation returns
		// null.
		Group parentGroup = (Group) params[0];
		if (parentGroup != null) {
			RealmResults<Annotation> groupUsers = rawData.getMemberships();
			Annotation groupUserInfo;
			if (groupUsers != null) {
				RealmQuery<Annotation> query = groupUsers.where();
				// Narrows the user's memberships to the one whose parentGroup id matches the
				// parent group.
				query.equalTo("parentGroup.id", Long.valueOf(parentGroup.getId()));
				groupUserInfo = query.findFirst();
			} else {
				groupUserInfo = null;
			}
			groupInfo = groupUserInfo != null ? GroupUserInfo.wrap(groupUserInfo) : null;
		}
	}

	public void setLocation(GeoLocation location) {
		if (groupInfo == null) {
			return;
		}

		groupInfo.setLocation(location);
	}

	UserLocation(Driver record, Group parent) {
		super(record, parent);
	}

	// Getters
	public GeoLocation getLocation() {
		return groupInfo != null ? groupInfo.getLocation() : null;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "user(location)[id: %d, username: %s, role: %s, isOwn: %b]",
			getUserId(), getUsername(), getRole(), isOwn());
	}
}
