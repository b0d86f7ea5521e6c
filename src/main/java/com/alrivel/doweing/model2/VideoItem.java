/*
 * Maps a cached video file onto a Receipt record, covering server attachments, files already on
 * disk and bare remote URLs. The lookup factories find a Receipt by id, local path or url, wrap
 * it, and refresh it from the source. When no Receipt is found, createLocal or createRemote builds
 * a new one with id -1. bind copies the record's fields into plain fields. Each update method
 * compares a new value with those fields and queues a RealmTransaction only when the value
 * differs, returning whether anything was queued. getLocalFile, getRemoteUrl and isLocalOnly
 * implement CachedFile's file accessors.
 */
package com.alrivel.doweing.model2;

import android.util.Base64;

import com.alrivel.doweing.model3.Receipt;

import app.api.model.Attachment;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class VideoItem extends CachedFile<Receipt> {

	private long id;
	private Long ownerId;
	private Long pointId;
	private String fileName;
	private String localPath;
	private String remoteUrl;
	private long duration;
	private Integer categoryId;
	private Long deletedTime;
	private long lastModified;

	static VideoItem findById(long id) {
		// Realm access goes through RealmObserver.getRealm, so this lookup and the others throw
		// outside the main Realm thread or a RealmWorkerThread.
		RealmQuery<Receipt> query = RealmObserver.getRealm().where(Receipt.class);
		query.equalTo("id", Long.valueOf(id));
		Receipt receipt = query.findFirst();
		return receipt != null ? VideoItem.wrap(receipt) : null;
	}

	static VideoItem wrap(Receipt data) {
		return new VideoItem(data);
	}

	static VideoItem fromSocialVideo(Attachment socialVideo, PointModel parentPoint) {
		if (socialVideo == null) {
			throw new IllegalArgumentException("socialVideo == null");
		}

		// The cache name is the NO_WRAP Base64 of "video:" plus the attachment id, so the same
		// attachment always maps to the same file under CACHE_DIR. Local and remote videos use a
		// random UUID instead.
		String fsName = "video:" + socialVideo.id;
		String cacheName = android.util.Base64.encodeToString(fsName.getBytes(), android.util.Base64.NO_WRAP);
		String localPath = new File(CACHE_DIR, cacheName).toString();
		Receipt receipt = new Receipt(socialVideo.id, socialVideo.pointId, socialVideo.filename, socialVideo.url, socialVideo.createdAt, socialVideo.updatedAt, socialVideo.deletedAt, cacheName, localPath, null, null, null);
		VideoItem video = wrap(receipt);
		// The update pass runs right after wrapping. It checks point id, file name, url,
		// timestamps and the owner link against the attachment and queues a write for each one
		// that differs.
		video.updateFromSocialVideo(socialVideo, parentPoint);
		return video;
	}

	static VideoItem findByLocalFile(File localFile) {
		if (localFile == null) {
			throw new IllegalArgumentException("localFile == null");
		}

		Realm realm = RealmObserver.getRealm();
		RealmQuery<Receipt> query = realm.where(Receipt.class);
		// Matches on the absolute path, the same form that createLocal and updateFromLocalFile
		// store. A file reached through a relative path still finds its record.
		query.equalTo("localPath", localFile.getAbsolutePath());
		Receipt receipt = query.findFirst();
		VideoItem video = receipt != null ? wrap(receipt) : null;
		if (video != null) {
			video.updateFromLocalFile(localFile);
		} else {
			video = createLocal(localFile);
		}
		return video;
	}

	static VideoItem fromRemoteUrl(String remoteUrl) {
		if (remoteUrl == null) {
			throw new IllegalArgumentException("remoteUrl == null");
		}

		Realm realm = RealmObserver.getRealm();
		RealmQuery<Receipt> query = realm.where(Receipt.class);
		query.equalTo("url", remoteUrl);
		Receipt receipt = query.findFirst();
		VideoItem video = receipt != null ? wrap(receipt) : null;
		if (video != null) {
			video.updateRemoteUrl(remoteUrl);
		} else {
			video = createRemote(remoteUrl);
		}
		return video;
	}

	private static VideoItem createLocal(File localFile) {
		if (localFile == null) {
			throw new IllegalArgumentException("localFile == null");
		}

		String cacheName = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
		// Both timestamps come from the file's modification time, and the local path is the file's
		// absolute path. The file is tracked where it is, not under CACHE_DIR.
		Receipt receipt = new Receipt(-1L, null, localFile.getName(), null, localFile.lastModified(), localFile.lastModified(), null, cacheName, localFile.getAbsolutePath(), null, null, null);
		VideoItem video = wrap(receipt);
		video.updateFromLocalFile(localFile);
		return video;
	}

	private static VideoItem createRemote(String remoteUrl) {
		if (remoteUrl == null) {
			throw new IllegalArgumentException("remoteUrl == null");
		}

		String cacheName = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
		String localPath = new File(CACHE_DIR, cacheName).toString();
		// The file name is the last path segment of the URL, so "a/b/clip.mp4" gives "clip.mp4".
		// Timestamps start at 0, and the local path points into CACHE_DIR.
		Receipt receipt = new Receipt(-1L, null, new File(remoteUrl).getName(), remoteUrl, 0L, 0L, null, cacheName, localPath, null, null, null);
		VideoItem video = wrap(receipt);
		video.updateRemoteUrl(remoteUrl);
		return video;
	}

	VideoItem(Receipt receipt) {
		// createLocal and createRemote give their records id -1, so the first flag passed up is
		// false for them and true for any other id. Records are keyed by baseCode.
		super(receipt.getLocalId() != -1, Receipt.class, "baseCode", receipt.getBaseCode(), receipt);
	}

	@Override
	final void bind(Receipt receipt, Object[] params) {
		id = receipt.getLocalId();
		pointId = receipt.getPointId();
		fileName = receipt.getFileName();
		remoteUrl = receipt.getUrl();
		duration = receipt.getCreatedAt();
		lastModified = receipt.getUpdatedAt();
		deletedTime = receipt.getDeletedTime();
		localPath = receipt.getLocalPath();
		categoryId = receipt.getCategoryId();

		receipt.getReference();
		receipt.getRate();

		// ownerId is the linked point's local id, or null when no point is linked. updateOwner and
		// updateFromSocialVideo compare against it.
		ownerId = receipt.getPoint() != null ? receipt.getPoint().getLocalId() : null;
	}

	public void setCategoryId(final Integer categoryId) {
		addTransactionTask(new RealmTransaction<Receipt>() {
			@Override
			public void execute(Realm realm, Receipt receipt) {
				receipt.setCategoryId(categoryId);
			}
		});
	}

	boolean updateOwner(final PointModel point) {
		boolean updated = false;
		
		// A null point unlinks the video. The link itself is resolved inside the transaction,
		// using the realm that the transaction runs in.
		final Long newOwnerId = point != null ? point.getId() : null;
		if (!Objects.equals(ownerId, newOwnerId)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setPoint(point != null ? point.queryRealmObject(realm) : null);
				}
			});
		}

		return updated;
	}

	boolean updateFromSocialVideo(Attachment socialVideo, PointModel parentPoint) {
		if (socialVideo == null) {
			throw new IllegalArgumentException("socialVideo == null");
		}
		
		boolean updated = false;

		final long newPointId = socialVideo.pointId;
		// newPointId is boxed for the comparison, so a null pointId always counts as a change.
		if (!Objects.equals(pointId, newPointId)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setPointId(newPointId);
				}
			});
		}

		final String newFileName = socialVideo.filename;
		if (!Objects.equals(fileName, newFileName)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setFileName(newFileName);
				}
			});
		}

		final String newRemoteUrl = socialVideo.url;
		if (!Objects.equals(remoteUrl, newRemoteUrl)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setUrl(newRemoteUrl);
				}
			});
		}

		final long newLastModified = socialVideo.updatedAt;
		if (!Objects.equals(lastModified, newLastModified)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setUpdatedAt(newLastModified);
				}
			});
		}

		final Long newDeletedTime = socialVideo.deletedAt;
		if (!Objects.equals(deletedTime, newDeletedTime)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setDeletedTime(newDeletedTime);
				}
			});
		}

		// Without a parent point, the attachment's pointId is taken as the owner id, and
		// PointModel.findById looks up that point.
		final long newOwnerId = parentPoint != null ? parentPoint.getId() : socialVideo.pointId;
		if (!Objects.equals(ownerId, newOwnerId)) {
			// updateOwner sits before the OR, so it always runs and queues its task even when
			// earlier fields have already changed.
			updated = updateOwner(parentPoint != null ? parentPoint : PointModel.findById(newOwnerId)) || updated;
		}

		return updated;
	}

	boolean updateFromLocalFile(File localFile) {
		if (localFile == null) {
			throw new IllegalArgumentException("localFile == null");
		}

		boolean updated = false;

		// A video with a remote url keeps the server's file name and modification time. For such a
		// video, only a changed local path is queued.
		boolean useName = true;
		String remoteUrl = getRemoteUrl();
		if (remoteUrl != null) {
			useName = false;
		}

		final String newName = localFile.getName();
		if (useName && !Objects.equals(fileName, newName)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setFileName(newName);
				}
			});
		}

		final long newLastModified = localFile.lastModified();
		// File.lastModified returns 0 for a missing file, and that 0 is queued as the new time if
		// it differs from the stored one.
		if (useName && !Objects.equals(lastModified, newLastModified)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setUpdatedAt(newLastModified);
				}
			});
		}

		final String newLocalPath = localFile.getAbsolutePath();
		if (!Objects.equals(localPath, newLocalPath)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setLocalPath(newLocalPath);
				}
			});
		}

		return updated;
	}

	boolean updateRemoteUrl(final String remoteUrl) {
		if (remoteUrl == null) {
			throw new IllegalArgumentException("remoteUrl == null");
		}
		
		boolean updated = false;

		if (!Objects.equals(this.remoteUrl, remoteUrl)) {
			updated = true;
			addTransactionTask(new RealmTransaction<Receipt>() {
				@Override
				public void execute(Realm realm, Receipt receipt) {
					receipt.setUrl(remoteUrl);
				}
			});
		}

		return updated;
	}

	// Getters
	@Override
	public long getSize() {
		return duration;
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
		return remoteUrl == null;
	}

	public boolean delete() {
		// Deletion is queued like any other change, and true is returned whatever happens.
		addTransactionTask(new RealmTransaction<Receipt>() {
			@Override
			public void execute(Realm realm, Receipt receipt) {
				receipt.deleteFromRealm();
			}
		});
		return true;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public long getId() {
		return id;
	}

	public Long getPointId() {
		return pointId;
	}

	public long getLastModified() {
		return lastModified;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "video[id: %d, pointId: %d, localPath: %s, remoteUrl: %s]",
			getId(), getPointId(), getLocalFile().getAbsolutePath(), getRemoteUrl());
	}
}
