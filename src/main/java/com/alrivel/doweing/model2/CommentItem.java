/*
 * Wraps a Profile2 Realm row as a comment. bind copies the row's columns into fields, plus the
 * local ids of its linked author, point and post. The update methods compare incoming server
 * values with those fields and queue one RealmTransaction per differing column through
 * addTransactionTask, returning whether anything was queued; the fields themselves are not changed
 * there. fromRealm returns a CheckInComment when the content parses as JSON that
 * CheckInComment.isCheckIn accepts, and a plain CommentItem otherwise. fromSocialComment builds an
 * unmanaged Profile2 from a server Comment, then reconciles it through updateFromSocial so the
 * user and target links get queued.
 */
package com.alrivel.doweing.model2;

import app.api.model.Comment;
import com.alrivel.doweing.enums.PostTarget;
import com.alrivel.doweing.model3.Profile2;
import io.realm.RealmQuery;
import io.realm.Realm;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches one comment read from a Profile2 row: its user id, target type and id, content, and
 * created, updated and deleted times.
 */
public class CommentItem extends RealmObjectHolder<Profile2> {

    private Long targetId; //Point/Post id
    /**
     * Author's user id column, not the linked author's local id, which is kept in ownerId.
     */
    private Long userId;
    private PostTarget type;
    private String content;
    private long createdTime;
    private long commentId;
    private long updatedTime;
    /**
     * Boxed so that an absent deletion time stays null; compared with Objects.equals, so null on
     * both sides means unchanged.
     */
    private Long deletedTime;

    // extra
    private Long ownerId;
    private Long pointRef; //PointModel
    private Long postRef; //Post
    /**
     * True only when a signed-in owner id exists and equals userId, decided once in bind.
     */
    private boolean own;

    /**
     * Passes the row class, the primary-key field name "id", its value, the row and any extra args
     * to RealmObjectHolder.
     */
    CommentItem(Profile2 profile2, Object... args) {
        super(Profile2.class, "id", profile2.getId(), profile2, args);
    }

    /**
     * Looks up the first Profile2 with this id in the Realm from RealmObserver, and returns null
     * when there is no such row.
     */
    static CommentItem findById(long id) {
        RealmQuery<Profile2> query = RealmObserver.getRealm().where(Profile2.class);
        query.equalTo("id", Long.valueOf(id));
        final Profile2 profile2 = query.findFirst();
        if (profile2 != null) {
            return CommentItem.fromRealm(profile2);
        }
        return null;
    }

    /**
     * Content that is null, is not JSON, or is JSON that is not a check-in falls back to a plain
     * CommentItem; a JSONException is ignored for that reason.
     */
    static CommentItem fromRealm(Profile2 profile2) {
        try {
            String json = profile2.getContent();
            if (json != null) {
                JSONObject obj = new JSONObject(json);
                if (CheckInComment.isCheckIn(obj)) {
                    return new CheckInComment(profile2, obj);
                }
            }
        } catch (JSONException e) {
            //silently
        }
        return new CommentItem(profile2);
    }

    /**
     * Throws IllegalArgumentException on a null comment. The server user id and commentable id are
     * cast to long for the Profile2 constructor. The row starts without author, point or post
     * links, so updateFromSocial queues those links whenever they differ from the bound fields.
     */
    static CommentItem fromSocialComment(final Comment socialComment, UserItem user, RealmObjectHolder targetItem) {
        if (socialComment == null) throw new IllegalArgumentException("socialComment == null");
        Profile2 profile2 = new Profile2(socialComment.id,
                (long) socialComment.userId,
                socialComment.commentableType,
                (long) socialComment.commentableId,
                socialComment.content, socialComment.createdAt,
                socialComment.updatedAt,
                socialComment.deletedAt,
                false, false);
        CommentItem commentItem = CommentItem.fromRealm(profile2);
        commentItem.updateFromSocial(socialComment, user, targetItem);
        return commentItem;
    }

    @Override
    void bind(Profile2 realmObj, Object[] args) {
        commentId = realmObj.getId();
        userId = realmObj.getUserId();
        // PostTarget.fromValue maps the stored type string; the same mapping is used when
        // comparing server values in updateFromSocial.
        type = PostTarget.fromValue(realmObj.getCommentableType());
        targetId = realmObj.getCommentableId();
        content = realmObj.getContent();
        createdTime = realmObj.getCreatedAt();
        updatedTime = realmObj.getUpdatedAt();
        deletedTime = realmObj.getDeletedTime();
        realmObj.isActive();
        realmObj.isVerified();
        // Each ref is the local id of the linked object, or null when the row has no such link.
        ownerId = realmObj.getAuthor() != null ? realmObj.getAuthor().getLocalId() : null;
        pointRef = realmObj.getPoint() != null ? realmObj.getPoint().getLocalId() : null;
        postRef = realmObj.getPost() != null ? realmObj.getPost().getLocalId() : null;
        Long myUserId = SocialEnvironment.getInstance().getOwnerId();
        // When nobody is signed in, myUserId is null and the comment is never own.
        own = myUserId != null && Objects.equals(myUserId, userId);
    }

    /**
     * Compares the bound author id with the new user's id and, on a difference, queues a task that
     * relinks the author. A null userItem clears the link. The user row is fetched with
     * queryRealmObject inside the transaction's own Realm, so the link refers to an object of that
     * Realm.
     */
    boolean updateUser(UserItem userItem) {
        boolean isChanged = false;
        final Long newUserKey = userItem != null ? userItem.getUserId() : null;
        if (!Objects.equals(ownerId, newUserKey)) {
            addTransactionTask(new RealmTransaction<Profile2>() {
                @Override
                public void execute(Realm realm, Profile2 realmObj) {
                    realmObj.setAuthor(userItem != null ? userItem.queryRealmObject(realm) : null);
                }
            });
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Reconciles the bound fields against a server comment, one block per column, and queues a
     * setter task only for the columns that differ. For example, if the stored content is "hi" and
     * the server sends "hello", exactly one content task is queued and the result is true.
     * Afterwards it relinks the author and the target, OR-ing their results into the returned
     * flag. Throws on a null comment.
     */
    boolean updateFromSocial(final Comment socialComment, final UserItem userItem, final RealmObjectHolder target) {
        if (socialComment == null) throw new IllegalArgumentException("socialComment == null");
        boolean isChanged = false;
        {
            final long userKey = socialComment.userId;
            // The primitive userKey is boxed for the comparison, so a null stored userId counts as
            // changed.
            if (!Objects.equals(userId, userKey)) {
                addTransactionTask(new RealmTransaction<Profile2>() {
                    @Override
                    public void execute(Realm realm, Profile2 realmObj) {
                        realmObj.setUserId(userKey);
                    }
                });
                isChanged = true;
            }
        }

        {
            final String commentableType = socialComment.commentableType;
            PostTarget newTargetType = PostTarget.fromValue(commentableType);
            // Compared as PostTarget values rather than raw strings, but the raw string is what
            // gets written back.
            if (!Objects.equals(type, newTargetType)) {
                addTransactionTask(new RealmTransaction<Profile2>() {
                    @Override
                    public void execute(Realm realm, Profile2 realmObj) {
                        realmObj.setCommentableType(commentableType);
                    }
                });
                isChanged = true;
            }
        }

        {
            final long newTargetId = socialComment.commentableId;
            if (!Objects.equals(targetId, newTargetId)) {
                addTransactionTask(new RealmTransaction<Profile2>() {
                    @Override
                    public void execute(Realm realm, Profile2 realmObj) {
                        realmObj.setCommentableId(newTargetId);
                    }
                });
                isChanged = true;
            }
        }

        {
            final String newContent = socialComment.content;
            if (!Objects.equals(content, newContent)) {
                addTransactionTask(new RealmTransaction<Profile2>() {
                    @Override
                    public void execute(Realm realm, Profile2 realmObj) {
                        realmObj.setContent(newContent);
                    }
                });
                isChanged = true;
            }
        }

        {
            final long newUpdatedAt = socialComment.updatedAt;
            if (!Objects.equals(updatedTime, newUpdatedAt)) {
                addTransactionTask(new RealmTransaction<Profile2>() {
                    @Override
                    public void execute(Realm realm, Profile2 realmObj) {
                        realmObj.setUpdatedAt(newUpdatedAt);
                    }
                });
                isChanged = true;
            }
        }

        {
            final Long newDeletedTime = socialComment.deletedAt;
            // A null on both sides counts as unchanged.
            if (!Objects.equals(deletedTime, newDeletedTime)) {
                addTransactionTask(new RealmTransaction<Profile2>() {
                    @Override
                    public void execute(Realm realm, Profile2 realmObj) {
                        realmObj.setDeletedTime(newDeletedTime);
                    }
                });
                isChanged = true;
            }
        }

        // Uses the given user's id, or the comment's userId when no user is given. In that case
        // the user is looked up with findByIdWithGroup. If the lookup returns null while ownerId
        // is already null, updateUser sees no difference and returns false.
        final long newUserKey = userItem != null ? userItem.getUserId() : socialComment.userId;
        if (!Objects.equals(ownerId, newUserKey)) {
            isChanged |= updateUser(userItem != null ? userItem : UserItem.findByIdWithGroup(newUserKey, null));
        }

        // Without an explicit target, the commentable type string chooses the lookup. For example,
        // "post" with commentableId 42 and postRef already 42 skips the lookup entirely. Any type
        // other than "point" or "post" clears both links through updateTarget(null).
        if (target == null) {
            if (Objects.equals(socialComment.commentableType, "point")) {
                final long newPointKey = socialComment.commentableId;
                if (!Objects.equals(pointRef, newPointKey)) {
                    // If PointModel.findById returns null, updateTarget receives null and clears
                    // both the point and post links.
                    isChanged |= updateTarget(PointModel.findById(newPointKey));
                }
            } else if (Objects.equals(socialComment.commentableType, "post")) {
                final long newPostKey = socialComment.commentableId;
                if (!Objects.equals(postRef, newPostKey)) {
                    isChanged |= updateTarget(Post.findById(newPostKey));
                }
            } else {
                isChanged |= updateTarget(null);
            }
        } else {
            isChanged |= updateTarget(target);
        }

        return isChanged;
    }

    /**
     * Checks the point link and the post link independently. Passing a PointModel sets the point
     * and clears the post, passing a Post does the reverse, and passing null or another holder
     * clears both. For example, with postRef 7 and pointRef null, a PointModel with id 3 queues
     * two tasks: one setting the point, one clearing the post.
     */
    boolean updateTarget(RealmObjectHolder realmObjectHolder) {
        boolean isChanged = false;

        final Long newPointRef = realmObjectHolder instanceof PointModel ? ((PointModel)realmObjectHolder).getId() : null;
        if (!Objects.equals(pointRef, newPointRef)) {
            addTransactionTask(new RealmTransaction<Profile2>() {
                @Override
                public void execute(Realm realm, Profile2 realmObj) {
                    realmObj.setPoint(realmObjectHolder instanceof PointModel ? ((PointModel)realmObjectHolder).queryRealmObject(realm) : null);
                }
            });
            isChanged = true;
        }

        final Long newPostRef = realmObjectHolder instanceof Post ? ((Post)realmObjectHolder).getPostId() : null;
        if (!Objects.equals(postRef, newPostRef)) {
            addTransactionTask(new RealmTransaction<Profile2>() {
                @Override
                public void execute(Realm realm, Profile2 realmObj) {
                    realmObj.setPost(realmObjectHolder instanceof Post ? ((Post)realmObjectHolder).queryRealmObject(realm) : null);
                }
            });
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Only queues the row's removal; it always returns true, and the cached fields keep their
     * values.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<Profile2>() {
            @Override
            public void execute(Realm realm, Profile2 realmObj) {
                realmObj.deleteFromRealm();
            }
        });
        return true;
    }

    public Long getTargetId() {
        return targetId;
    }

    public PostTarget getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getCommentId() {
        return commentId;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public Long getUserId() {
        return userId;
    }

    public boolean isOwn() {
        return own;
    }

    @Override
    public String toString() {
        String commentString;
        // POINT and POST label the target id as pointId or postId; every other type leaves the
        // target out.
        switch (getType()) {
            case POINT:
                commentString = String.format(Locale.ENGLISH, "comment[id: %d, userId: %d, pointId: %d, content: %s, isOwn: %b]", getCommentId(), getUserId(), getTargetId(), getContent(), isOwn());
                break;
            case POST:
                commentString = String.format(Locale.ENGLISH, "comment[id: %d, userId: %d, postId: %d, content: %s, isOwn: %b]", getCommentId(), getUserId(), getTargetId(), getContent(), isOwn());
                break;
            default:
                commentString = String.format(Locale.ENGLISH, "comment[id: %d, userId: %d, content: %s, isOwn: %b]", getCommentId(), getUserId(), getContent(), isOwn());
                break;
        }
        return commentString;
    }
}
