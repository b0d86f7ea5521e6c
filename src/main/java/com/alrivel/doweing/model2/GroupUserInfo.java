/*
 * Wraps one group membership record. When bind runs, it caches the record's role, pinned flag,
 * coordinates and group, user and owner ids. Every change is queued as a RealmTransaction through
 * addTransactionTask and applied to the record later. create builds a new membership keyed by
 * group and user id, queues links to both objects, and then passes the role through updateRole so
 * that role and group ownership stay consistent. UserLocation uses wrap on existing records to
 * read and write location.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.model3.Annotation;

import io.realm.Realm;

import java.util.Locale;
import java.util.Objects;

public class GroupUserInfo extends RealmObjectHolder<Annotation> {

	private Double latitude;
	private Double longitude;
	private Float speed;
	private boolean isOwn;
	private Long ownerId;
	private Long userId;
	private Long groupId;
	private MemberRole2 role;

	static GroupUserInfo create(Group parentGroup, UserItem parentUser, final String role) {
		if (parentGroup == null) {
			throw new IllegalArgumentException("parentGroup == null");
		} else if (parentUser == null) {
			throw new IllegalArgumentException("parentUser == null");
		}

		final Group group = parentGroup;
		final UserItem user = parentUser;
		// The key joins the group and user ids with a comma, so group 7 and user 12 give "7,12".
		// This gives one record per user per group.
		final String recordId = group.getId() + "," + user.getUserId();

		// Built with role already set, so updateRole below sees the same role only if bind
		// read it; it still queues the owner check.
		final GroupUserInfo record = wrap(new Annotation(recordId, role, false, null, null, null));
		record.addTransactionTask(new RealmTransaction<Annotation>() {
			@Override
			public void execute(Realm realm, Annotation record) {
				record.setGroup(group.queryRealmObject(realm));
				record.setUser(user.queryRealmObject(realm));
			}
		});
		// userId must be set before updateRole runs, because updateRole uses it as the new owner
		// id when the role is OWNER.
		record.userId = user.getUserId();
		record.updateRole(role);

		return record;
	}

	static GroupUserInfo wrap(Annotation record) {
		return new GroupUserInfo(record);
	}

	GroupUserInfo(Annotation record) {
		super(Annotation.class, "id", record.getId(), record);
	}

	public void setLocation(final GeoLocation location) {
		addTransactionTask(new RealmTransaction<Annotation>() {
			@Override
			public void execute(Realm realm, Annotation record) {
				// A null location clears latitude, longitude and speed together.
				record.setLatitude(location != null ? location.getLatitude() : null);
				record.setLongitude(location != null ? location.getLongitude() : null);
				record.setSpeed(location != null ? location.getSpeed() : null);
			}
		});
	}

	@Override
	void bind(Annotation record, Object[] params) {
		role = MemberRole2.fromValue(record.getRole());
		isOwn = record.isPinned();
		latitude = record.getLatitude();
		longitude = record.getLongitude();
		speed = record.getSpeed();
		// The record may have no group or no user, so these ids fall back to null.
		groupId = record.getGroup() != null ? record.getGroup().getBookId() : null;
		userId = record.getUser() != null ? record.getUser().getLocalId() : null;
		ownerId = record.getGroup() != null ? record.getGroup().getOwnerUserId() : null;
	}

	public void setOwn(final boolean own) {
		addTransactionTask(new RealmTransaction<Annotation>() {
			@Override
			public void execute(Realm realm, Annotation record) {
				record.setPinned(own);
			}
		});
	}

	boolean updateRole(final String role) {
		boolean updated = false;

		final MemberRole2 newRole = MemberRole2.fromValue(role);
		if (!Objects.equals(this.role, newRole)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Annotation>() {
				@Override
				public void execute(Realm realm, Annotation record) {
					record.setRole(role);
				}
			});
		}

		// Ownership follows the role. With role OWNER, userId 12 and ownerId null, a task sets the
		// group's owner to 12. With any other role and a recorded owner, a task clears the owner
		// to null. Both checks always run, so one call can queue two tasks.
		final Long newOwnerId = newRole == MemberRole2.OWNER ? userId : null;
		if (!Objects.equals(ownerId, newOwnerId)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Annotation>() {
				@Override
				public void execute(Realm realm, Annotation record) {
					record.getGroup().setOwnerUserId(newOwnerId);
				}
			});
		}

		return updated;
	}

	boolean delete() {
		addTransactionTask(new RealmTransaction<Annotation>() {
			@Override
			public void execute(Realm realm, Annotation record) {
				record.deleteFromRealm();
			}
		});
		return true;
	}

	// Getters
	public Long getGroupId() {
		return groupId;
	}

	public GeoLocation getLocation() {
		// A location is returned only when all three values are stored, because speed is part of
		// every GeoLocation.
		if (latitude == null || longitude == null || speed == null) {
			return null;
		}

		return GeoLocation.of(latitude, longitude, speed);
	}

	public MemberRole2 getRole() {
		return role;
	}

	public Long getUserId() {
		return userId;
	}

	public boolean isOwn() {
		return isOwn;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "groupUserInfo[groupId: %d, userId: %d, role: %s]",
			getGroupId(), getUserId(), getRole());
	}
}
