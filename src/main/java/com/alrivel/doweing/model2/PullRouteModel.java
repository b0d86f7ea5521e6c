/*
 * Wraps a Realm Vehicle record as a route: bind copies the record's columns into plain fields, and
 * the static helpers find records by id, filter result sets into lists, or build a new record from
 * an API Route. Fields are only assigned in bind. setDisplay, delete and the update methods
 * instead hand RealmTransaction tasks to addTransactionTask, and the updaters compare against the
 * values bind last loaded to report whether anything differed. The polyline is kept flat as
 * alternating latitude and longitude values and rebuilt into LatLng2 points on read. Ownership
 * comes from comparing userId with the SocialEnvironment owner id.
 */
package com.alrivel.doweing.model2;

import io.realm.Case;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Vehicle;

import app.api.RouteApi;
import app.api.model.Route;

/**
 * Route model backed by a Vehicle record.
 */
public class PullRouteModel extends RealmObjectHolder<Vehicle> {

    /**
     * The fields below mirror the Vehicle record as of the last bind. id holds the record's local
     * id.
     */
    private long id;
    private Long userId;
    private Long groupId;
    private Long parentId;
    private String title;
    private String description;
    private Integer trackingDuration;
    private String color;
    /**
     * Flat array: index 2k is the latitude and 2k+1 the longitude of point k.
     */
    private Double[] polyline;
    private long createdTime;
    private long modifiedTime;
    private Long deletedTime;
    private boolean display;

    /**
     * Local id of the linked owner Driver and book id of the linked origin Book, or null when the
     * record has no link. The update methods compare against these.
     */
    private Long userLink;
    private Long groupLink;
    private boolean own;

    PullRouteModel(Vehicle newRecord) {
        // The record's local id is passed as the key value for the "id" field.
        super(Vehicle.class, "id", newRecord.getLocalId(), newRecord);
    }

    static PullRouteModel findById(long id) {
        // Returns a model for the first Vehicle whose id equals the given value, or null when none
        // matches.
        Vehicle record = RealmObserver.getRealm().where(Vehicle.class).equalTo("id", Long.valueOf(id)).findFirst();
        if (record != null) {
            return fromRecord(record);
        }
        return null;
    }

    static PullRouteModel fromRecord(Vehicle record) {
        return new PullRouteModel(record);
    }

    static ArrayList<PullRouteModel> queryRoutes(RealmResults<Vehicle> records, SearchFilter filter) {
        ArrayList<PullRouteModel> res = new ArrayList<>();
        // A null result set yields an empty list rather than null.
        if (records == null)
            return res;
        if (filter == null) {
            // A missing filter is replaced by one built with Builder defaults, so filter is
            // non-null below.
            filter = new SearchFilter.Builder().build();
        }
        RealmQuery<Vehicle> query = records.where();

        // The own-route criterion is skipped entirely when there is no owner id, even if the
        // filter sets it.
        if (filter.getOwn() != null) {
            Long ownerId = SocialEnvironment.getInstance().getOwnerId();
            if (ownerId != null) {
                if (filter.getOwn()) {
                    query.equalTo("userId", ownerId);
                }
                else {
                    query.notEqualTo("userId", ownerId);
                }
            }
        }

        if (filter.getDisplay() != null) {
            // When set, the display filter matches the isDisplay column exactly; when null,
            // visibility is left unfiltered.
            query.equalTo("isDisplay", filter.getDisplay());
        }

        if (filter.getTimeRange() != null) {
            long bT = filter.getTimeRange()[0];
            long eT = filter.getTimeRange()[1];
            // Both bounds are inclusive: with a range of 1000 to 2000, routes created at 1000 or
            // at 2000 are kept.
            query.greaterThanOrEqualTo("createdTime", bT).lessThanOrEqualTo("createdTime", eT);
        }

        // Each keyword adds its own title-or-description group to the query, so a route must match
        // every listed keyword.
        if (filter.getKeywords() != null) {
            for (String keyword : filter.getKeywords()) {
                // Example: keywords "park" and "LAKE" keep a route titled "Park loop" only if
                // "lake" also appears, in any case, in its title or description.
                query.beginGroup().contains("title", keyword, Case.INSENSITIVE).or().contains("description", keyword, Case.INSENSITIVE).endGroup();
            }
        }

        // Each matching record is wrapped in a new model, in the order findAll returns them.
        for (Vehicle m : query.findAll()) {
            PullRouteModel route = PullRouteModel.fromRecord(m);
            res.add(route);
        }
        return res;
    }

    @Deprecated
    public static PullRouteModel loadById(long id) {
        return findById(id);
    }

    static PullRouteModel createFromRoute(Route socialRoute, UserItem userItem, Group group) {
        if (socialRoute == null) {
            throw new IllegalArgumentException("socialRoute == null");
        }
        // Coordinates are stored flattened as lat, lng pairs.
        Double[] polyline = new Double[socialRoute.coordinates.length * 2];
        // Example: coordinates (35.0, 139.0) and (35.1, 139.1) fill the array as 35.0, 139.0,
        // 35.1, 139.1.
        int i = 0;
        for (app.api.model.LatLng2 p : socialRoute.coordinates) {
            polyline[i++] = p.lat;
            polyline[i++] = p.lng;
        }
        // The new record is created with display false. Owner and origin links are then set
        // through updateFromRoute with the given user and group.
        Vehicle newRecord = new Vehicle(socialRoute.id, socialRoute.userId, socialRoute.groupId, socialRoute.parentId, socialRoute.title, socialRoute.description, socialRoute.trackingDuration, socialRoute.color, polyline, socialRoute.createdAt, socialRoute.updatedAt, socialRoute.deletedAt, false);
        PullRouteModel route = PullRouteModel.fromRecord(newRecord);
        route.updateFromRoute(socialRoute, userItem, group);
        return route;
    }

    @Override
    void bind(Vehicle model, Object[] props) {
        this.id = model.getLocalId();
        this.userId = model.getUserId();
        this.groupId = model.getGroupId();
        this.parentId = model.getParentId();
        this.title = model.getTitle();
        this.description = model.getDescription();
        this.trackingDuration = model.getTrackingDuration();
        this.color = model.getColor();
        this.polyline = model.getPolyline();
        this.createdTime = model.getCreatedTime() ;
        this.modifiedTime = model.getUpdatedTime();
        this.deletedTime = model.getDeletedTime();
        this.display = model.isDisplay();
        this.userLink = model.getOwner() != null ? model.getOwner().getLocalId() : null;
        this.groupLink = model.getOrigin() != null ? model.getOrigin().getBookId() : null;
        Long ownerId = SocialEnvironment.getInstance().getOwnerId();
        // own is true only when an owner id is known and equals this route's userId. A null userId
        // or a missing owner id gives false.
        this.own = ownerId != null && Objects.equals(ownerId, this.userId);
    }

    public void setDisplay(final boolean display) {
        // The flag change goes through a transaction task; the display field itself is not touched
        // here.
        addTransactionTask(new RealmTransaction<Vehicle>() {
            @Override
            public void execute(Realm realm, Vehicle record) {
                record.setDisplay(display);
            }
        });
    }

    boolean updateGroupLink(final Group group) {
        boolean changed = false;
        // Compares the group's id with the bound groupLink. Passing null clears the link when one
        // exists.
        Long gid = group != null ? group.getId() : null;
        if (!Objects.equals(groupLink, gid)) {
            changed = true;
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    // The Book is looked up in the transaction's realm via queryRealmObject. A
                    // null group clears the origin link.
                    record.setOrigin(group != null ? (Book) group.queryRealmObject(realm) : null);
                }
            });
        }
        return changed;
    }

    boolean updateUser(final UserItem user) {
        boolean changed = false;
        // Follows the same pattern as updateGroupLink, keyed on the user's id against userLink.
        // Returns true only when a task was handed off.
        Long uid = user != null ? user.getUserId() : null;
        if (!Objects.equals(userLink, uid)) {
            changed = true;
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setOwner(user != null ? (Driver) user.queryRealmObject(realm) : null);
                }
            });
        }
        return changed;
    }

    boolean updateFromRoute(final Route socialRoute, final UserItem userItem, final Group group) {
        if (socialRoute == null) {
            throw new IllegalArgumentException("socialRoute == null");
        }
        // Each field below is compared with its bound value. When they differ, one transaction
        // task is added for that field alone, and changed ends true if any field differs.
        boolean changed = false;
        final long userIdValue = socialRoute.userId;
        // userIdValue is boxed to Long for Objects.equals, so a null bound userId always counts as
        // changed.
        if (!Objects.equals(this.userId, userIdValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setUserId(userIdValue);
                }
            });
            changed = true;
        }
        final long groupIdValue = socialRoute.groupId;
        if (!Objects.equals(this.groupId, groupIdValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setGroupId(groupIdValue);
                }
            });
            changed = true;
        }
        final Long parentIdValue = socialRoute.parentId;
        if (!Objects.equals(this.parentId, parentIdValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setParentId(parentIdValue);
                }
            });
            changed = true;
        }
        final String titleValue = socialRoute.title;
        if (!Objects.equals(this.title, titleValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setTitle(titleValue);
                }
            });
            changed = true;
        }
        final String descriptionValue = socialRoute.description;
        if (!Objects.equals(this.description, descriptionValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setDescription(descriptionValue);
                }
            });
            changed = true;
        }
        final Integer trackingDurationValue = socialRoute.trackingDuration;
        if (!Objects.equals(this.trackingDuration, trackingDurationValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setTrackingDuration(trackingDurationValue);
                }
            });
            changed = true;
        }
        final String colorValue = socialRoute.color;
        if (!Objects.equals(this.color, colorValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setColor(colorValue);
                }
            });
            changed = true;
        }
        // The incoming coordinates are flattened the same way as in createFromRoute, then compared
        // element by element with Arrays.equals.
        final Double[] polyline = new Double[socialRoute.coordinates.length * 2];
        int i = 0;
        for (app.api.model.LatLng2 p : socialRoute.coordinates) {
            polyline[i++] = p.lat;
            polyline[i++] = p.lng;
        }
        if (!Arrays.equals(this.polyline, polyline)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setPolyline(polyline);
                }
            });
            changed = true;
        }
        final long updatedAtValue = socialRoute.updatedAt;
        // Only updatedAt is synced here; createdTime is neither compared nor written.
        if (!Objects.equals(this.modifiedTime, updatedAtValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setUpdatedTime(updatedAtValue);
                }
            });
            changed = true;
        }
        final Long deletedAtValue = socialRoute.deletedAt;
        if (!Objects.equals(this.deletedTime, deletedAtValue)) {
            addTransactionTask(new RealmTransaction<Vehicle>() {
                @Override
                public void execute(Realm realm, Vehicle record) {
                    record.setDeletedTime(deletedAtValue);
                }
            });
            changed = true;
        }
        // The link target id comes from userItem when one is given, else from the route's userId.
        // Example: with userItem null and route userId 7, user 7 is looked up via
        // findByIdWithGroup whenever userLink is not 7.
        long uid = userItem != null ? userItem.getUserId() : socialRoute.userId;
        if (!Objects.equals(this.userLink, uid)) {
            // updateUser repeats the comparison against the item found, so a lookup that returns
            // null compares userLink with null instead.
            changed |= updateUser(userItem != null ? userItem : UserItem.findByIdWithGroup(uid, null));
        }
        long gid = group != null ? group.getId() : socialRoute.groupId;
        if (!Objects.equals(this.groupLink, gid)) {
            // The group uses the same fallback: Group.findById on the route's groupId when no
            // group is passed.
            changed |= updateGroupLink(group != null ? group : Group.findById(gid, null));
        }
        return changed;
    }

    public boolean delete() {
        addTransactionTask(new RealmTransaction<Vehicle>() {
            @Override
            public void execute(Realm realm, Vehicle record) {
                // Removes the record inside the transaction. delete returns true without waiting
                // on the task.
                record.deleteFromRealm();
            }
        });
        return true;
    }

    public String getColor() {
        // Falls back to a fixed default color string when the record has none.
        return color != null ? color : "#2196F3";
    }

    public ArrayList<LatLng2> getPolyline() {
        ArrayList<LatLng2> latLngList = new ArrayList<>();
        double lat = 0.0;
        int counter = 0;
        // Even positions store the latitude and odd positions emit a point with it. With an
        // odd-length array, the last value is dropped.
        for (Double m : polyline) {
            if (counter % 2 == 0) {
                lat = m;
            }
            else {
                latLngList.add(new LatLng2(lat,m));
            }
            counter++;
        }
        return latLngList;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public Long getGroupId() {
        return groupId;
    }

    public long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getUniqueKey() {
        // The key is built by RouteApi.getRouteUrl from groupId and the local id.
        return RouteApi.getRouteUrl(String.valueOf(groupId), String.valueOf(id));
    }

    public String getTitle() {
        return title;
    }

    public Integer getTrackingDuration() {
        return trackingDuration;
    }

    public long getModifiedTime() {
        return modifiedTime;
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
        return String.format(Locale.ENGLISH, "route[id: %d, userId: %d, groupId: %d, title: %s, isDisplay: %b, isOwn: %b]", getId(), getUserId(), getGroupId(), getTitle(), isDisplay(), isOwn());
    }
}
