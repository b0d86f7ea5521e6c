/*
 * Extends Group with location-sharing settings and a member list of UserLocation wrappers. bind
 * reads the book's location settings record and wraps it in a GroupItem, and every setter and
 * getter then goes through that wrapper. When the book has no such record, the setters do nothing
 * and the getters return 0, false or PRECISE.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.enums.LocationPrecision;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.ReadingProgress;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Locale;

public class GroupLocation extends Group {

	private GroupItem settings;

	static {
		LocationPrecision precision = LocationPrecision.PRECISE;
	}

	@Override
	void bind(Book rawData, Object[] params) {
		super.bind(rawData, params);

		ReadingProgress progress = rawData.getLocationSettings();
		settings = progress != null ? GroupItem.wrap(progress) : null;
	}

	public void setInterval(long interval) {
		if (settings == null) {
			return;
		}
		settings.setInterval(interval);
	}

	public void setEndTime(long endTime) {
		if (settings == null) {
			return;
		}
		settings.setEndTime(endTime);
	}

	public void setDuration(long duration) {
		if (settings == null) {
			return;
		}
		settings.setDuration(duration);
	}

	public void setPrecision(LocationPrecision precision) {
		if (settings == null) {
			return;
		}
		// Precision is stored as the enum ordinal and read back through values() in getPrecision.
		// Reordering the LocationPrecision constants would therefore change what already stored
		// values mean.
		settings.setPrecision(precision.ordinal());
	}

	public void setEnabled(boolean isEnabled) {
		if (settings == null) {
			return;
		}
		settings.setEnabled(isEnabled);
	}

	GroupLocation(Book book, UserItem owner) {
		super(book, owner);
	}

	@Override
	ArrayList<UserLocation> getMemberList() {
		ArrayList<UserLocation> out = new ArrayList<>();
		RealmResults<Annotation> records = getRealmObject().getMemberships();
		// A null membership result gives an empty list, not null.
		if (records == null) {
			return out;
		}

		for (Annotation record : records) {
			// Each membership's user is wrapped with this group as its parent. The cast throws
			// ClassCastException if UserItem.create returns some other UserItem subtype.
			UserLocation user2 = (UserLocation) UserItem.create(record.getUser(), this);
			out.add(user2);
		}

		return out;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "group(location)[id: %d, socialEnvironmentId: %d, categoryId: %d, type: %s, name: %s, role: %s, isOwn: %b]",
			getId(), getSocialEnvironmentId(), getCategoryId(), getType(), getName(), getRole(), isOwner());
	}

	// Getters
	public long getEndTime() {
		return settings != null ? settings.getEndTime() : 0;
	}

	public long getDuration() {
		return settings != null ? settings.getDuration() : 0;
	}

	public long getInterval() {
		return settings != null ? settings.getInterval() : 0;
	}

	public boolean isEnabled() {
		return settings != null && settings.isEnabled();
	}

	public LocationPrecision getPrecision() {
		return settings != null ? LocationPrecision.values()[settings.getPrecision()] : LocationPrecision.PRECISE;
	}
}
