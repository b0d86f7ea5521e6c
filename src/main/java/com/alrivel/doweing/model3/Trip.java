/*
 * Stores one map point row keyed by localId, in the column id, with its author Driver, its Book
 * group and the point's own fields such as title, emoji, coordinates and params. Pictures, audios,
 * videos and comments attach from their own side, through Highlight.chapter, Session.owner,
 * Receipt.trip and Profile2.owner. Realm gathers them into the four result sets here. Setting
 * owner puts the point in Driver.getPoints. Writes to a managed instance need an open write
 * transaction.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a point on the map (PointModel reads it). vehicleId/countryId/regionId/accountId,
 * stored under those names, hold the sync times of the pictures, audios, videos and comments lists.
 */
public class Trip extends RealmObject {

    /**
     * Unique key with no setter; Realm keeps it distinct across Trip rows.
     */
    @PrimaryKey
    @RealmField("id")
    private long localId;
    /**
     * userId and groupId are plain numbers beside the owner and origin links, and nothing here
     * keeps them in step.
     */
    @RealmField("userId")
    private long userId;
    @RealmField("groupId")
    private long groupId;
    /**
     * Boxed, so null can be stored here, whereas userId and groupId default to 0.
     */
    @RealmField("parentId")
    private Long parentId;
    @RealmField("type")
    private String type;
    @RealmField("title")
    private String title;
    @RealmField("description")
    private String description;
    @RealmField("emoji")
    private String emoji;
    /**
     * Stored under the short column names lat and lng, so the stored schema shows those names, not
     * latitude and longitude.
     */
    @RealmField("lat")
    private double latitude;
    @RealmField("lng")
    private double longitude;
    @RealmField("params")
    private String params;
    @RealmField("createdTime")
    private long createdTime;
    @RealmField("updatedTime")
    private long updatedTime;
    /**
     * Null is allowed here; unboxing the result of getDeletedTime without a check throws
     * NullPointerException.
     */
    @RealmField("deletedTime")
    private Long deletedTime;
    /**
     * Nothing here updates these four times when a result set changes, so a caller that syncs a
     * list must set its time as well.
     */
    private Long vehicleId;
    private Long countryId;
    private Long regionId;
    private Long accountId;

    /**
     * Stored as the column parentUser. Driver.trips backlinks through this owner field, so setting
     * it puts the point in that user's getPoints.
     */
    @RealmField("parentUser")
    private Driver owner;
    /**
     * Stored as the column parentGroup; the constructor leaves it null.
     */
    @RealmField("parentGroup")
    private Book origin;

    /**
     * Highlight rows whose chapter link points here. Realm keeps the set live on managed points
     * and leaves it null on unmanaged ones.
     */
    @LinkingObjects("chapter")
    private final RealmResults<Highlight> pictures = null;
    @LinkingObjects("owner")
    private final RealmResults<Session> audios = null;
    @LinkingObjects("trip")
    private final RealmResults<Receipt> videos = null;
    /**
     * Comments whose owner field points here; Profile2.setPoint writes that field.
     */
    @LinkingObjects("owner")
    private final RealmResults<Profile2> comments = null;

    public Trip() {
    }

    /**
     * Positional constructor with eighteen values. The last four are the pictures, audios, videos
     * and comments times in that order, and the owner and origin links stay null.
     */
    public Trip(long localId, long userId, long groupId, Long parentId, String type, String title, String description,
                String emoji, double latitude, double longitude, String params, long createdTime, long updatedTime,
                Long deletedTime, Long vehicleId, Long countryId, Long regionId, Long accountId) {
        this.localId = localId;
        this.userId = userId;
        this.groupId = groupId;
        this.parentId = parentId;
        this.type = type;
        this.title = title;
        this.description = description;
        this.emoji = emoji;
        this.latitude = latitude;
        this.longitude = longitude;
        this.params = params;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.deletedTime = deletedTime;
        this.vehicleId = vehicleId;
        this.countryId = countryId;
        this.regionId = regionId;
        this.accountId = accountId;
    }

    public long getLocalId() {
        return localId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Long getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(Long deletedTime) {
        this.deletedTime = deletedTime;
    }

    public Long getPicturesTime() {
        return vehicleId;
    }

    public void setPicturesTime(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Long getAudiosTime() {
        return countryId;
    }

    public void setAudiosTime(Long countryId) {
        this.countryId = countryId;
    }

    public Long getVideosTime() {
        return regionId;
    }

    public void setVideosTime(Long regionId) {
        this.regionId = regionId;
    }

    public Long getCommentsTime() {
        return accountId;
    }

    public void setCommentsTime(Long accountId) {
        this.accountId = accountId;
    }

    public Driver getOwner() {
        return owner;
    }

    public void setOwner(Driver owner) {
        this.owner = owner;
    }

    public Book getOrigin() {
        return origin;
    }

    public void setOrigin(Book origin) {
        this.origin = origin;
    }

    /**
     * Returns the live backlink set; on a managed point it reflects later writes without a new
     * query.
     */
    public RealmResults<Highlight> getPictures() {
        return pictures;
    }

    public RealmResults<Session> getAudios() {
        return audios;
    }

    public RealmResults<Receipt> getVideos() {
        return videos;
    }

    public RealmResults<Profile2> getComments() {
        return comments;
    }
}
