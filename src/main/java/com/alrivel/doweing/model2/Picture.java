/*
 * Maps Highlight database records to Picture objects that describe a cached image by its local
 * path, remote URL, file name, times and links to a point and a group. Static factories look up a
 * record in the Realm by id, local path or URL. If none matches, they build a new Highlight from a
 * social API picture, a local file or a remote URL. bind copies a record's values into the private
 * fields. The update and set methods compare incoming values with those fields and, for each
 * difference, hand addTransactionTask a RealmTransaction that writes the new value into the
 * record. Their boolean results say only whether any write was handed over.
 */
package com.alrivel.doweing.model2;

import android.util.Base64;

import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Highlight;
import com.alrivel.doweing.model3.Trip;

import io.realm.RealmQuery;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Wraps a Highlight record as a cached picture. A picture whose remote URL is null counts as
 * local-only.
 */
public class Picture extends CachedFile<Highlight> {
    /**
     * Snapshot of the record taken by bind. The setters below never assign these fields, so they
     * keep old values until bind runs again, and repeating a call with the same new value returns
     * true again.
     */
    private long id;
    /**
     * pointId is the raw point id stored on the record, while linkedPointId below is the local id
     * of the linked point object; updateFromSocial checks and updates both.
     */
    private Long pointId;
    private String fileName;
    private String remoteUrl;
    private long size;
    private long modifiedTime;
    private Long deletedTime;
    private String localPath;
    private Long linkedPointId;
    private Long groupId;

    Picture(Highlight entry) {
        // The first argument is true when the record carries an id other than -1. createLocal and
        // createRemote always build records with -1, so it is false for them.
        super(entry.getHighlightId() != -1L, Highlight.class, "baseCode", entry.getBaseCode(), entry);
    }

    /**
     * Returns null when no record has the given id, rather than throwing.
     */
    static Picture findById(long id) {
        RealmQuery<Highlight> query = RealmObserver.getRealm().where(Highlight.class);
        query.equalTo("id", Long.valueOf(id));
        Highlight entry = query.findFirst();
        if (entry != null) return fromRecord(entry);
        else return null;
    }

    static Picture fromRecord(Highlight record) {
        return new Picture(record);
    }

    static Picture fromSocialPicture(
            app.api.model.Picture socialPicture,
            PointModel point,
            Group group
    ) {
        if (socialPicture == null)
            throw new IllegalArgumentException("socialPicture == null");

        // Generate original highlight.
        String localKey = "picture:" + socialPicture.id;
        // The cache file name is derived only from the social id, so the same remote picture
        // always maps to the same path under CACHE_DIR. NO_WRAP keeps line breaks out of the
        // encoded name.
        String note = Base64.encodeToString(localKey.getBytes(), Base64.NO_WRAP);
        String localPath = new File(CACHE_DIR, note).toString();
        Highlight entry = new Highlight(
                socialPicture.id,
                Long.valueOf(socialPicture.pointId),
                socialPicture.filename,
                socialPicture.url,
                socialPicture.createdAt,
                socialPicture.updatedAt,
                socialPicture.deletedAt,
                note,
                localPath,
                null
        );

        // Create highlight wrapper.
        Picture picture = fromRecord(entry);
        // Applies point and group links and any differing field; the boolean result is dropped
        // here.
        picture.updateFromSocial(socialPicture, point, group);
        return picture;
    }

    static Picture getOrCreateLocal(File localFile) {
        if (localFile == null)
            throw new IllegalArgumentException("localFile == null");

        RealmQuery<Highlight> query = RealmObserver.getRealm().where(Highlight.class);
        // The lookup key is the absolute path, the same form createLocal and setLocalFile store,
        // so relative and absolute File objects for one file find the same record.
        query.equalTo("localPath", localFile.getAbsolutePath());
        Highlight entry = query.findFirst();
        Picture picture = entry != null ? fromRecord(entry) : null;
        // An existing record is refreshed from the file: name and modified time only if it has no
        // remote URL, and the path whenever it differs.
        if (picture != null) picture.setLocalFile(localFile);
        else picture = createLocal(localFile);
        return picture;
    }

    static Picture getOrCreateRemote(String remoteUrl) {
        if (remoteUrl == null)
            throw new IllegalArgumentException("remoteUrl == null");

        RealmQuery<Highlight> query = RealmObserver.getRealm().where(Highlight.class);
        // Exact string match on the stored URL; a URL differing by even one character creates a
        // new record.
        query.equalTo("url", remoteUrl);
        Highlight entry = query.findFirst();
        Picture picture = entry != null ? fromRecord(entry) : null;
        if (picture != null) picture.setRemoteUrl(remoteUrl);
        else picture = createRemote(remoteUrl);
        return picture;
    }

    private static Picture createLocal(File localFile) {
        if (localFile == null)
            throw new IllegalArgumentException("localFile == null");

        // A random UUID, Base64 encoded, gives each new local picture a distinct note even when
        // two files share a name.
        String note = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
        // Id -1 and a null URL mark the record as having no server id and as local-only; both time
        // slots take the file's lastModified value.
        Highlight entry = new Highlight(
                -1L,
                null,
                localFile.getName(),
                null,
                localFile.lastModified(),
                localFile.lastModified(),
                null,
                note,
                localFile.getAbsolutePath(),
                null
        );
        Picture picture = fromRecord(entry);
        picture.setLocalFile(localFile);
        return picture;
    }

    private static Picture createRemote(String remoteUrl) {
        if (remoteUrl == null)
            throw new IllegalArgumentException("remoteUrl == null");

        String note = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
        String localPath = new File(CACHE_DIR, note).toString();
        // The file name is the last path segment of the URL, so a URL ending in /img/cat.png gives
        // cat.png. Both times start at 0, and the local path is a new file in CACHE_DIR named by
        // the note.
        Highlight entry = new Highlight(
                -1L,
                null,
                new File(remoteUrl).getName(),
                remoteUrl,
                0L,
                0L,
                null,
                note,
                localPath,
                null
        );
        Picture picture = fromRecord(entry);
        picture.setRemoteUrl(remoteUrl);
        return picture;
    }

    /**
     * Copies the record's values into the fields that every getter and comparison below reads.
     */
    @Override
    final void bind(Highlight entry, Object[] args) {
        id = entry.getHighlightId();
        pointId = entry.getPointId();
        fileName = entry.getFileName();
        remoteUrl = entry.getUrl();
        size = entry.getSize();
        modifiedTime = entry.getUpdatedTime();
        deletedTime = entry.getDeletedTime();
        localPath = entry.getLocalPath();
        entry.getTag();
        // Linked point and group are reduced to their own ids. A missing link leaves null, which
        // is what updatePoint and updateGroup compare against when passed null.
        linkedPointId = entry.getPoint() != null ? Long.valueOf(entry.getPoint().getLocalId()) : null;
        groupId = entry.getGroup() != null ? Long.valueOf(entry.getGroup().getBookId()) : null;
    }

    boolean updateGroup(Group group) {
        // Update group ID.
        Long id = group != null ? Long.valueOf(group.getId()) : null;
        // Compares boxed values, so null equals null. A current group 5 and a group with id 5
        // returns false and hands over nothing.
        if (Objects.equals(groupId, id)) return false;
        else {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    // The Book is fetched through the transaction's own realm at write time; a
                    // null group clears the link.
                    entry.setGroup(group != null
                            ? (Book) group.queryRealmObject(realm) : null);
                }
            });
            return true;
        }
    }

    boolean updatePoint(PointModel point) {
        // Update point ID.
        Long id = point != null ? Long.valueOf(point.getId()) : null;
        // Same pattern as updateGroup: a point with the already linked id returns false, and a
        // null point clears an existing link.
        if (Objects.equals(linkedPointId, id)) return false;
        else {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setPoint(point != null
                            ? (Trip) point.queryRealmObject(realm) : null);
                }
            });
            return true;
        }
    }

    boolean updateFromSocial(
            app.api.model.Picture socialPicture,
            PointModel point,
            Group group
        ) {
        if (socialPicture == null)
            throw new IllegalArgumentException("socialPicture == null");

        // Becomes true if any write or link change is handed over. The |= below keeps it true once
        // set.
        boolean result = false;

        // Update point ID.
        final long pointId = socialPicture.pointId;
        // Boxing the primitive id means a null stored pointId counts as different and gets
        // written.
        if (!Objects.equals(this.pointId, Long.valueOf(pointId))) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setPointId(Long.valueOf(pointId));
                }
            });
            result = true;
        }

        // Update filename.
        final String fileName = socialPicture.filename;
        if (!Objects.equals(this.fileName, fileName)) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setFileName(fileName);
                }
            });
            result = true;
        }

        // Update remote URL.
        final String remoteUrl = socialPicture.url;
        if (!Objects.equals(this.remoteUrl, remoteUrl)) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setUrl(remoteUrl);
                }
            });
            result = true;
        }

        // Update modified time.
        final long modifiedTime = socialPicture.updatedAt;
        if (!Objects.equals(Long.valueOf(this.modifiedTime), Long.valueOf(modifiedTime))) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setUpdatedTime(modifiedTime);
                }
            });
            result = true;
        }

        // Update source ID.
        final Long deletedAt = socialPicture.deletedAt;
        // A null from the server over a stored time counts as a change and writes null.
        if (!Objects.equals(deletedTime, deletedAt)) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setDeletedTime(deletedAt);
                }
            });
            result = true;
        }

        // Update point ID.
        long newPointId = point != null ? point.getId() : socialPicture.pointId;
        if (!Objects.equals(linkedPointId, Long.valueOf(newPointId)))
            result |= updatePoint(point != null
                    ? point : PointModel.findById(newPointId));

        // Update group ID.
        if (group != null) result |= updateGroup(group);

        // group is only applied when non-null, so unlike the point, a null group never clears an
        // existing link.
        return result;
    }

    boolean setLocalFile(File localFile) {
        if (localFile == null)
            throw new IllegalArgumentException("localFile == null");

        boolean result = false;

        // Check local-only state.
        boolean localOnly = getRemoteUrl() == null;

        // Update filename.
        final String fileName = localFile.getName();
        // Name and modified time follow the file only for local-only pictures; once a remote URL
        // is set they keep the remote values and only the path is tracked.
        if (localOnly && !Objects.equals(this.fileName, fileName)) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setFileName(fileName);
                }
            });
            result = true;
        }

        // Update modified time.
        final long modifiedTime = localFile.lastModified();
        if (localOnly && !Objects.equals(Long.valueOf(this.modifiedTime), Long.valueOf(modifiedTime))) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setUpdatedTime(modifiedTime);
                }
            });
            result = true;
        }

        // Update local path.
        final String localPath = localFile.getAbsolutePath();
        // The local path is written for every picture, local-only or not, whenever the absolute
        // path changed.
        if (!Objects.equals(this.localPath, localPath)) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setLocalPath(localPath);
                }
            });
            result = true;
        }

        return result;
    }

    boolean setRemoteUrl(String remoteUrl) {
        if (remoteUrl == null)
            throw new IllegalArgumentException("remoteUrl == null");

        boolean result = false;

        // Update remote URL.
        final String url = remoteUrl;
        // Only a differing URL is written; the method never clears a URL since null input throws.
        if (!Objects.equals(this.remoteUrl, url)) {
            addTransactionTask(new RealmTransaction<Highlight>() {
                @Override
                public void execute(io.realm.Realm realm, Highlight entry) {
                    entry.setUrl(url);
                }
            });
            result = true;
        }

        return result;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public File getLocalFile() {
        // Builds a new File from the stored path on each call.
        return new File(localPath);
    }

    @Override
    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    public boolean isLocalOnly() {
        // The same test setLocalFile uses to decide whether the file's name and time apply.
        return remoteUrl == null;
    }

    public boolean delete() {
        // The record is removed inside a transaction. The method returns true without checking
        // that the deletion ran.
        addTransactionTask(new RealmTransaction<Highlight>() {
            @Override
            public void execute(io.realm.Realm realm, Highlight entry) {
                entry.deleteFromRealm();
            }
        });

        return true;
    }

    public Long getGroupId() {
        return groupId;
    }

    public long getId() {
        return id;
    }

    public Long getPointId() {
        return pointId;
    }

    public long getLastModified() {
        return modifiedTime;
    }

    @Override
    public String toString() {
        // Null point or group ids print as null with %d, and Locale.ENGLISH keeps the digits ASCII
        // whatever the device locale.
        return String.format(
                Locale.ENGLISH,
                "picture[id: %d, pointId: %d, groupId: %d, localPath: %s, remoteUrl: %s]",
                Long.valueOf(getId()),
                getPointId(),
                getGroupId(),
                getLocalFile().getAbsolutePath(),
                getRemoteUrl()
        );
    }
}
