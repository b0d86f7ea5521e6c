/*
 * Generic-file cache entry that keeps a Bookmark row and in-memory copies of its fields. Lookups
 * go by local absolute path or by remote url and return either a record for the existing row with
 * changes queued, or a new record for an unsaved row (record id -1) with a random Base64 key. The
 * update methods compare incoming values with the bound copies and queue Realm transactions only
 * for fields that differ, reporting whether anything was queued.
 */
package com.alrivel.doweing.model2;

import android.util.Base64;

import com.alrivel.doweing.model3.Bookmark;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * File cache entry stored in a Bookmark row, with fields mapped as follows: pageId is the record
 * id, title the file name, url the remote url, startOffset the size, endOffset the last-modified
 * time, and localPath the local path.
 */
public class FileRecord extends CachedFile<Bookmark> {

    /**
     * These mirror the bound Bookmark and are written only in bind; queuing an update does not
     * change them.
     */
    private long recordId;
    private Long pointId;
    private String fileName;
    private String remoteUrl;
    private String localPath;
    private long size;
    private long lastModified;

    FileRecord(Bookmark obj) {
        // A pageId of -1 marks a row that has not been added yet. The row is keyed by its
        // "baseCode" field, whose value is taken from getBaseCode().
        super(obj.getRecordId() != -1, Bookmark.class, "baseCode", obj.getBaseCode(), obj);
    }

    static FileRecord fromRecord(Bookmark obj) {
        return new FileRecord(obj);
    }

    /**
     * Finds the first row whose localPath equals the file's absolute path; a hit gets
     * updateLocalInfo run against it, a miss yields a new unsaved record.
     */
    static FileRecord findByLocalFile(File localFile) {
        if (localFile == null)
            throw new IllegalArgumentException("localFile == null");

        Bookmark record = (Bookmark) RealmObserver.getRealm().where(Bookmark.class)
                .equalTo("localPath", localFile.getAbsolutePath())
                .findFirst();
        FileRecord fileRec = (record != null) ? FileRecord.fromRecord(record) : null;
        if (fileRec != null) {
            fileRec.updateLocalInfo(localFile);
        } else {
            fileRec = FileRecord.createFromLocalFile(localFile);
        }
        return fileRec;
    }

    /**
     * Matches on the exact url string; a found row is passed through updateRemoteUrl, a miss
     * builds a new record with the url already in its row.
     */
    static FileRecord findByRemoteUrl(String remoteUrl) {
        if (remoteUrl == null)
            throw new IllegalArgumentException("remoteUrl == null");

        Bookmark record = (Bookmark) RealmObserver.getRealm().where(Bookmark.class)
                .equalTo("url", remoteUrl).findFirst();
        FileRecord fileRec = (record != null) ? FileRecord.fromRecord(record) : null;
        if (fileRec != null) {
            fileRec.updateRemoteUrl(remoteUrl);
        } else {
            fileRec = FileRecord.createFromRemoteUrl(remoteUrl);
        }
        return fileRec;
    }

    private static FileRecord createFromLocalFile(File localFile) {
        if (localFile == null)
            throw new IllegalArgumentException("localFile == null");

        // The key is a random UUID string encoded with NO_WRAP so it carries no line break.
        String baseCode = Base64.encodeToString(UUID.randomUUID().toString().getBytes(),
                Base64.NO_WRAP);
        FileRecord fileRec = FileRecord.fromRecord(new Bookmark(-1, null,
                localFile.getName(), null,
                localFile.lastModified(), localFile.lastModified(), null,
                baseCode, localFile.getAbsolutePath()));
        // Runs on the fresh record too, so any difference between the built row and the file is
        // queued the same way as for a found row.
        fileRec.updateLocalInfo(localFile);
        return fileRec;
    }

    private static FileRecord createFromRemoteUrl(String remoteUrl) {
        if (remoteUrl == null)
            throw new IllegalArgumentException("remoteUrl == null");

        String baseCode = Base64.encodeToString(UUID.randomUUID().toString().getBytes(),
                Base64.NO_WRAP);
        // The cached copy sits in CACHE_DIR under the key alone, without an extension; the display
        // name is the url's last segment, e.g. "media/docs/report.pdf" gives "report.pdf", and
        // size and time start at 0.
        String localFilePath = new File(CACHE_DIR, baseCode).toString();
        FileRecord fileRec = FileRecord.fromRecord(new Bookmark(-1, null,
                new File(remoteUrl).getName(), remoteUrl,
                0, 0, null,
                baseCode, localFilePath));
        fileRec.updateRemoteUrl(remoteUrl);
        return fileRec;
    }

    @Override
    final void bind(Bookmark record, Object[] args) {
        recordId = record.getRecordId();
        pointId = record.getPointId();
        fileName = record.getFileName();
        remoteUrl = record.getUrl();
        size = record.getSize();
        lastModified = record.getLastModified();
        record.getCreatedAt();
        localPath = record.getLocalPath();
        if (record.getPoint() != null) {
            Long.valueOf(record.getPoint().getLocalId());
        }
    }

    /**
     * Returns true if at least one setter was queued; for a record with a remote url only the
     * local path is compared, so renaming such a file changes localPath but keeps the stored name.
     */
    boolean updateLocalInfo(File localFile) {
        if (localFile == null)
            throw new IllegalArgumentException("localFile == null");

        boolean shouldUpdate = false;
        boolean isRemote = (getRemoteUrl() != null);

        // Name and modification time are only tracked for files without a remote url
        final String name = localFile.getName();
        if (!isRemote && !Objects.equals(fileName, name)) {
            shouldUpdate = true;
            addTransactionTask(new RealmTransaction<Bookmark>() {
                @Override
                public void execute(io.realm.Realm realm, Bookmark obj) {
                    obj.setFileName(name);
                }
            });
        }
        final long modified = localFile.lastModified();
        // Objects.equals boxes both longs and compares values, so any timestamp difference,
        // earlier or later, queues an update.
        if (!isRemote && !Objects.equals(lastModified, modified)) {
            shouldUpdate = true;
            addTransactionTask(new RealmTransaction<Bookmark>() {
                @Override
                public void execute(io.realm.Realm realm, Bookmark obj) {
                    obj.setLastModified(modified);
                }
            });
        }
        final String absFilePath = localFile.getAbsolutePath();
        if (!Objects.equals(localPath, absFilePath)) {
            shouldUpdate = true;
            addTransactionTask(new RealmTransaction<Bookmark>() {
                @Override
                public void execute(io.realm.Realm realm, Bookmark obj) {
                    obj.setLocalPath(absFilePath);
                }
            });
        }

        return shouldUpdate;
    }

    /**
     * Compares only against the bound url; the field itself is left as it was until the row is
     * bound again.
     */
    boolean updateRemoteUrl(final String remoteUrl) {
        if (remoteUrl == null)
            throw new IllegalArgumentException("remoteUrl == null");

        boolean shouldUpdate = false;

        // Save remote url
        if (!Objects.equals(this.remoteUrl, remoteUrl)) {
            shouldUpdate = true;
            addTransactionTask(new RealmTransaction<Bookmark>() {
                @Override
                public void execute(io.realm.Realm realm, Bookmark obj) {
                    obj.setUrl(remoteUrl);
                }
            });
        }

        return shouldUpdate;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getId() {
        return recordId;
    }

    public Long getPointId() {
        return pointId;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public File getLocalFile() {
        return new File(localPath);
    }

    @Override
    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public boolean isLocalOnly() {
        // A null url marks a record that has never been linked to a remote copy.
        return remoteUrl == null;
    }

    @Override
    public String toString() {
        // A null pointId prints as "null" under %d.
        return String.format(Locale.ENGLISH, "file[id: %d, pointId: %d, " +
                        "localPath: %s, remoteUrl: %s]",
                getId(), getPointId(), getLocalFile().getAbsolutePath(), getRemoteUrl());
    }
}
