/*
 * Maps stored Session records to cached audio files and keeps them in step with AudioRecord
 * entries from the API, with local files and with remote URLs. The static finders look a record up
 * by id, by local path or by URL. For a path or URL they refresh a found record or create a new
 * one, so those two never return null. Each new record gets a base64 code that serves as the
 * holder key, and, where needed, a cache path built from it. The update methods compare incoming
 * values with the fields bind cached and add one transaction task per difference.
 */
package com.alrivel.doweing.model2;

import android.util.Base64;

import app.api.model.AudioRecord;

import com.alrivel.doweing.model3.Trip;

import io.realm.RealmQuery;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Wraps a stored Session record as a cached audio file. Field names here differ from the record's
 * getters (url is read from getTitle, the local path from getColor), so bind is the one
 * place that maps them.
 */
public class AudioItem extends CachedFile<com.alrivel.doweing.model3.Session> {
    /**
     * Server-side point id stored on the record. It is separate from linkedPointId, which is the
     * local id of the linked point record.
     */
    private Long pointId;
    private String fileName, remoteUrl, localPath;
    private long size;
    private long lastModified;
    /**
     * -1 for records built by createLocal or createRemote.
     */
    private long audioId;
    private Integer range;
    private Long deletedTime;
    private Long linkedPointId;

    /**
     * Returns null when no Session has the id. All records from createLocal and createRemote carry
     * id -1, so a lookup by -1 gets whichever of them findFirst returns.
     */
    static AudioItem findById(long audioId) {
        AudioItem audio = null;

        RealmQuery<com.alrivel.doweing.model3.Session> query =
                RealmObserver.getRealm().where(com.alrivel.doweing.model3.Session.class);
        query.equalTo("id", audioId);
        com.alrivel.doweing.model3.Session realmAudio = query.findFirst();
        if (realmAudio != null) audio = wrap(realmAudio);

        return audio;
    }

    static AudioItem wrap(com.alrivel.doweing.model3.Session realmAudio) {
        return new AudioItem(realmAudio);
    }

    static AudioItem fromSocialAudio(AudioRecord socialAudio, PointModel point) {
        if (socialAudio == null) throw new IllegalArgumentException("socialAudio == null");

        // The code depends only on the audio id, so the same id always yields the same code and
        // cache path. getBytes uses the platform default charset.
        String code = Base64.encodeToString(("audio:" + socialAudio.id).getBytes(), Base64.NO_WRAP);
        String localPath = new File(CACHE_DIR, code).toString();
        com.alrivel.doweing.model3.Session realmSession = new com.alrivel.doweing.model3.Session(
                socialAudio.id, socialAudio.pointId, socialAudio.filename, socialAudio.url,
                socialAudio.createdAt, socialAudio.updatedAt, socialAudio.deletedAt,
                code, localPath, null
        );
        AudioItem audio = wrap(realmSession);
        // Runs the update pass so that the point link gets set, using point or, when point is
        // null, a lookup by the record's pointId.
        audio.updateFromSocial(socialAudio, point);

        return audio;
    }

    /**
     * Matches on the absolute path, which is the form createLocal and updateLocal store, so a
     * relative File still finds its record.
     */
    static AudioItem findByLocalFile(File localFile) {
        if (localFile == null) throw new IllegalArgumentException("localFile == null");

        AudioItem audio = null;

        RealmQuery<com.alrivel.doweing.model3.Session> query =
                RealmObserver.getRealm().where(com.alrivel.doweing.model3.Session.class);
        query.equalTo("localPath", localFile.getAbsolutePath());
        com.alrivel.doweing.model3.Session realmAudio = query.findFirst();
        if (realmAudio != null) audio = wrap(realmAudio);

        if (audio != null) audio.updateLocal(localFile);
        else audio = createLocal(localFile);

        return audio;
    }

    /**
     * Never returns null: an unknown URL gets a new record from createRemote.
     */
    static AudioItem findByRemoteUrl(String url) {
        if (url == null) throw new IllegalArgumentException("remoteUrl == null");

        AudioItem audio = null;

        RealmQuery<com.alrivel.doweing.model3.Session> query = RealmObserver.getRealm().where(com.alrivel.doweing.model3.Session.class);
        query.equalTo("url", url);
        com.alrivel.doweing.model3.Session realmAudio = query.findFirst();
        if (realmAudio != null) audio = wrap(realmAudio);

        if (audio != null) audio.updateRemote(url);
        else audio = createRemote(url);

        return audio;
    }

    private static AudioItem createLocal(File localFile) {
        if (localFile == null) throw new IllegalArgumentException("localFile == null");

        // A random UUID gives each local-only record a distinct code, since there is no server id
        // to derive one from.
        String code = Base64.encodeToString(
                UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
        // Id -1 and a null URL mark the record as local only. The file's name, its last-modified
        // time (used for both timestamps) and its absolute path fill the rest.
        com.alrivel.doweing.model3.Session realmSession = new com.alrivel.doweing.model3.Session(
                -1,
                null,
                localFile.getName(),
                null,
                localFile.lastModified(),
                localFile.lastModified(),
                null,
                code,
                localFile.getAbsolutePath(),
                null
        );
        AudioItem audio = wrap(realmSession);
        audio.updateLocal(localFile);

        return audio;
    }

    private static AudioItem createRemote(String remoteUrl) {
        if (remoteUrl == null) throw new IllegalArgumentException("remoteUrl == null");

        String code = Base64.encodeToString(
                UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
        // The local path points into CACHE_DIR under the random code, and both timestamps start at
        // 0.
        String localPath = new File(CACHE_DIR, code).toString();
        // The file name is the last segment of the URL through File.getName; a URL ending in
        // /tours/intro.mp3 gives intro.mp3.
        com.alrivel.doweing.model3.Session realmSession = new com.alrivel.doweing.model3.Session(
                -1,
                null,
                new File(remoteUrl).getName(),
                remoteUrl,
                0,
                0,
                null,
                code,
                localPath,
                null
        );
        AudioItem audio = wrap(realmSession);
        audio.updateRemote(remoteUrl);

        return audio;
    }

    /**
     * Caches every record field the update methods compare against, plus the linked point's local
     * id, or null when no point is linked.
     */
    @Override
    void bind(com.alrivel.doweing.model3.Session realmAudio, Object[] args) {
        this.audioId = realmAudio.getId();
        this.pointId = realmAudio.getPointId();
        this.fileName = realmAudio.getFileName();
        this.remoteUrl = realmAudio.getUrl();
        this.size = realmAudio.getSize();
        this.lastModified = realmAudio.getLastModified();
        this.deletedTime = realmAudio.getDeletedTime();
        this.localPath = realmAudio.getLocalPath();
        this.range = realmAudio.getRange();
        this.linkedPointId = (realmAudio.getPoint() != null) ? realmAudio.getPoint().getLocalId() : null;
    }

    AudioItem(com.alrivel.doweing.model3.Session realmAudio) {
        // The first argument is true only for records with a real id and false for the id -1
        // records from createLocal and createRemote. The holder keys every record by baseCode, so
        // records that share id -1 stay distinct.
        super(realmAudio.getId() != -1L, com.alrivel.doweing.model3.Session.class, "baseCode",
                realmAudio.getBaseCode(), realmAudio);
    }

    /**
     * Returns true without checking anything; the deletion itself happens inside the transaction
     * task.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
            @Override
            public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                realmObject.deleteFromRealm();
            }
        });
        return true;
    }

    /**
     * Adds a task even when the range equals the cached one, and passes a null range through to
     * the record.
     */
    public void setRange(Integer range) {
        addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
            @Override
            public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                realmObject.setRange(range);
            }
        });
    }

    /**
     * Compares the point's id with the cached linkedPointId. A null point unlinks the audio.
     */
    boolean updateLinkedPoint(final PointModel point) {
        boolean changed = false;

        Long linkedPointId = (point != null) ? point.getId() : null;

        if (!Objects.equals(this.linkedPointId, linkedPointId)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    Trip realmPoint = (point != null) ? point.queryRealmObject(realm) : null;
                    realmObject.setPoint(realmPoint);
                }
            });
        }

        return changed;
    }

    /**
     * Each field that differs from the cached value adds its own transaction task. The cached
     * fields stay unchanged until bind runs again.
     */
    boolean updateFromSocial(AudioRecord socialAudio, PointModel point) {
        if (socialAudio == null) throw new IllegalArgumentException("socialAudio == null");

        boolean changed = false;

        // The API's pointId is boxed for the comparison, so a null cached pointId always counts as
        // a change.
        long pointId = socialAudio.pointId;
        if (!Objects.equals(this.pointId, pointId)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setPointId(pointId);
                }
            });
        }

        String fileName = socialAudio.filename;
        if (!Objects.equals(this.fileName, fileName)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setFileName(fileName);
                }
            });
        }


        String remoteUrl = socialAudio.url;
        if (!Objects.equals(this.remoteUrl, remoteUrl)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setUrl(remoteUrl);
                }
            });
        }

        long lastModified = socialAudio.updatedAt;
        if (!Objects.equals(this.lastModified, lastModified)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setLastModified(lastModified);
                }
            });
        }

        Long deletedTime = socialAudio.deletedAt;
        if (!Objects.equals(this.deletedTime, deletedTime)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setDeletedTime(deletedTime);
                }
            });
        }

        // Without a point argument, the API's pointId is the id to compare, and the point is
        // fetched with PointModel.findById. If that lookup yields null, updateLinkedPoint unlinks
        // the audio.
        Long linkedPointId = (point != null) ? point.getId() : socialAudio.pointId;

        if (!Objects.equals(this.linkedPointId, linkedPointId)) {
            changed |= updateLinkedPoint(point != null ? point : PointModel.findById(linkedPointId));
        }

        return changed;
    }

    boolean updateLocal(File localFile) {
        if (localFile == null) throw new IllegalArgumentException("localFile == null");

        boolean changed = false;

        // Only records with no remote URL take their name and timestamp from the file. For
        // downloaded records those fields come from the API in updateFromSocial, and only the path
        // is refreshed here.
        boolean cached = getRemoteUrl() == null;

        final String fileName = localFile.getName();
        if (cached && !Objects.equals(this.fileName, fileName)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setFileName(fileName);
                }
            });
        }

        final long lastModified = localFile.lastModified();
        if (cached && !Objects.equals(this.lastModified, lastModified)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setLastModified(lastModified);
                }
            });
        }

        String localPath = localFile.getAbsolutePath();
        // The path is compared for every record, so a file at a new location updates localPath.
        if (!Objects.equals(this.localPath, localPath)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setLocalPath(localPath);
                }
            });
        }

        return changed;
    }

    boolean updateRemote(String remoteUrl) {
        // Null is rejected, so this method cannot clear a URL and turn a record into a local-only
        // one.
        if (remoteUrl == null) throw new IllegalArgumentException("remoteUrl == null");

        boolean changed = false;

        if (!Objects.equals(this.remoteUrl, remoteUrl)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Session>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Session realmObject) {
                    realmObject.setUrl(remoteUrl);
                }
            });
        }

        return changed;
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
        return new File(localPath);
    }

    @Override
    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    public boolean isLocalOnly() {
        // This is the same test updateLocal uses to decide whether the file supplies the name and
        // timestamp.
        return remoteUrl == null;
    }

    public Long getPointId() {
        return pointId;
    }

    public long getAudioId() {
        return audioId;
    }

    public Integer getRange() {
        return range;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        // A null pointId prints as null under %d.
        return String.format(Locale.ENGLISH,
                "audio[id: %d, pointId: %d, localPath: %s, remoteUrl: %s]",
                getAudioId(),
                getPointId(),
                getLocalFile().getAbsolutePath(),
                getRemoteUrl()
        );
    }
}
