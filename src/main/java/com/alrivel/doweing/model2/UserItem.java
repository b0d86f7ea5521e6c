/*
 * Wraps one Driver record as a UserItem and folds a server User into it. bind copies the record's
 * columns, plus the membership for the parent group, into fields. updateFromSocial compares the
 * server values with those fields and queues a transaction task for each difference, then merges
 * the user's groups, points, routes, drawings and posts. Each merge walks one server page, updates
 * or creates local items, deletes local items the server dropped, and advances a per-kind time
 * watermark. The fields change only on bind, so every comparison made in one pass sees the values
 * from the last bind.
 */
package com.alrivel.doweing.model2;

import android.content.Context;
import android.util.LongSparseArray;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Highlight;
import com.alrivel.doweing.model3.Measurement;
import com.alrivel.doweing.model3.Leg;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.model3.Vehicle;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.query.TimeRangeFilter;

import app.api.model.Drawing;
import app.api.model.PagedList;
import app.api.model.Point2;
import app.api.model.Route;
import app.api.model.User;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

/**
 * Local view of a Driver record. Fields are copied in bind and go stale until the record is
 * bound again; setters queue transaction tasks rather than changing these fields. The e-mail and
 * phone are not in the record: they are what the server last gave through updateFromSocial.
 */
public class UserItem extends RealmObjectHolder<Driver> {
    /**
     * The record's local id, the same value the constructor hands to the base as the key for the
     * "id" field.
     */
    private long userId;
    /**
     * email and phone are set only by updateFromSocial and are never written to the record, so an
     * item filled by bind alone leaves them null.
     */
    private String email;
    private String phone;
    private String username;
    private String name;
    private String gender;
    private String birthday;
    private String locale;
    private Picture picture;
    private long updatedAt;
    private boolean isPublic;
    /**
     * Per-kind watermarks: the latest updatedAt taken from a complete page of that kind. Each may
     * be null, as in a record built by fromSocialUser.
     */
    private Long pointsTime;
    private Long routesTime;
    private Long drawingsTime;
    private Long postsTime;

    /**
     * Set in bind when the social environment's owner id is known and equals this record's local
     * id.
     */
    private boolean isOwn;

    /**
     * The membership row for the group bind received, wrapped; null when there is no parent group
     * or no matching row. getRole, isHidden, setHidden and updateRole all read or write through
     * it.
     */
    private GroupUserInfo membership;

    UserItem(Driver record, Group group) {
        // The base gets the key field name "id" with the record's local id, plus the group; bind
        // reads that parent group back as params[0].
        super(Driver.class, "id", record.getLocalId(), record, group);
    }

    @Deprecated
    public static UserItem findById(long userId) {
        // Looks up with no parent group, so the returned item has no membership and its role is
        // EMPTY.
        return findByIdWithGroup(userId, null);
    }

    static UserItem findByIdWithGroup(long userId, Group group) {
        final io.realm.Realm v = RealmObserver.getRealm();
        RealmQuery<Driver> query = v.where(Driver.class);
        // Matches on the "id" field and takes the first hit; when no Driver has that id, the
        // method returns null instead of an item.
        query.equalTo("id", Long.valueOf(userId));
        Driver record = query.findFirst();
        return (record != null) ? create(record, group) : null;
    }

    static <T extends UserItem> T create(Driver record, Group group) {
        // Unchecked cast: a GroupLocation parent yields a UserLocation, and any other group, null
        // included, yields a plain UserItem. A caller that assigns the result to UserLocation with
        // another group gets a ClassCastException at its own call site.
        return (T) ((group instanceof GroupLocation)
                ? new UserLocation(record, group) : new UserItem(record, group));
    }

    static UserItem fromSocialUser(User socialUser, Group parentGroup, final boolean location, final boolean updatePublic) {
        if (socialUser == null) {
            throw new IllegalArgumentException("socialUser == null");
        }
        // Builds a new Driver from the server fields with the searched flag false and all four
        // time watermarks null. The following updateFromSocial then compares against those values,
        // so it can queue the public flag and fill in the children.
        final Driver record = new Driver(socialUser.id,
                socialUser.username,
                socialUser.fullName,
                socialUser.gender,
                socialUser.birthday,
                socialUser.locale,
                socialUser.createdAt,
                socialUser.updatedAt,
                false,
                null,
                null,
                null,
                null);
        UserItem item = create(record, parentGroup);
        // Runs the full merge so that email, phone, picture, role and child lists are applied to
        // the new item as well.
        item.updateFromSocial(socialUser, parentGroup, location, updatePublic);
        return item;
    }

    public String getRegionName(Context context) {
        // Null gives "". The three listed codes map to string resources, and any other code is
        // returned unchanged; for example, "zh_CN" becomes the CN region title, while "fr_FR"
        // comes back as "fr_FR".
        String regionString = getLocale();
        if (regionString == null) return "";
        switch (regionString) {
            case "en_US":
                regionString = context.getString(R.string.title_region_us_type);
                break;
            case "zh_TW":
                regionString = context.getString(R.string.title_region_tw_type);
                break;
            case "zh_CN":
                regionString = context.getString(R.string.title_region_cn_type);
                break;
        }
        return regionString;
    }

    ArrayList<DrawingItem> getDrawings(TimeRangeFilter filter) {
        return DrawingItem.queryDrawings(getRealmObject().getDrawings(), filter);
    }

    ArrayList<Group> getGroups(ContentQuery query) {
        return Group.queryChildren(getRealmObject().getMemberships(), query, this);
    }

    ArrayList<PointModel> getPoints(ItemFilter filter) {
        return PointModel.queryList(getRealmObject().getPoints(), filter);
    }

    ArrayList<PullRouteModel> getRoutes(SearchFilter filter) {
        return PullRouteModel.queryRoutes(getRealmObject().getRoutes(), filter);
    }

    @Override
    void bind(final Driver record, Object[] params) {
        // The parent group may be null; in that case the membership lookup below is skipped.
        final Group parentGroup = (Group) params[0];
        this.userId = record.getLocalId();
        this.username = record.getUsername();
        this.name = record.getFullName();
        this.gender = record.getGender();
        this.birthday = record.getBirthday();
        this.locale = record.getLocale();
        Highlight pic = record.getPicture();
        // A null Highlight gives a null picture; otherwise it is converted with
        // Picture.fromRecord.
        this.picture = pic != null ? Picture.fromRecord(record.getPicture()) : null;
        final long createdAt = record.getCreatedAt();
        this.updatedAt = record.getUpdatedAt();
        this.isPublic = record.isSearched();
        this.pointsTime = record.getPointsTime();
        this.routesTime = record.getRoutesTime();
        this.drawingsTime = record.getDrawingsTime();
        this.postsTime = record.getPostsTime();
        final Long ownerId = SocialEnvironment.getInstance().getOwnerId();
        // False when no owner is known, so no user counts as own before the owner id is set.
        this.isOwn = ownerId != null && Objects.equals(ownerId, record.getLocalId());
        if (parentGroup != null) {
            Annotation groupInfo = null;
            // Reads the record's memberships and keeps the first whose parentGroup.id equals the
            // parent group's id.
            final RealmResults<Annotation> invoices = getRealmObject().getMemberships();
            if (invoices != null) {
                final RealmQuery<Annotation> query = invoices.where();
                query.equalTo("parentGroup.id", Long.valueOf(parentGroup.getId()));
                groupInfo = query.findFirst();
            }
            membership = groupInfo != null ? GroupUserInfo.wrap(groupInfo) : null;
        } else {
            membership = null;
        }
    }

    /**
     * Only queues the write; getDrawingsTime keeps the old value until the record is bound again.
     */
    public void setDrawingsTime(final Long drawingsTime) {
        addTransactionTask(new RealmTransaction<Driver>() {
            @Override
            public void execute(io.realm.Realm v, Driver record) {
                record.setDrawingsTime(drawingsTime);
            }
        });
    }

    public void setHidden(boolean hidden) {
        // Without a membership for the parent group, nothing is written.
        if (membership == null) return;
        membership.setOwn(hidden);
    }

    /**
     * Four cases. A non-EMPTY role with a membership updates it. A non-EMPTY role without one
     * creates a membership. EMPTY with a membership deletes it. EMPTY without a membership changes
     * nothing. Both arguments must be non-null.
     */
    boolean updateRole(Group parentGroup, MemberRole2 newRole) {
        if (parentGroup == null) {
            throw new IllegalArgumentException("parentGroup == null");
        }
        if (newRole == null) {
            throw new IllegalArgumentException("role == null");
        }

        boolean changed = false;
        String strRole = newRole.getValue();
        if (newRole != MemberRole2.EMPTY) {
            if (membership != null) {
                changed = membership.updateRole(strRole);
            } else {
                final GroupUserInfo info = GroupUserInfo.create(parentGroup, this, strRole);
                // Creation counts as a change only when GroupUserInfo.create returns an item.
                changed = info != null;
            }
        } else if (membership != null) {
            changed = membership.delete();
        }
        if (changed) {
            // Only when something changed is addTransactionTask called, and then with no task of
            // its own.
            addTransactionTask(null);
        }
        return changed;
    }

    /**
     * Merges one page of server drawings. A null page changes nothing and returns false. A passed
     * updatedTime limits the local candidates to drawings updated at or after it; updateFromSocial
     * passes null, so all local drawings are candidates.
     */
    boolean mergeDrawings(PagedList<Drawing> models, Long updatedTime) {
        boolean changed = false;
        if (models != null) {
            // The page is complete when it holds every item. For example, total 40 with count 40
            // is complete, while total 40 with count 20 is not. Only a complete page collects
            // local drawings as deletion candidates, so a partial page never deletes one just
            // because it is absent.
            final boolean completed = models.total == models.count;
            final LongSparseArray<DrawingItem> oldItems = new LongSparseArray<>();
            if (completed) {
                RealmResults<Measurement> drawings = getRealmObject().getDrawings();
                if (updatedTime != null) {
                    final RealmQuery<Measurement> query = drawings.where();
                    query.greaterThanOrEqualTo("updatedTime", updatedTime.longValue());
                    drawings = query.findAll();
                }
                if (drawings != null) {
                    for (final Measurement drawing : drawings) {
                        final DrawingItem item = DrawingItem.fromRealm(drawing);
                        oldItems.put(item.getDrawingId(), item);
                    }
                }
            }
            for (final Drawing model : models.items) {
                // The index is read before the branch, so the deleted-on-server case below can
                // tell whether the drawing is already a candidate.
                final int i = oldItems.indexOfKey(model.id);
                if (model.deletedAt == null) {
                    DrawingItem item = i >= 0 ? oldItems.valueAt(i) : null;
                    if (i >= 0) {
                        // Removing the drawing from the candidates keeps the final loop from
                        // deleting a drawing the server still lists.
                        oldItems.removeAt(i);
                    }
                    if (item == null) {
                        // An item that is not a candidate, as always happens on a partial page, is
                        // still looked up so that it is updated rather than created twice.
                        item = DrawingItem.findById(model.id);
                    }
                    changed |= item != null
                            ? item.updateFromSocial(model, this, null)
                            : (DrawingItem.fromSocialDrawing(model, this, null) != null);
                } else if (i < 0) {
                    final DrawingItem item = DrawingItem.findById(model.id);
                    if (item != null) {
                        oldItems.put(item.getDrawingId(), item);
                    }
                }
                // Keeps the largest updatedAt seen. For example, with a null start and items at
                // 100, 250 and 180, the result is 250; a start of 300 stays 300.
                updatedTime = (updatedTime == null || model.updatedAt > updatedTime)
                        ? model.updatedAt : updatedTime;
            }
            // What is left was deleted on the server or is no longer listed
            for (int i = 0; i < oldItems.size(); i++) {
                final DrawingItem item = oldItems.valueAt(i);
                changed |= item.delete();
            }
            // The watermark is stored only after a complete page, and only when it differs from
            // drawingsTime as last bound.
            if (completed && updatedTime != null && !Objects.equals(this.drawingsTime, updatedTime)) {
                setDrawingsTime(updatedTime);
            }
        }
        return changed;
    }

    /**
     * Merges the user's group list. There is no deletedAt or watermark handling here.
     * mergeChildren is passed on to syncFrom and createFromSocial unchanged.
     */
    boolean mergeGroups(PagedList<app.api.model.Group> models, boolean mergeChildren) {
        boolean changed = false;
        if (models != null) {
            final boolean completed = models.total == models.count;
            final LongSparseArray<Group> oldItems = new LongSparseArray<>();
            if (completed) {
                final RealmResults<Annotation> invoices = getRealmObject().getMemberships();
                if (invoices != null) {
                    for (final Annotation groupInfo : invoices) {
                        // Each membership is resolved to its Group through the annotation's group
                        // book id and keyed by that Group's id, so the server ids in the loop
                        // below can match it.
                        final Group item = Group.findById(groupInfo.getGroup().getBookId(), this);
                        oldItems.put(item.getId(), item);
                    }
                }
            }
            for (final app.api.model.Group model : models.items) {
                final int i = oldItems.indexOfKey(model.id);
                Group item = i >= 0 ? oldItems.valueAt(i) : null;
                if (i >= 0) {
                    oldItems.removeAt(i);
                }
                if (item == null) {
                    item = Group.findById(model.id, this);
                }
                // A known group is synced, and an unknown one is created; creation counts as a
                // change only when it returns a group.
                changed |= item != null
                        ? item.syncFrom(model, this, null, null, mergeChildren, false)
                        : (Group.createFromSocial(model, this, null, null, mergeChildren, false) != null);
            }

            // Groups no longer listed lose this user's role
            for (int i = 0; i < oldItems.size(); i++) {
                final Group subGroup = oldItems.valueAt(i);
                // Leftover groups are given the EMPTY role for this user.
                changed |= subGroup.updateRole(this, MemberRole2.EMPTY);
            }
        }
        return changed;
    }

    /**
     * Applies a server user: the scalar fields first, then the public flag and role, then the five
     * child merges. It returns true if any step queued a change. A null user is rejected.
     */
    boolean updateFromSocial(User socialUser, Group parentGroup, boolean location, boolean updatePublic) {
        if (socialUser == null) {
            throw new IllegalArgumentException("socialUser == null");
        }
        boolean changed = false;
        // Stored straight into fields, with no transaction, so the values hold only for this
        // instance.
        this.email = socialUser.email;
        this.phone = socialUser.phone;
        final String username = socialUser.username;
        // Each comparison is against the value from the last bind, and each write is only queued.
        // A second call before a rebind therefore queues the same writes again and reports true
        // again.
        if (!Objects.equals(this.username, username)) {
            addTransactionTask(new RealmTransaction<Driver>() {
                @Override
                public void execute(io.realm.Realm v, Driver item) {
                    item.setUsername(username);
                }
            });
            changed = true;
        }
        final String fullName = socialUser.fullName;
        if (!Objects.equals(this.name, fullName)) {
            addTransactionTask(new RealmTransaction<Driver>() {
                @Override
                public void execute(io.realm.Realm v, Driver item) {
                    item.setFullName(fullName);
                }
            });
            changed = true;
        }
        final String gender = socialUser.gender;
        if (!Objects.equals(this.gender, gender)) {
            addTransactionTask(new RealmTransaction<Driver>() {
                @Override
                public void execute(io.realm.Realm v, Driver item) {
                    item.setGender(gender);
                }
            });
            changed = true;
        }
        final String birthday = socialUser.birthday;
        if (!Objects.equals(this.birthday, birthday)) {
            addTransactionTask(new RealmTransaction<Driver>() {
                @Override
                public void execute(io.realm.Realm v, Driver item) {
                    item.setBirthday(birthday);
                }
            });
            changed = true;
        }
        final String locale = socialUser.locale;
        if (!Objects.equals(this.locale, locale)) {
            addTransactionTask(new RealmTransaction<Driver>() {
                @Override
                public void execute(io.realm.Realm v, Driver item) {
                    item.setLocale(locale);
                }
            });
            changed = true;
        }
        final String avatarUrl = socialUser.avatarUrl;
        // The comparison uses the current picture's remote URL. A server URL of null clears the
        // picture.
        if (!Objects.equals(this.picture != null ? this.picture.getRemoteUrl() : null, avatarUrl)) {
            final Picture newPicture = avatarUrl != null ? Picture.getOrCreateRemote(avatarUrl) : null;
            addTransactionTask(new RealmTransaction<Driver>() {
                @Override
                public void execute(io.realm.Realm v, Driver item) {
                    // The picture is resolved again inside the transaction's Realm, so the record
                    // is linked to an object from that same Realm.
                    item.setPicture(newPicture != null ? newPicture.queryRealmObject(v) : null);
                }
            });
            changed = true;
        }
        final long updatedAt = socialUser.updatedAt;
        // Objects.equals boxes both longs, so this is a plain value comparison.
        if (!Objects.equals(this.updatedAt, updatedAt)) {
            addTransactionTask(new RealmTransaction<Driver>() {
                @Override
                public void execute(io.realm.Realm v, Driver item) {
                    item.setUpdatedAt(updatedAt);
                }
            });
            changed = true;
        }

        if (updatePublic) {
            // Can only turn the flag on; a false updatePublic leaves the stored flag as it is.
            changed |= setPublic(true);
        }

        if (parentGroup != null) {
            // The role string from the server decides between creating, updating or deleting the
            // membership, as laid out at updateRole.
            final MemberRole2 role = MemberRole2.fromValue(socialUser.role);
            changed |= updateRole(parentGroup, role);
        }

        // The location flag is what tells mergeGroups whether to merge children. All the merges
        // pass a null updatedTime, so every local item of a kind is a deletion candidate when its
        // page is complete.
        changed |= mergeGroups(socialUser.groups, location);
        changed |= mergePoints(socialUser.points, null);
        changed |= mergeRoutes(socialUser.routes, null);
        changed |= mergeDrawings(socialUser.drawings, null);
        changed |= mergePosts(socialUser.posts, null);
        return changed;
    }

    public void setPointsTime(Long pointsTime) {
        addTransactionTask(new RealmTransaction<Driver>() {
            @Override
            public void execute(io.realm.Realm realm, Driver record) {
                // Like setDrawingsTime, this only queues the write; pointsTime changes on the next
                // bind.
                record.setPointsTime(pointsTime);
            }
        });
    }

    boolean setPublic(boolean isPublic) {
        // Compares with isPublic as last bound and queues a write of the record's searched flag
        // only when the value differs.
        if (!Objects.equals(this.isPublic, isPublic)) {
            addTransactionTask(new RealmTransaction<Driver>() {
                @Override
                public void execute(io.realm.Realm realm, Driver record) {
                    record.setSearched(isPublic);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Points follow the same candidate and deletion steps as drawings, using updateFrom and create
     * for the items.
     */
    boolean mergePoints(PagedList<Point2> models, Long updatedTime) {
        boolean changed = false;
        if (models != null) {
            // Same complete-page rule as mergeDrawings; the watermark here is stored through
            // setPointsTime.
            final boolean completed = models.total == models.count;
            final LongSparseArray<PointModel> oldItems = new LongSparseArray<>();
            if (completed) {
                RealmResults<Trip> trips = getRealmObject().getPoints();
                if (updatedTime != null) {
                    final RealmQuery<Trip> query = trips.where();
                    query.greaterThanOrEqualTo("updatedTime", updatedTime.longValue());
                    trips = query.findAll();
                }
                if (trips != null) {
                    for (final Trip poi : trips) {
                        final PointModel item = PointModel.fromRealm(poi);
                        oldItems.put(item.getId(), item);
                    }
                }
            }
            for (final Point2 model : models.items) {
                final int i = oldItems.indexOfKey(model.id);
                if (model.deletedAt == null) {
                    PointModel item = i >= 0 ? oldItems.valueAt(i) : null;
                    if (i >= 0) {
                        oldItems.removeAt(i);
                    }

                    if (item == null) {
                        item = PointModel.findById(model.id);
                    }
                    changed |= item != null
                            ? item.updateFrom(model, this, null)
                            : (PointModel.create(model, this, null) != null);
                } else if (i < 0) {
                    final PointModel item = PointModel.findById(model.id);
                    if (item != null) {
                        oldItems.put(item.getId(), item);
                    }
                }
                updatedTime = (updatedTime == null || model.updatedAt > updatedTime)
                        ? model.updatedAt : updatedTime;
            }
            // What is left was deleted on the server or is no longer listed
            for (int i = 0; i < oldItems.size(); i++) {
                final PointModel item = oldItems.valueAt(i);
                // Leftover points are removed through deleteChildren rather than delete.
                changed |= item.deleteChildren();
            }
            // Compared with pointsTime because setPointsTime writes the record's points time,
            // which bind reads into pointsTime.
            if (completed && updatedTime != null && !Objects.equals(this.pointsTime, updatedTime)) {
                setPointsTime(updatedTime);
            }
        }
        return changed;
    }

    public void setPostsTime(Long postsTime) {

        addTransactionTask(new RealmTransaction<Driver>() {
            @Override
            public void execute(io.realm.Realm realm, Driver record) {
                record.setPostsTime(postsTime);
            }
        });
    }

    public Picture getPicture() {
        return picture;
    }

    /**
     * Posts are keyed by post id. Local candidates come from the record's posts list, each
     * converted with Post.fromModel.
     */
    boolean mergePosts(PagedList<app.api.model.Post> models, Long updatedTime) {
        boolean changed = false;
        if (models != null) {
            // Same complete-page rule as mergeDrawings; the watermark here is stored through
            // setPostsTime.
            final boolean completed = models.total == models.count;
            final LongSparseArray<Post> oldItems = new LongSparseArray<>();
            if (completed) {
                RealmResults<Leg> legs = getRealmObject().getPosts();
                if (updatedTime != null) {
                    final RealmQuery<Leg> query = legs.where();
                    query.greaterThanOrEqualTo("updatedTime", updatedTime.longValue());
                    legs = query.findAll();
                }

                if (legs != null) {
                    for (final Leg legi : legs) {
                        final Post item = Post.fromModel(legi);
                        oldItems.put(item.getPostId(), item);
                    }
                }
            }
            for (final app.api.model.Post model : models.items) {
                final int i = oldItems.indexOfKey(model.id);
                if (model.deletedAt == null) {
                    Post item = i >= 0 ? oldItems.valueAt(i) : null;
                    if (i >= 0) {
                        oldItems.removeAt(i);
                    }

                    if (item == null) {
                        item = Post.findById(model.id);
                    }
                    changed |= item != null
                            ? item.updateFrom(model, this, null)
                            : (Post.fromSocialPost(model, this, null) != null);
                } else if (i < 0) {
                    final Post item = Post.findById(model.id);
                    if (item != null) {
                        oldItems.put(item.getPostId(), item);
                    }
                }
                updatedTime = (updatedTime == null || model.updatedAt > updatedTime)
                        ? model.updatedAt : updatedTime;
            }
            // What is left was deleted on the server or is no longer listed
            for (int i = 0; i < oldItems.size(); i++) {
                final Post item = oldItems.valueAt(i);
                // The result of delete is OR-ed into changed, as with drawings and routes.
                changed |= item.delete();
            }
            // Compared with postsTime because bind fills that field from the record's
            // posts time.
            if (completed && updatedTime != null && !Objects.equals(this.postsTime, updatedTime)) {
                setPostsTime(updatedTime);
            }
        }
        return changed;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setRoutesTime(Long routesTime) {
        addTransactionTask(new RealmTransaction<Driver>() {
            @Override
            public void execute(io.realm.Realm realm, Driver record) {
                record.setRoutesTime(routesTime);
            }
        });
    }

    /**
     * Routes repeat the drawings merge using updateFromRoute and createFromRoute. Candidates are
     * keyed by the route item's id.
     */
    boolean mergeRoutes(PagedList<Route> models, Long updatedTime) {
        boolean changed = false;
        if (models != null) {
            // Same complete-page rule as mergeDrawings; the watermark here is stored through
            // setRoutesTime.
            final boolean completed = models.total == models.count;

            final LongSparseArray<PullRouteModel> oldItems = new LongSparseArray<>();
            if (completed) {
                RealmResults<Vehicle> routes = getRealmObject().getRoutes();
                if (updatedTime != null) {
                    final RealmQuery<Vehicle> query = routes.where();
                    query.greaterThanOrEqualTo("updatedTime", updatedTime.longValue());
                    routes = query.findAll();
                }

                if (routes != null) {
                    for (final Vehicle route : routes) {
                        final PullRouteModel item = PullRouteModel.fromRecord(route);
                        oldItems.put(item.getId(), item);
                    }
                }
            }

            for (final Route model : models.items) {
                final int i = oldItems.indexOfKey(model.id);
                if (model.deletedAt == null) {
                    PullRouteModel item = i >= 0 ? oldItems.valueAt(i) : null;
                    if (i >= 0) {
                        oldItems.removeAt(i);
                    }

                    if (item == null) {
                        item = PullRouteModel.findById(model.id);
                    }
                    changed |= item != null
                            ? item.updateFromRoute(model, this, null)
                            : (PullRouteModel.createFromRoute(model, this, null) != null);
                } else if (i < 0) {
                    final PullRouteModel item = PullRouteModel.findById(model.id);
                    if (item != null) {
                        oldItems.put(item.getId(), item);
                    }
                }
                updatedTime = (updatedTime == null || model.updatedAt > updatedTime)
                        ? model.updatedAt : updatedTime;
            }
            // What is left was deleted on the server or is no longer listed
            for (int i = 0; i < oldItems.size(); i++) {
                final PullRouteModel item = oldItems.valueAt(i);
                // The result of delete is OR-ed into changed, as with drawings and posts.
                changed |= item.delete();
            }
            // Compared with routesTime because setRoutesTime writes the record's routes time,
            // which bind reads into routesTime.
            if (completed && updatedTime != null && !Objects.equals(this.routesTime, updatedTime)) {
                setRoutesTime(updatedTime);
            }
        }
        return changed;
    }

    public String getDisplayName() {
        // Prefers the full name, then the username, then "". For example, name null and username
        // "kit" gives "kit", while name "" stays "" because only null falls through.
        String display = this.name;
        String member = this.username;
        if (display == null) {
            if (member != null) {
                display = member;
            } else {
                display = "";
            }
        }
        return display;
    }

    public Long getDrawingsTime() {
        return this.drawingsTime;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getGender() {
        return this.gender;
    }

    public long getUserId() {
        return this.userId;
    }

    public String getLocale() {
        return locale;
    }

    public Long getPointsTime() {
        return pointsTime;
    }

    public MemberRole2 getRole() {
        // Without a membership for the parent group, the role is EMPTY.
        return membership != null ? membership.getRole() : MemberRole2.EMPTY;
    }

    public Long getRoutesTime() {
        return routesTime;
    }

    public String getUsername() {
        return username;
    }

    /**
     * True only with a membership whose own flag is set, the flag that setHidden writes.
     */
    public boolean isHidden() {
        return membership != null && membership.isOwn();
    }

    public boolean isOwn() {
        // Fixed at bind time; it does not follow later owner changes until the item is bound
        // again.
        return isOwn;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits of %d the same whatever the device locale.
        return String.format(Locale.ENGLISH, "user[id: %d, username: %s, role: %s, isOwn: %b]",
                getUserId(), getUsername(), getRole(), isOwn());
    }
}
