/*
 * Wraps a Measurement Realm row as a drawing placed by three corner coordinates, with a picture,
 * an author, a group, a display flag and timestamps. bind copies the row and its linked author,
 * group and picture into fields. setDisplay, the update methods and delete never write directly;
 * each queues a RealmTransaction through addTransactionTask. queryDrawings narrows an existing
 * result set by a TimeRangeFilter. fromSocialDrawing builds an unmanaged Measurement from a server
 * Drawing, and updateFromSocial then reconciles columns, picture URL, user and group against the
 * bound fields.
 */
package com.alrivel.doweing.model2;

import android.os.Environment;

import app.api.Drawings;
import app.api.model.Drawing;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.query.TimeRangeFilter;
import com.alrivel.doweing.model3.Measurement;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Caches one drawing read from a Measurement row.
 */
public class DrawingItem extends RealmObjectHolder<Measurement> {

    /**
     * Built once when the class loads, so MyApplication.getAppContext() must already return a
     * context by then. For a package "a.b" the path ends in "/Android/data/a.b/cache/drawing/".
     * Nothing here creates the directory.
     */
    public static final File CACHE_DIR = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + MyApplication.getAppContext().getPackageName() + "/cache/drawing/");

    private long drawingId;
    private Long userId;
    private Long groupId;
    private Long parentId;
    /**
     * Null when the row has no linked picture record.
     */
    private Picture picture;
    private LatLng2 firstPoint; //top left
    private LatLng2 secondPoint; //top right
    private LatLng2 thirdPoint; //bottom left
    private long createdTime;
    private long updatedTime;
    private Long deletedTime;
    private boolean display;

    // extra
    private Long userRef;
    /**
     * Taken from the linked group's getBookId() in bind, and compared with Group.getId() in
     * updateGroup.
     */
    private Long groupRef;
    /**
     * True only when a signed-in owner id exists and equals userId, decided in bind.
     */
    private boolean own;

    /**
     * Unlike CommentItem, this constructor forwards no extra args to RealmObjectHolder.
     */
    DrawingItem(Measurement measurement) {
        super(Measurement.class, "id", measurement.getId(), measurement);
    }

    /**
     * Returns null when no Measurement has this id in the Realm from RealmObserver.
     */
    static DrawingItem findById(long id) {
        RealmQuery<Measurement> query = RealmObserver.getRealm().where(Measurement.class);
        query.equalTo("id", Long.valueOf(id));
        final Measurement measurement = query.findFirst();
        if (measurement != null) {
            return DrawingItem.fromRealm(measurement);
        }
        return null;
    }

    static DrawingItem fromRealm(Measurement measurement) {
        return new DrawingItem(measurement);
    }

    /**
     * Returns an empty list for null results, and uses a default-built filter when none is given.
     * Each criterion is applied only when the filter supplies it. The time range is inclusive at
     * both ends on createdTime, taken from index 0 as the start and index 1 as the end. For
     * example, with [100, 200], drawings created at 100 and at 200 are kept and one created at 201
     * is dropped.
     */
    static ArrayList<DrawingItem> queryDrawings(RealmResults<Measurement> realmResults, TimeRangeFilter filter) {
        ArrayList<DrawingItem> result = new ArrayList<>();
        if (realmResults == null) {
            return result;
        }

        if (filter == null) {
            filter = new TimeRangeFilter.Builder().build();
        }
        RealmQuery<Measurement> query = realmResults.where();
        // The own filter is skipped when nobody is signed in, so then all users' drawings pass.
        if (filter.getOwn() != null) {
            Long ownerId = SocialEnvironment.getInstance().getOwnerId();
            if (ownerId != null) {
                // True keeps only the owner's drawings; false keeps everyone else's.
                if (filter.getOwn()) {
                    query.equalTo("userId", ownerId);
                } else {
                    query.notEqualTo("userId", ownerId);
                }
            }
        }
        if (filter.getDisplay() != null) {
            query.equalTo("isDisplay", filter.getDisplay());
        }
        if (filter.getTimeRange() != null) {
            long startTime = filter.getTimeRange()[0];
            long endTime = filter.getTimeRange()[1];
            query.greaterThanOrEqualTo("createdTime", startTime);
            query.lessThanOrEqualTo("createdTime", endTime);
        }
        for (Measurement measurement : query.findAll()) {
            result.add(DrawingItem.fromRealm(measurement));
        }
        return result;
    }

    /**
     * Same result as findById.
     */
    @Deprecated
    public static DrawingItem loadById(long drawingId) {
        return findById(drawingId);
    }

    /**
     * Throws on a null drawing. The topLeft, topRight and bottomLeft fields are read directly, so
     * each must be non-null. The URL is not passed to the constructor, so a non-null url always
     * differs from the bound picture and gets its link queued by updateFromSocial.
     */
    static DrawingItem fromSocialDrawing(final Drawing socialDrawing, UserItem user, Group group) {
        if (socialDrawing == null) throw new IllegalArgumentException("socialDrawing == null");
        Measurement measurement = new Measurement(
                socialDrawing.id, (Long)socialDrawing.userId, (Long)socialDrawing.groupId, socialDrawing.parentId,
                socialDrawing.topLeft.lat, socialDrawing.topLeft.lng,
                socialDrawing.topRight.lat, socialDrawing.topRight.lng,
                socialDrawing.bottomLeft.lat, socialDrawing.bottomLeft.lng,
                socialDrawing.createdAt, socialDrawing.updatedAt, socialDrawing.deletedAt, false);
        DrawingItem drawingItem = DrawingItem.fromRealm(measurement);
        drawingItem.updateFromSocial(socialDrawing, user, group);
        return drawingItem;
    }

    @Override
    void bind(Measurement realmObj, Object[] args) {
        drawingId = realmObj.getId();
        userId = realmObj.getUserId();
        groupId = realmObj.getGroupId();
        parentId = realmObj.getParentId();
        // Picture.fromRecord wraps the linked record; the remote URL compared in updateFromSocial
        // comes from this object.
        picture = realmObj.getPicture() != null ? Picture.fromRecord(realmObj.getPicture()) : null;
        // Corners are rebuilt from separate latitude and longitude columns on every bind.
        firstPoint = new LatLng2(realmObj.getTopLeftLatitude(), realmObj.getTopLeftLongitude());
        secondPoint = new LatLng2(realmObj.getTopRightLatitude(), realmObj.getTopRightLongitude());
        thirdPoint = new LatLng2(realmObj.getBottomLeftLatitude(), realmObj.getBottomLeftLongitude());
        createdTime = realmObj.getCreatedTime();
        updatedTime = realmObj.getUpdatedTime();
        deletedTime = realmObj.getDeletedTime();
        display = realmObj.isDisplay();
        userRef = realmObj.getAuthor() != null ? realmObj.getAuthor().getLocalId() : null;
        groupRef = realmObj.getGroup() != null ? realmObj.getGroup().getBookId() : null;
        Long myUserId = SocialEnvironment.getInstance().getOwnerId();
        // False whenever nobody is signed in.
        own = myUserId != null && Objects.equals(myUserId, userId);
    }

    /**
     * Only queues the write; isDisplay() keeps returning the bound value.
     */
    public void setDisplay(final boolean display) {
        addTransactionTask(new RealmTransaction<Measurement>() {
            @Override
            public void execute(Realm realm, Measurement realmObj) {
                realmObj.setDisplay(display);
            }
        });
    }

    /**
     * Queues relinking the group when its id differs from groupRef; a null group clears the link.
     * The group row is resolved inside the transaction's Realm.
     */
    boolean updateGroup(final Group group) {
        boolean isChanged = false;

        final Long newGroupKey = group != null ? group.getId() : null;
        if (!Objects.equals(groupRef, newGroupKey)) {
            addTransactionTask(new RealmTransaction<Measurement>() {
                @Override
                public void execute(Realm realm, Measurement realmObj) {
                    realmObj.setGroup(group != null ? group.queryRealmObject(realm) : null);
                }
            });
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Queues relinking the author when the user's id differs from userRef; a null user clears the
     * link.
     */
    boolean updateUser(final UserItem user) {
        boolean isChanged = false;

        final Long newUserKey = user != null ? user.getUserId() : null;
        if (!Objects.equals(userRef, newUserKey)) {
            addTransactionTask(new RealmTransaction<Measurement>() {
                @Override
                public void execute(Realm realm, Measurement realmObj) {
                    realmObj.setAuthor(user != null ? user.queryRealmObject(realm) : null);
                }
            });
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Reconciles each column against the server drawing and queues a setter task only where the
     * values differ, then relinks the user and group. Each corner is compared as a LatLng2 and
     * written as a latitude and longitude pair in one task. Returns true if any task was queued,
     * and throws on a null drawing.
     */
    boolean updateFromSocial(final Drawing socialDrawing, final UserItem user, final Group group) {
        if (socialDrawing == null) throw new IllegalArgumentException("socialDrawing == null");
        boolean isChanged = false;
        {
            final long newUserKey = socialDrawing.userId;
            // The primitive key is boxed, so a null stored userId counts as changed.
            if (!Objects.equals(userId, newUserKey)) {
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setUserId(newUserKey);
                    }
                });
                isChanged = true;
            }
        }
        {
            final long newGroupKey = socialDrawing.groupId;
            if (!Objects.equals(groupId, newGroupKey)) {
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setGroupId(newGroupKey);
                    }
                });
                isChanged = true;
            }
        }
        {
            final Long newParentId = socialDrawing.parentId;
            if (!Objects.equals(parentId, newParentId)) {
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setParentId(newParentId);
                    }
                });
                isChanged = true;
            }
        }
        {
            final String newUrl = socialDrawing.url;
            // The picture is compared by remote URL; a null picture counts as a null URL.
            String currentUrl = picture != null ? picture.getRemoteUrl() : null;
            if (!Objects.equals(currentUrl, newUrl)) {
                // getOrCreateRemote runs when the change is detected, not inside the transaction.
                // Its record is then looked up in the transaction's Realm. A null URL clears the
                // picture link.
                final Picture newPlace = newUrl != null ? Picture.getOrCreateRemote(newUrl) : null;
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setPicture(newPlace != null ? newPlace.queryRealmObject(realm) : null);
                    }
                });
                isChanged = true;
            }
        }
        {
            final LatLng2 newFristPoint = new LatLng2(socialDrawing.topLeft.lat, socialDrawing.topLeft.lng);
            // Detection relies on LatLng2.equals comparing the two coordinates; both values are
            // written together.
            if (!Objects.equals(firstPoint, newFristPoint)) {
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setTopLeftLatitude(newFristPoint.latitude);
                        realmObj.setTopLeftLongitude(newFristPoint.longitude);
                    }
                });
                isChanged = true;
            }
        }
        {
            final LatLng2 newSecondPoint = new LatLng2(socialDrawing.topRight.lat, socialDrawing.topRight.lng);
            if (!Objects.equals(secondPoint, newSecondPoint)) {
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setTopRightLatitude(newSecondPoint.latitude);
                        realmObj.setTopRightLongitude(newSecondPoint.longitude);
                    }
                });
                isChanged = true;
            }
        }
        {
            final LatLng2 newThirdPoint = new LatLng2(socialDrawing.bottomLeft.lat, socialDrawing.bottomLeft.lng);
            if (!Objects.equals(thirdPoint, newThirdPoint)) {
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setBottomLeftLatitude(newThirdPoint.latitude);
                        realmObj.setBottomLeftLongitude(newThirdPoint.longitude);
                    }
                });
                isChanged = true;
            }
        }
        {
            final long newUpdatedAt = socialDrawing.updatedAt;
            if (!Objects.equals(updatedTime, newUpdatedAt)) {
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setUpdatedTime(newUpdatedAt);
                    }
                });
                isChanged = true;
            }
        }
        {
            final Long newDeletedTime = socialDrawing.deletedAt;
            // Null on both sides counts as unchanged.
            if (!Objects.equals(deletedTime, newDeletedTime)) {
                addTransactionTask(new RealmTransaction<Measurement>() {
                    @Override
                    public void execute(Realm realm, Measurement realmObj) {
                        realmObj.setDeletedTime(newDeletedTime);
                    }
                });
                isChanged = true;
            }
        }

        // Uses the given user's id, or the drawing's userId when no user is given. In that case
        // the user is looked up with findByIdWithGroup, and a null lookup result clears the link
        // only if userRef was set.
        final long newUserKey = user != null ? user.getUserId() : socialDrawing.userId;
        if (!Objects.equals(userRef, newUserKey)) {
            isChanged |= updateUser(user != null ? user : UserItem.findByIdWithGroup(newUserKey, null));
        }

        // The same rule applies to the group: given, or looked up with Group.findById by the
        // drawing's groupId.
        final long newGroupKey = group != null ? group.getId() : socialDrawing.groupId;
        if (!Objects.equals(groupRef, newGroupKey)) {
            isChanged |= updateGroup(group != null ? group : Group.findById(newGroupKey, null));
        }

        return isChanged;
    }

    /**
     * Only queues the row's removal and always returns true; the fields keep their values.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<Measurement>() {
            @Override
            public void execute(Realm realm, Measurement realmObj) {
                realmObj.deleteFromRealm();
            }
        });
        return true;
    }

    public LatLng2 getThirdPoint() {
        return thirdPoint;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public Picture getPicture() {
        return picture;
    }

    public Long getGroupId() {
        return groupId;
    }

    public long getDrawingId() {
        return drawingId;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * Both ids go through String.valueOf, so a null groupId is passed as "null". For example,
     * groupId 5 and drawingId 9 give getDrawingUrl("5", "9").
     */
    public String getKey() {
        return Drawings.getDrawingUrl(String.valueOf(groupId), String.valueOf(drawingId));
    }

    public LatLng2 getFirstPoint() {
        return firstPoint;
    }

    public LatLng2 getSecondPoint() {
        return secondPoint;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public Long getUserId() {
        return userId;
    }

    public boolean isDisplay() {
        return display;
    }

    public boolean isOwn() {
        return own;
    }

    @Override
    public String toString() {
        // Null ids print as "null" under %d.
        return String.format(Locale.ENGLISH, "drawing[id: %d, userId: %d, groupId: %d, isDisplay: %b, isOwn: %b]", getDrawingId(), getUserId(), getGroupId(), isDisplay(), isOwn());
    }
}
