/*
 * Wraps a stored Trip record as a point of interest. bind copies the record's columns and its four
 * child collections (pictures, audios, videos, comments) into plain fields and wrapper lists,
 * while changes go back to the record as RealmTransaction tasks passed to addTransactionTask.
 * fromRealm picks a subclass from the record's type string, and findById and queryList load
 * records and pass each through it, with queryList first narrowing by ownership, time, map bounds
 * and keywords. create and updateFrom merge an API Point2: scalar fields are compared one by one,
 * the four child paged lists are reconciled, and then the owner and origin links are checked, with
 * each change method returning whether it queued a write.
 */
package com.alrivel.doweing.model2;

import android.util.LongSparseArray;

import app.api.PointApi;
import app.api.model.AudioRecord;
import app.api.model.Attachment;
import app.api.model.Comment;
import app.api.model.PagedList;
import app.api.model.Point2;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.model3.Highlight;
import com.alrivel.doweing.model3.Profile2;
import com.alrivel.doweing.model3.Receipt;
import com.alrivel.doweing.model3.Session;
import com.alrivel.doweing.model3.Trip;

import io.realm.Case;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Each instance holds a snapshot of one Trip, taken in bind; setters and merges queue writes to
 * the record and do not change these fields themselves.
 */
public class PointModel extends RealmObjectHolder<Trip> {

    private long id;
    /**
     * Boxed so a missing user id can be held as null; isOwn and the equality checks in updateFrom
     * depend on that null.
     */
    private Long userId;
    private Long groupId;
    private Long parentId;
    private PoiType type;
    private String title;
    private String description;
    private String emoji;
    private double latitude;
    private double longitude;
    private String params;
    private long createdTime;
    private long updatedTime;
    /**
     * Null while the point is live; updateFrom copies the API deletedAt here even when it is
     * non-null.
     */
    private Long deletedTime;
    /**
     * Stored sync marker for the pictures list; updateFromPictures compares against it and only
     * rewrites it after a complete list.
     */
    private Long picturesTime;
    private Long audiosTime;
    private Long videosTime;
    private Long commentsTime;
    /**
     * Local id of the linked owner record, or null when there is no link; updateUser compares
     * against it to decide whether to rewrite the link.
     */
    private Long parentUserId;
    /**
     * Book id of the linked origin record, or null when there is no link; updateGroup uses it the
     * same way for the group link.
     */
    private Long parentGroupId;
    private boolean own;

    /**
     * Wrapper lists built in bind, never null after bind; the getters hand out copies so callers
     * cannot change them.
     */
    private ArrayList<Picture> pictures;
    private ArrayList<AudioItem> audios;
    private ArrayList<VideoItem> videos;
    private ArrayList<CommentItem> comments;

    PointModel(Trip _object) {
        // Passes the record class, its key field name "id" and the record's local id to the holder
        // together with the record itself.
        super(Trip.class, "id", _object.getLocalId(), _object);
    }

    @Override
    void bind(Trip _object, Object[] _params) {
        id = _object.getLocalId();
        userId = _object.getUserId();
        groupId = _object.getGroupId();
        parentId = _object.getParentId();
        type = PoiType.fromValue(_object.getType());
        title = _object.getTitle();
        description = _object.getDescription();
        emoji = _object.getEmoji();
        latitude = _object.getLatitude();
        longitude = _object.getLongitude();
        params = _object.getParams();
        createdTime = _object.getCreatedTime();
        updatedTime = _object.getUpdatedTime();
        deletedTime = _object.getDeletedTime();
        picturesTime = _object.getPicturesTime();
        audiosTime = _object.getAudiosTime();
        videosTime = _object.getVideosTime();
        commentsTime = _object.getCommentsTime();
        parentUserId = _object.getOwner() != null ? _object.getOwner().getLocalId() : null;
        // The origin is reduced to its book id, not its own local id, so updateGroup's comparison
        // works on book ids too.
        parentGroupId = _object.getOrigin() != null ? _object.getOrigin().getBookId() : null;
        Long ownerId = SocialEnvironment.getInstance().getOwnerId();
        // own is true only when an owner id is known and equals userId; a null
        // owner id always gives false.
        own = ownerId != null && Objects.equals(ownerId, userId);

        // Children
        io.realm.RealmResults<Highlight> pictureList = _object.getPictures();
        // Each of the four child blocks below follows this pattern, presizing the list to the
        // result count and converting records one by one in result order.
        if (pictureList == null) {
            pictures = new ArrayList<>();
        }
        else {
            ArrayList<Picture> children = new ArrayList<>(pictureList.size());
            for (Highlight record : pictureList) {
                children.add(Picture.fromRecord(record));
            }
            pictures = children;
        }

        io.realm.RealmResults<Session> audioList = _object.getAudios();
        if (audioList == null) {
            audios = new ArrayList<>();
        }
        else {
            ArrayList<AudioItem> children = new ArrayList<>(audioList.size());
            for (Session record : audioList) {
                children.add(AudioItem.wrap(record));
            }
            audios = children;
        }

        io.realm.RealmResults<Receipt> videoList = _object.getVideos();
        if (videoList == null) {
            videos = new ArrayList<>();
        }
        else {
            ArrayList<VideoItem> children = new ArrayList<>(videoList.size());
            for (Receipt record : videoList) {
                children.add(VideoItem.wrap(record));
            }
            videos = children;
        }

        io.realm.RealmResults<Profile2> commentList = _object.getComments();
        if (commentList == null) {
            comments = new ArrayList<>();
        }
        else {
            ArrayList<CommentItem> children = new ArrayList<>(commentList.size());
            for (Profile2 record : commentList) {
                children.add(CommentItem.fromRealm(record));
            }
            comments = children;
        }
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getEmoji() {
        return emoji;
    }

    public Long getGroupId() {
        return groupId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Returns the same id as getId; toString reads it through this accessor.
     */
    public long getId2() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public ArrayList<Picture> getPhotos() {
        // A new list on each call: adding or removing in the copy leaves this point untouched,
        // though the Picture elements are shared.
        return new ArrayList<>(pictures);
    }

    public PoiType getType() {
        return type;
    }

    public LatLng2 getLatLng() {
        return new LatLng2(latitude, longitude);
    }

    public String getUniqueKey() {
        // Builds the key from the group and point ids; a null groupId becomes the text "null"
        // through String.valueOf.
        return PointApi.getPointUrl(String.valueOf(groupId), String.valueOf(id));
    }

    public ArrayList<AudioItem> getAudios() {
        return new ArrayList<>(audios);
    }

    public String getTitle() {
        return title;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public Long getUserId() {
        return userId;
    }

    public ArrayList<VideoItem> getVideos() {
        return new ArrayList<>(videos);
    }

    public boolean isOwn() {
        return own;
    }

    public ArrayList<CommentItem> getComments() {
        return new ArrayList<>(comments);
    }

    /**
     * Queues a write of the pictures marker onto the stored record only; the picturesTime field
     * here keeps its old value. The other three time setters work the same way for their own
     * columns.
     */
    void setPicturesTime(Long timestamp) {
        addTransactionTask(new RealmTransaction<Trip>() {
            @Override
            public void execute(io.realm.Realm _realm, Trip _object) {
                _object.setPicturesTime(timestamp);
            }
        });
    }

    void setVideosTime(Long timestamp) {
        addTransactionTask(new RealmTransaction<Trip>() {
            @Override
            public void execute(io.realm.Realm _realm, Trip _object) {
                _object.setVideosTime(timestamp);
            }
        });
    }

    void setCommentsTime(Long timestamp) {
        addTransactionTask(new RealmTransaction<Trip>() {
            @Override
            public void execute(io.realm.Realm _realm, Trip _object) {
                _object.setCommentsTime(timestamp);
            }
        });
    }

    void setAudiosTime(Long timestamp) {
        addTransactionTask(new RealmTransaction<Trip>() {
            @Override
            public void execute(io.realm.Realm _realm, Trip _object) {
                _object.setAudiosTime(timestamp);
            }
        });
    }

    /**
     * Builds a fresh Trip from the API model with the four child time markers left null, wraps it
     * through fromRealm so the subclass matches the type, then runs updateFrom to merge fields,
     * children and links.
     */
    static PointModel create(Point2 model, UserItem user, Group group) {
        if (model == null) {
            // A null model is rejected up front rather than failing inside the Trip constructor
            // call.
            throw new IllegalArgumentException("socialPoint == null");
        }

        PointModel instance = fromRealm(new Trip(
                model.id, model.userId, model.groupId, model.parentId,
                model.type, model.title, model.description, model.emoji,
                model.location.lat, model.location.lng, model.params, model.createdAt,
                model.updatedAt, model.deletedAt, null, null, null, null));
        instance.updateFrom(model, user, group);
        return instance;
    }

    @Deprecated
    public static PointModel findByIdDeprecated(long id) {
        // Kept as a public entry point; it only forwards to the package-level findById.
        return findById(id);
    }

    static PointModel findById(long id) {
        // Looks up by the "id" field with findFirst, so if several records shared an id the
        // query's first match would win; no match gives null.
        RealmQuery<Trip> realmQuery = RealmObserver.getRealm().where(Trip.class);
        realmQuery.equalTo("id", Long.valueOf(id));
        Trip realmObject = realmQuery.findFirst();
        return realmObject != null ? fromRealm(realmObject) : null;
    }

    /**
     * Matching is exact and case-sensitive on the raw string; for example "check_in" gives a
     * CheckInPoint, while "Check_In" or a null type gives a plain PointModel.
     */
    static PointModel fromRealm(Trip _object) {
        // The type field picks the subclass; any unknown value
        // falls back to a plain PointModel.
        if (Objects.equals(_object.getType(), "speed_cam")) {
            return new SpeedCamPoint(_object);
        }
        if (Objects.equals(_object.getType(), "audio_guide")) {
            return new AudioGuidePoint(_object);
        }
        if (Objects.equals(_object.getType(), "check_in")) {
            return new CheckInPoint(_object);
        }
        return new PointModel(_object);
    }

    /**
     * Narrows an existing result set with the filter's conditions, which Realm combines with AND,
     * then wraps each match via fromRealm; a null list gives an empty result and a null filter
     * behaves like a default-built one.
     */
    static ArrayList<PointModel> queryList(io.realm.RealmResults<Trip> list, ItemFilter filter) {
        ArrayList<PointModel> result = new ArrayList<>();
        if (list == null) {
            return result;
        }

        if (filter == null) {
            filter = new ItemFilter.Builder().build();
        }

        // Query database
        RealmQuery<Trip> realmQuery = list.where();
        if (filter.getOwn() != null) {
            Long ownerId = SocialEnvironment.getInstance().getOwnerId();
            // When no owner id is known the own filter is dropped entirely, so both true and false
            // return every point.
            if (ownerId != null) {
                if (filter.getOwn()) {
                    realmQuery.equalTo("userId", ownerId);
                }
                else {
                    realmQuery.notEqualTo("userId", ownerId);
                }
            }
        }
        // Both ends are inclusive: a range of [100, 200] keeps points created at exactly 100 or
        // 200.
        if (filter.getTimeRange() != null) {
            long startTime = filter.getTimeRange()[0];
            long endTime = filter.getTimeRange()[1];
            realmQuery.greaterThanOrEqualTo("createdTime", startTime);
            realmQuery.lessThanOrEqualTo("createdTime", endTime);
        }
        if (filter.getBounds() != null) {
            LatLng2 southWest = filter.getBounds().southwest;
            LatLng2 northEast = filter.getBounds().northeast;
            realmQuery.greaterThanOrEqualTo("lat", southWest.latitude);
            realmQuery.lessThanOrEqualTo("lat", northEast.latitude);

            // Latitude is always a plain band, but longitude must handle boxes that wrap around
            // the 180 meridian.
            if (southWest.longitude <= northEast.longitude) {
                realmQuery.greaterThanOrEqualTo("lng", southWest.longitude);
                realmQuery.lessThanOrEqualTo("lng", northEast.longitude);
            }
            // Crossed International Date Line
            else {
                // For example southwest 170 and northeast -170 select lng >= 170 OR lng <= -170,
                // which covers the 20-degree strip across the line; grouping keeps the OR from
                // mixing with the other conditions.
                realmQuery.beginGroup();
                realmQuery.greaterThanOrEqualTo("lng", southWest.longitude);
                realmQuery.or();

                realmQuery.lessThanOrEqualTo("lng", northEast.longitude);
                realmQuery.endGroup();
            }
        }
        if (filter.getKeywords() != null) {
            String[] keywords = filter.getKeywords();
            // Each keyword gets its own OR group over title, description and emoji, and the groups
            // are ANDed, so a point must match every keyword in at least one of those three
            // fields; an empty array adds no condition.
            for (String keyword : keywords) {
                realmQuery.beginGroup();
                realmQuery.contains("title", keyword, Case.INSENSITIVE);
                realmQuery.or();
                realmQuery.contains("description", keyword, Case.INSENSITIVE);
                realmQuery.or();
                realmQuery.contains("emoji", keyword, Case.INSENSITIVE);
                realmQuery.endGroup();
            }
        }

        // Create object list
        for (Trip realmObject : realmQuery.findAll()) {
            result.add(fromRealm(realmObject));
        }

        return result;
    }

    /**
     * Queues one transaction that deletes every picture, audio, video and comment record linked to
     * the trip and then the trip record itself; the result is always true because the work is only
     * queued here.
     */
    public boolean deleteChildren() {
        addTransactionTask(new RealmTransaction<Trip>() {
            @Override
            public void execute(io.realm.Realm _realm, Trip _object) {
                _object.getPictures().deleteAllFromRealm();
                _object.getAudios().deleteAllFromRealm();
                _object.getVideos().deleteAllFromRealm();
                _object.getComments().deleteAllFromRealm();

                _object.deleteFromRealm();
            }
        });
        return true;
    }

    // Children
    boolean updateFromPictures(PagedList<app.api.model.Picture> list, Long lastTime) {
        boolean modified = false;

        if (list != null) {
            boolean isFullList = list.count == list.total;
            LongSparseArray<Picture> deleteItems = new LongSparseArray<>();
            if (isFullList) {
                for (Picture obj : pictures) {
                    // Pictures last modified before lastTime are kept out of the candidates, so a
                    // complete list newer than them cannot delete them; with a null lastTime every
                    // picture is a candidate.
                    if (lastTime != null && obj.getLastModified() < lastTime) {
                        continue;
                    }
                    deleteItems.put(obj.getId(), obj);
                }
            }

            for (app.api.model.Picture model : list.items) {
                int index = deleteItems.indexOfKey(model.id);
                if (model.deletedAt == null) {
                    Picture obj;
                    // Reusing the candidate wrapper avoids a second lookup, and removing it here
                    // is what keeps a still-live picture from being deleted below.
                    if (index >= 0) {
                        obj = deleteItems.valueAt(index);
                        deleteItems.removeAt(index);
                    }
                    else {
                        obj = Picture.findById(model.id);
                    }
                    // An existing picture reports whether its update changed anything; a new one
                    // counts as a change when fromSocialPicture returns a non-null object.
                    boolean result = obj != null ? obj.updateFromSocial(model, this, null) : Picture.fromSocialPicture(model, this, null) != null;
                    modified |= result;
                }
                else if (index < 0) {
                    Picture obj = Picture.findById(model.id);
                    if (obj != null) {
                        deleteItems.put(obj.getId(), obj);
                    }
                }
                // lastTime ends as the largest updatedAt seen; for example a null start and items
                // at 50 and 80 give 80, while a start of 90 stays 90.
                if (lastTime == null || model.updatedAt > lastTime) {
                    lastTime = model.updatedAt;
                }
            }

            // Delete remaining items
            for (int i = 0; i < deleteItems.size(); i++) {
                Picture obj = deleteItems.valueAt(i);
                modified |= obj.delete();
            }

            // Update photos time
            if (isFullList && lastTime != null && !Objects.equals(picturesTime, lastTime)) {
                setPicturesTime(lastTime);
            }
        }

        if (modified) {
            // Called with null only when something changed; the same call ends each of the merge
            // methods.
            addTransactionTask(null);
        }
        return modified;
    }

    /**
     * Same reconciliation as updateFromPictures, applied to the videos children and the videos
     * marker.
     */
    boolean mergeVideos(PagedList<Attachment> list, Long lastTime) {
        boolean modified = false;

        if (list != null) {
            boolean isFullList = list.count == list.total;
            LongSparseArray<VideoItem> deleteItems = new LongSparseArray<>();
            if (isFullList) {
                for (VideoItem obj : videos) {
                    if (lastTime != null && obj.getLastModified() < lastTime) {
                        continue;
                    }
                    deleteItems.put(obj.getId(), obj);
                }
            }

            for (Attachment model : list.items) {
                int index = deleteItems.indexOfKey(model.id);
                if (model.deletedAt == null) {
                    VideoItem obj;
                    if (index >= 0) {
                        obj = deleteItems.valueAt(index);
                        deleteItems.removeAt(index);
                    }
                    else {
                        obj = VideoItem.findById(model.id);
                    }
                    // A new video counts as a change only when fromSocialVideo returns a non-null
                    // object.
                    boolean result = obj != null ? obj.updateFromSocialVideo(model, this) : VideoItem.fromSocialVideo(model, this) != null;
                    modified |= result;
                }
                else if (index < 0) {
                    VideoItem obj = VideoItem.findById(model.id);
                    if (obj != null) {
                        deleteItems.put(obj.getId(), obj);
                    }
                }
                if (lastTime == null || model.updatedAt > lastTime) {
                    lastTime = model.updatedAt;
                }
            }

            // Delete remaining items
            for (int i = 0; i < deleteItems.size(); i++) {
                VideoItem obj = deleteItems.valueAt(i);
                modified |= obj.delete();
            }

            // Update videos time
            if (isFullList && lastTime != null && !Objects.equals(videosTime, lastTime)) {
                setVideosTime(lastTime);
            }
        }

        if (modified) {
            addTransactionTask(null);
        }
        return modified;
    }

    boolean mergeComments(PagedList<Comment> list, Long lastTime) {
        boolean modified = false;

        if (list != null) {
            // Same complete-list rule as the pictures merge, applied to the comments children keyed by
            // comment id.
            boolean isFullList = list.count == list.total;
            LongSparseArray<CommentItem> deleteItems = new LongSparseArray<>();
            if (isFullList) {
                for (CommentItem obj : comments) {
                    // Comments use their updated time for the lastTime cutoff, where the other
                    // children use their last-modified time.
                    if (lastTime != null && obj.getUpdatedTime() < lastTime) {
                        continue;
                    }
                    deleteItems.put(obj.getCommentId(), obj);
                }
            }

            for (Comment model : list.items) {
                int index = deleteItems.indexOfKey(model.id);
                if (model.deletedAt == null) {
                    CommentItem obj;
                    if (index >= 0) {
                        obj = deleteItems.valueAt(index);
                        deleteItems.removeAt(index);
                    }
                    else {
                        obj = CommentItem.findById(model.id);
                    }
                    // Comments are linked to this point with a null in the other parent slot.
                    boolean result = obj != null ? obj.updateFromSocial(model, null, this) : CommentItem.fromSocialComment(model, null, this) != null;
                    modified |= result;
                }
                else if (index < 0) {
                    CommentItem obj = CommentItem.findById(model.id);
                    if (obj != null) {
                        deleteItems.put(obj.getCommentId(), obj);
                    }
                }
                if (lastTime == null || model.updatedAt > lastTime) {
                    lastTime = model.updatedAt;
                }
            }

            // Delete remaining items
            for (int i = 0; i < deleteItems.size(); i++) {
                CommentItem obj = deleteItems.valueAt(i);
                modified |= obj.delete();
            }

            // Update comments time
            if (isFullList && lastTime != null && !Objects.equals(commentsTime, lastTime)) {
                setCommentsTime(lastTime);
            }
        }

        if (modified) {
            addTransactionTask(null);
        }
        return modified;
    }

    boolean mergeAudios(PagedList<AudioRecord> list, Long lastTime) {
        boolean modified = false;

        if (list != null) {
            // Same complete-list rule as the pictures merge, applied to the audios children keyed by
            // audio id.
            boolean isFullList = list.count == list.total;
            LongSparseArray<AudioItem> deleteItems = new LongSparseArray<>();
            if (isFullList) {
                for (AudioItem obj : audios) {
                    if (lastTime != null && obj.getLastModified() < lastTime) {
                        continue;
                    }
                    // Audio candidates are keyed by audio id, so incoming model ids must be audio
                    // ids for the lookup to match.
                    deleteItems.put(obj.getAudioId(), obj);
                }
            }

            for (AudioRecord model : list.items) {
                int index = deleteItems.indexOfKey(model.id);
                if (model.deletedAt == null) {
                    AudioItem obj;
                    if (index >= 0) {
                        obj = deleteItems.valueAt(index);
                        deleteItems.removeAt(index);
                    }
                    else {
                        obj = AudioItem.findById(model.id);
                    }
                    boolean result = obj != null ? obj.updateFromSocial(model, this) : AudioItem.fromSocialAudio(model, this) != null;
                    modified |= result;
                }
                else if (index < 0) {
                    AudioItem obj = AudioItem.findById(model.id);
                    if (obj != null) {
                        deleteItems.put(obj.getAudioId(), obj);
                    }
                }
                if (lastTime == null || model.updatedAt > lastTime) {
                    lastTime = model.updatedAt;
                }
            }

            // Delete remaining items
            for (int i = 0; i < deleteItems.size(); i++) {
                AudioItem obj = deleteItems.valueAt(i);
                modified |= obj.delete();
            }

            // Update audios time
            if (isFullList && lastTime != null && !Objects.equals(audiosTime, lastTime)) {
                setAudiosTime(lastTime);
            }
        }

        if (modified) {
            addTransactionTask(null);
        }
        return modified;
    }

    /**
     * Compares each API field with the snapshot and queues one write per differing field; the
     * snapshot itself is not updated here, so calling twice before a rebind queues the same writes
     * twice. Children are then merged with a null lastTime, so a complete list can delete any
     * child, and finally the owner and origin links are checked.
     */
    boolean updateFrom(final Point2 _model, UserItem user, Group group) {
        if (_model == null) {
            throw new IllegalArgumentException("socialPoint == null");
        }

        boolean modified = false;
        {
            // The API id is a primitive long, so a null local userId always counts as different
            // and is overwritten.
            final long userId = _model.userId;
            if (!Objects.equals(this.userId, userId)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setUserId(userId);
                    }
                });
                modified = true;
            }
        }
        {
            final long groupId = _model.groupId;
            if (!Objects.equals(this.groupId, groupId)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setGroupId(groupId);
                    }
                });
                modified = true;
            }
        }
        {
            final Long parentId = _model.parentId;
            if (!Objects.equals(this.parentId, parentId)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setParentId(parentId);
                    }
                });
                modified = true;
            }
        }
        {
            final String type = _model.type;
            // The comparison is on the parsed PoiType, not the raw string, so two strings that map
            // to the same type queue no write.
            if (!Objects.equals(this.type, PoiType.fromValue(type))) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setType(type);
                    }
                });
                modified = true;
            }
        }
        {
            final String title = _model.title;
            if (!Objects.equals(this.title, title)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setTitle(title);
                    }
                });
                modified = true;
            }
        }
        {
            final String description = _model.description;
            if (!Objects.equals(this.description, description)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setDescription(description);
                    }
                });
                modified = true;
            }
        }
        {
            final String emoji = _model.emoji;
            if (!Objects.equals(this.emoji, emoji)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setEmoji(emoji);
                    }
                });
                modified = true;
            }
        }
        {
            // A missing location is treated as 0, 0, so it overwrites any stored coordinates.
            // Objects.equals boxes the doubles, so 0.0 and -0.0 count as different.
            final double latitude = _model.location != null ? _model.location.lat : 0, longitude = _model.location != null ? _model.location.lng : 0;
            if (!Objects.equals(this.latitude, latitude) || !Objects.equals(this.longitude, longitude)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setLatitude(latitude);
                        _object.setLongitude(longitude);
                    }
                });
                modified = true;
            }
        }
        {
            final String params = _model.params;
            if (!Objects.equals(this.params, params)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setParams(params);
                    }
                });
                modified = true;
            }
        }
        {
            final long updateTime = _model.updatedAt;
            if (!Objects.equals(updatedTime, updateTime)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setUpdatedTime(updateTime);
                    }
                });
                modified = true;
            }
        }
        {
            // A null deletedAt that differs from a stored time clears the stored deletion time.
            final Long deleteTime = _model.deletedAt;
            if (!Objects.equals(deletedTime, deleteTime)) {
                addTransactionTask(new RealmTransaction<Trip>() {
                    @Override
                    public void execute(io.realm.Realm _realm, Trip _object) {
                        _object.setDeletedTime(deleteTime);
                    }
                });
                modified = true;
            }
        }

        // Children
        modified |= updateFromPictures(_model.pictures, null);
        modified |= mergeAudios(_model.audios, null);
        modified |= mergeVideos(_model.videos, null);
        modified |= mergeComments(_model.comments, null);

        // Associations
        long newUserId = user != null ? user.getUserId() : _model.userId;
        if (!Objects.equals(parentUserId, newUserId)) {
            // When no user is given, the lookup result is passed on even if it is null, which
            // makes updateUser clear the link when parentUserId was set.
            modified |= updateUser(user != null ? user : UserItem.findByIdWithGroup(newUserId, null));
        }
        // Same rule for the origin link, with a given group winning over the model's groupId.
        long newGroupId = group != null ? group.getId() : _model.groupId;
        if (!Objects.equals(parentGroupId, newGroupId)) {
            modified |= updateGroup(group != null ? group : Group.findById(newGroupId, null));
        }

        return modified;
    }

    /**
     * Writes the owner link only when the id differs from parentUserId; a null user clears it.
     */
    boolean updateUser(final UserItem _user) {
        final Long itemUserId = _user != null ? _user.getUserId() : null;
        if (!Objects.equals(parentUserId, itemUserId)) {
            addTransactionTask(new RealmTransaction<Trip>() {
                @Override
                public void execute(io.realm.Realm _realm, Trip _object) {
                    // The user's record is looked up in the transaction's own Realm, so the link
                    // is set with an object from that Realm.
                    _object.setOwner(_user != null ? _user.queryRealmObject(_realm): null);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Writes the origin link only when the id differs from parentGroupId; a null group clears it.
     */
    boolean updateGroup(final Group _group) {
        final Long itemGroupId = _group != null ? _group.getId() : null;
        if (!Objects.equals(parentGroupId, itemGroupId)) {
            addTransactionTask(new RealmTransaction<Trip>() {
                @Override
                public void execute(io.realm.Realm _realm, Trip _object) {
                    // As in updateUser, the group record is looked up in the transaction's Realm
                    // before being set.
                    _object.setOrigin(_group != null ? _group.queryRealmObject(_realm): null);
                }
            });
            return true;
        }
        return false;
    }

    // Helpers
    @Override
    public String toString() {
        // A null userId or groupId is printed as "null"; the English locale keeps the number
        // format the same on every device.
        return String.format(Locale.ENGLISH, "point[id: %d, userId: %d, groupId: %d, title: %s, isOwn: %b]", getId2(), getUserId(), getGroupId(), getTitle(), isOwn());
    }
}
