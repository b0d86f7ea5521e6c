/*
 * Keeps an in-memory snapshot of one Section row (ids, text, type, attachment, send state, and
 * linked user and group) on top of RealmObjectHolder. Instances come from findById, query, create
 * for a locally written message, or createFromSocial for a server notification. The update methods
 * never touch the snapshot fields themselves. They compare incoming values with the snapshot and
 * queue one RealmTransaction per difference on the current RealmWorkerThread, and bind refreshes
 * the fields when the Runnable from flushTasks runs. An unmanaged Section queues work in the
 * constructor, so create and createFromSocial must run on a RealmWorkerThread.
 */
package com.alrivel.doweing.model2;

import app.api.model.Notification2;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.enums.ItemType;
import com.alrivel.doweing.enums.MediaType;
import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.query.FlagFilter;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Bookmark;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Highlight;
import com.alrivel.doweing.model3.Receipt;
import com.alrivel.doweing.model3.Section;
import com.alrivel.doweing.model3.Session;
import io.realm.RealmQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class Message2 extends RealmObjectHolder<Section> {

    /**
     * Value of the "id" column and the holder's primary value; create makes it negative.
     */
    private long messageId;

    /**
     * Copied from the row's userId column; it can differ from parentUserId, which comes from the
     * linked user object.
     */
    private Long userId;

    private Long groupId;

    private boolean announcement;

    private EventType type;

    private String content;

    private Long targetId;

    /**
     * Parsed from the stored resource type string; toString switches on it to name the targetId.
     */
    private ItemType category;

    /**
     * At most one attachment kind is kept, chosen in bind.
     */
    private CachedFile attachment;

    private long createdAt;

    private long updatedAt;

    /**
     * Stored in the row as the enum ordinal, so reordering SendStatus changes what existing rows
     * mean.
     */
    private SendStatus sendState;

    /**
     * Local id of the linked Driver; null when the row has no user link. updateUser and syncWith
     * compare against it.
     */
    private Long parentUserId;

    /**
     * Book id of the linked group; null when the row has no group link.
     */
    private Long parentGroupId;

    /**
     * Computed in bind against the owner id at that moment; it is not recomputed if the owner
     * changes later.
     */
    private boolean own;

    Message2(Section section) {
        // The section id is the Long primary value that queryRealmObject looks up under the "id"
        // field.
        super(Section.class, "id", section.getSectionId(), section);
    }

    /**
     * Looks up a managed row in the realm from RealmObserver.getRealm() and returns null when no
     * row has that id.
     */
    static Message2 findById(long messageId) {
        RealmQuery<Section> query = RealmObserver.getRealm().where(Section.class);
        query.equalTo("id", messageId);
        Section section = query.findFirst();
        return section != null ? wrap(section) : null;
    }

    /**
     * Builds an unmanaged TEXT message with no resource or attachment. The Section is not written
     * here: wrapping it queues it on the current RealmWorkerThread, and the user and group links
     * are added when those tasks are flushed.
     */
    public static Message2 create(long userId, long groupId, boolean announcement,
                                  String content, SendStatus status,
                                  final UserItem user, final Group group) {
        if (status == null) throw new IllegalArgumentException("sendState == null");
        long now = System.currentTimeMillis();
        // The id is the negated creation time, so a message made at 1500 ms gets id -1500. created
        // and updated times start equal.
        Message2 message = wrap(new Section(-now, userId, groupId, announcement, EventType.TEXT.getValue(),
                                            content, null, null, now, now, status.ordinal()));
        // Links are resolved inside the transaction because only objects queried from that realm
        // can be set on a managed Section.
        message.addTransactionTask(new RealmTransaction<Section>() {
            @Override
            public void execute(io.realm.Realm realm, Section section) {
                if (user != null) section.setUser((Driver) user.queryRealmObject(realm));
                if (group != null) section.setGroup((Book) group.queryRealmObject(realm));
            }
        });
        return message;
    }

    static Message2 wrap(Section section) {
        return new Message2(section);
    }

    /**
     * Narrows already-fetched results with optional filters and wraps each remaining row. A null
     * result set gives an empty list, and a null filter is replaced by a default-built one.
     */
    static ArrayList<Message2> query(io.realm.RealmResults<Section> realmResults, FlagFilter filter) {
        ArrayList<Message2> list = new ArrayList<>();
        if (realmResults == null) return list;
        if (filter == null) filter = new FlagFilter.Builder().build();
        RealmQuery<Section> query = realmResults.where();
        // With no owner id known, the own filter is skipped and every user's rows are kept.
        if (filter.getOwn() != null) {
            Long userId = SocialEnvironment.getInstance().getOwnerId();
            if (userId != null) {
                if (filter.getOwn()) query.equalTo("userId", userId);
                else query.notEqualTo("userId", userId);
            }
        }
        // A null announcement flag means both announcement and normal messages are kept.
        if (filter.getAnnouncement() != null) query.equalTo("isAnnouncement", filter.getAnnouncement());
        for (Section user : query.findAll()) list.add(wrap(user));
        return list;
    }

    /**
     * The row starts as SUCCESS because it already exists on the server. syncWith then compares
     * the new snapshot with the same notification, so in practice only the attachment URL and the
     * user and group links, which the constructor leaves empty, are queued as changes.
     */
    static Message2 createFromSocial(Notification2 social, final UserItem user, final Group group) {
        if (social == null) throw new IllegalArgumentException("socialMessage == null");
        Message2 message = wrap(new Section(social.id, social.userId, social.groupId, social.isAnnouncement,
                social.type, social.content, social.resourceType, social.resourceId, social.createdAt, social.updatedAt,
                SendStatus.SUCCESS.ordinal()));
        message.syncWith(social, user, group);
        return message;
    }

    /**
     * The new state reaches the row, and getSendState, only after the queued task is flushed and
     * the snapshot rebound.
     */
    public void updateSendState(final SendStatus status) {
        addTransactionTask(new RealmTransaction<Section>() {
            @Override
            public void execute(io.realm.Realm realm, Section section) {
                section.setSendState(status.ordinal());
            }
        });
    }

    /**
     * Refreshes every snapshot field from the row; called from the constructor and from the
     * Runnable returned by flushTasks.
     */
    @Override
    void bind(Section section, Object[] args) {
        this.messageId = section.getSectionId();
        this.userId = section.getUserId();
        this.groupId = section.getGroupId();
        this.announcement = section.isAnnouncement();
        this.type = EventType.fromValue(section.getType());
        this.content = section.getContent();
        this.category = ItemType.fromValue(section.getResourceType());
        this.targetId = section.getResourceId();
        // Picture, audio, video and file are checked in that order, and the first non-null one
        // wins.
        this.attachment = section.getPicture() != null ? Picture.fromRecord(section.getPicture()) :
                          section.getAudio() != null       ? AudioItem.wrap(section.getAudio()) :
                          section.getVideo() != null   ? VideoItem.wrap(section.getVideo()) :
                          section.getFile() != null  ? FileRecord.fromRecord(section.getFile()) : null;
        this.createdAt = section.getCreatedTime();
        this.updatedAt = section.getUpdatedTime();
        // Relies on the stored value being a valid ordinal; any other value throws
        // ArrayIndexOutOfBoundsException.
        this.sendState = SendStatus.values()[section.getSendState()];
        this.parentUserId = section.getUser() != null ? section.getUser().getLocalId() : null;
        this.parentGroupId = section.getGroup() != null ? section.getGroup().getBookId() : null;
        Long ownerId = SocialEnvironment.getInstance().getOwnerId();
        // If no owner id is known, no message counts as own.
        this.own = ownerId != null && Objects.equals(ownerId, this.userId);
    }

    /**
     * Queues a link change only when the group id differs from the cached parentGroupId. Passing
     * null when a group is linked clears the link, and passing null when none is linked does
     * nothing. Returns whether a task was queued.
     */
    boolean updateGroup(final Group group) {
        boolean updated = false;
        Long parentGroupId = group != null ? group.getId() : null;
        if (!Objects.equals(this.parentGroupId, parentGroupId)) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setGroup(group != null ? (Book) group.queryRealmObject(realm) : null);
                }
            });
            updated = true;
        }
        return updated;
    }

    /**
     * Same pattern as updateGroup. It compares user.getUserId() with the cached parentUserId and
     * returns true only when a task was queued.
     */
    boolean updateUser(final UserItem user) {
        boolean updated = false;
        Long userId = user != null ? user.getUserId() : null;
        if (!Objects.equals(this.parentUserId, userId)) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setUser(user != null ? (Driver) user.queryRealmObject(realm) : null);
                }
            });
            updated = true;
        }
        return updated;
    }

    /**
     * Compares each notification field with the snapshot and queues a setter task for each one
     * that differs, returning true if anything was queued. The snapshot does not change until
     * flush and rebind, so calling this twice before a flush queues the same tasks twice.
     */
    boolean syncWith(Notification2 socialMessage, UserItem user, Group group) {
        if (socialMessage == null) throw new IllegalArgumentException("socialMessage == null");

        boolean updated = false;

        final long socialUserId = socialMessage.userId;
        if (!Objects.equals(this.userId, socialUserId)) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setUserId(socialUserId);
                }
            });
            updated = true;
        }

        final long socialGroupId = socialMessage.groupId;
        if (!Objects.equals(this.groupId, socialGroupId)) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setGroupId(socialGroupId);
                }
            });
            updated = true;
        }

        final boolean socialAnnouncement = socialMessage.isAnnouncement;
        if (!Objects.equals(this.announcement, socialAnnouncement)) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setAnnouncement(socialAnnouncement);
                }
            });
            updated = true;
        }

        final String socialType = socialMessage.type;
        // Compared as EventType values, but the raw string is stored, so two strings that map to
        // the same EventType queue no change.
        if (!Objects.equals(this.type, EventType.fromValue(socialType))) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setType(socialType);
                }
            });
            updated = true;
        }

        final String socialContent = socialMessage.content;
        if (!Objects.equals(this.content, socialContent)) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setContent(socialContent);
                }
            });
            updated = true;
        }

        final String socialResourceType = socialMessage.resourceType;
        // Same as type: compared as ItemType, stored as the raw string.
        if (!Objects.equals(this.category, ItemType.fromValue(socialResourceType))) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setResourceType(socialResourceType);
                }
            });
            updated = true;
        }

        final Long socialResourceId = socialMessage.resourceId;
        if (!Objects.equals(this.targetId, socialResourceId)) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setResourceId(socialResourceId);
                }
            });
            updated = true;
        }

        final String socialUrl = socialMessage.url;
        // Only the remote URL is compared. A message with no attachment compares as null, so a
        // null URL on both sides queues nothing.
        if (!Objects.equals(this.attachment != null ? this.attachment.getRemoteUrl() : null, socialUrl)) {
            // The media kind comes from the file-name part of the URL. A URL whose kind matches
            // none of the four leaves every holder null, so the task clears all links.
            MediaType mediaType = socialUrl != null ? CachedFile.detectMediaType(new File(socialUrl).getName()) : null;
            final Picture picture   = socialUrl != null && mediaType == MediaType.PICTURE ? Picture.getOrCreateRemote(socialUrl) : null;
            final AudioItem audio   = socialUrl != null && mediaType == MediaType.AUDIO   ? AudioItem.findByRemoteUrl(socialUrl)  : null;
            final VideoItem video   = socialUrl != null && mediaType == MediaType.VIDEO   ? VideoItem.fromRemoteUrl(socialUrl)    : null;
            final FileRecord file   = socialUrl != null && mediaType == MediaType.FILE    ? FileRecord.findByRemoteUrl(socialUrl) : null;

            // All four links are set together, so choosing one attachment clears any previous
            // attachment of another kind.
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setPicture(picture != null   ? (Highlight) picture.queryRealmObject(realm) : null);
                    section.setAudio(audio != null       ? (Session) audio.queryRealmObject(realm) : null);
                    section.setVideo(video != null   ? (Receipt) video.queryRealmObject(realm) : null);
                    section.setFile(file != null   ? (Bookmark) file.queryRealmObject(realm) : null);
                }
            });
            updated = true;
        }

        final long socialUpdatedAt = socialMessage.updatedAt;
        // createdAt is never synced; only the update time follows the server.
        if (!Objects.equals(this.updatedAt, socialUpdatedAt)) {
            addTransactionTask(new RealmTransaction<Section>() {
                @Override
                public void execute(io.realm.Realm realm, Section section) {
                    section.setUpdatedTime(socialUpdatedAt);
                }
            });
            updated = true;
        }

        // With no user given, the message's own userId is used.
        long socialReplyUserId = user != null ? user.getUserId() : socialMessage.userId;
        // Example: with user null, notification userId 7 and a cached parentUserId of 5, the user
        // is looked up by 7 and updateUser queues the relink.
        if (!Objects.equals(this.parentUserId, socialReplyUserId)) {
            // A null result from the lookup clears the user link.
            updated |= updateUser(user != null ? user : UserItem.findByIdWithGroup(socialReplyUserId, null));
        }

        // Mirrors the user case: an explicit group wins, otherwise the notification's groupId is
        // looked up. A failed lookup passes null, which clears the group link.
        long socialSharedId = group != null ? group.getId() : socialMessage.groupId;
        if (!Objects.equals(this.parentGroupId, socialSharedId)) {
            updated |= updateGroup(group != null ? group : Group.findById(socialSharedId, null));
        }

        return updated;
    }


    /**
     * Only queues the row's deletion and returns true without checking anything. Once deleted, the
     * object is invalid, so flushTasks skips any later task and the rebind Runnable does nothing.
     */
    public boolean recall() {
        addTransactionTask(new RealmTransaction<Section>() {
            @Override
            public void execute(io.realm.Realm realm, Section section) {
                section.deleteFromRealm();
            }
        });
        return true;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public CachedFile getAttachment() {
        return attachment;
    }

    public Long getGroupId() {
        return groupId;
    }

    public long getMessageId() {
        return messageId;
    }

    public EventType getType() {
        return type;
    }

    public Long getTargetId() {
        return targetId;
    }

    public ItemType getCategory() {
        return category;
    }

    public SendStatus getSendState() {
        return sendState;
    }

    public Long getUserId() {
        return userId;
    }

    public boolean isAnnouncement() {
        return announcement;
    }

    public boolean isOwn() {
        return own;
    }

    @Override
    public String toString() {
        // The target id is printed only for POINT, ROUTE and DRAWING, each under its own label;
        // every other category omits it.
        switch (getCategory()) {
            case POINT:return String.format(Locale.ENGLISH, "message[id: %d, userId: %d, groupId: %d, pointId: %d, content: %s, isOwn: %b]",
                                            getMessageId(), getUserId(), getGroupId(), getTargetId(), getContent(), isOwn());
            case ROUTE:return String.format(Locale.ENGLISH, "message[id: %d, userId: %d, groupId: %d, routeId: %d, content: %s, isOwn: %b]",
                                            getMessageId(), getUserId(), getGroupId(), getTargetId(), getContent(), isOwn());
            case DRAWING:return String.format(Locale.ENGLISH,"message[id: %d, userId: %d, groupId: %d, drawingId: %d, content: %s, isOwn: %b]",
                                            getMessageId(), getUserId(), getGroupId(), getTargetId(), getContent(), isOwn());
            default:return String.format(Locale.ENGLISH,"message[id: %d, userId: %d, groupId: %d, content: %s, isOwn: %b]",
                                            getMessageId(), getUserId(), getGroupId(), getContent(), isOwn());
        }
    }
}
