/*
 * Presents a stored Book record from Realm as a group, for display and for syncing with the
 * server. `bind` copies the record into plain fields, and later comparisons read those captured
 * values. Every write goes to `addTransactionTask` as a `RealmTransaction` callback that receives
 * a Realm and the Book, rather than touching the record directly. `syncFrom` merges a server group
 * into the record. It compares scalar fields, then reconciles memberships and the six child lists
 * (messages, points, routes, drawings, posts and pictures) and advances each list's sync
 * watermark. The static helpers filter Realm results by a `ContentQuery` and wrap each match.
 */
package com.alrivel.doweing.model2;

import android.content.Context;
import android.util.LongSparseArray;

import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.ReadingProgress;
import com.alrivel.doweing.model3.Highlight;
import com.alrivel.doweing.model3.Leg;
import com.alrivel.doweing.model3.Measurement;
import com.alrivel.doweing.model3.Section;
import com.alrivel.doweing.model3.Station;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.model3.Vehicle;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.query.FlagFilter;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.query.RecordFilter;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.query.TimeRangeFilter;

import app.api.GroupApi2;
import app.api.model.PagedList;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Abstract group view held against the Book class, keyed on its "id" field. Subclasses supply
 * `getMemberList`, and `fromRealm` always builds the `GroupLocation` subtype.
 */
@SuppressWarnings("UnusedReturnValue")
public abstract class Group extends RealmObjectHolder<Book>
{
    /**
     * Copied from the record's book id in `bind`. It is the value encoded by `getEncodedId` and
     * the value stored in another group's member list by `setMember`.
     */
    private long id;
    /**
     * Raw category id stored on the record, compared with the server's categoryId in `syncFrom`.
     * It is kept separately from `categoryLinkId`, which is the id of the linked category object.
     */
    private Long categoryId;
    /**
     * Decoded from the record's type string through `Visibility.fromValue`.
     */
    private Visibility type;
    private String name;
    private String shortName;
    private String description;
    /**
     * Null when the record has no cover photo. `syncFrom` compares its remote URL with the server
     * avatar URL.
     */
    private Picture coverPhoto;
    private long updatedAt;
    /**
     * Read from the record's downloaded flag, which is the flag that both `setPublic` and
     * `setMuted` write.
     */
    private boolean isPublic;
    /**
     * Read from the record's status field and compared by `setCode`.
     */
    private String code;
    /**
     * Read from the record's archived flag in `bind`.
     */
    private boolean isLocked;
    /**
     * Read from the record's favorite flag in `bind`.
     */
    private boolean isPinned;
    /**
     * True only when the environment owner has a membership in this group whose role string equals
     * the OWNER value.
     */
    private boolean isOwner;
    /**
     * Per-kind sync watermarks. Each sync method sets its watermark to the newest `updatedAt` it
     * saw, but only after receiving a complete list.
     */
    private Long lastMessageTime;
    private Long lastPointTime;
    private Long lastRouteTime;
    private Long lastDrawingTime;
    private Long lastPostTime;
    private Long lastPhotoTime;
    /**
     * Newest message of the group by createdTime, or null when there are none.
     */
    private Message2 latestPost;
    /**
     * A separate copy of the record's tag id list taken in `bind`, so `setMember` edits to the
     * stored list do not change it until the next bind.
     */
    private ArrayList<Long> memberIds;
    /**
     * Local id of the linked environment, or null when the record has no environment.
     */
    private Long socialEnvironmentId;
    /**
     * Id of the linked category object, or null when none is linked. `updateCategory` and
     * `syncFrom` compare against it.
     */
    private Long categoryLinkId;
    /**
     * The parent user's membership in this group, or null when there is no parent user or no
     * matching membership.
     */
    private GroupUserInfo myMembership;

    /**
     * Hands the holder the Book class, the key field "id", the book's id and the parent user.
     * `bind` reads `args[0]` as a `UserItem`, so the extra arguments must start with the parent
     * user.
     */
    Group(Book book, UserItem parentUser)
    {
        super(Book.class, "id", book.getBookId(), book, parentUser);
    }

    /**
     * Looks up the first Book with this id in the Realm from `RealmObserver` and returns null when
     * none exists.
     */
    static Group findById(long id, UserItem parentUser)
    {
        // The id is boxed to a Long for the equality condition.
        RealmQuery<Book> subquery = RealmObserver.getRealm().where(Book.class);

        subquery.equalTo("id", Long.valueOf(id));

        Book book = subquery.findFirst();

        if (book != null)
        {
            return Group.fromRealm(book, parentUser);
        }

        return null;
    }

    /**
     * Always wraps the record in a `GroupLocation`, whatever the record holds.
     */
    static Group fromRealm(Book book, UserItem parentUser)
    {
        return new GroupLocation(book, parentUser);
    }

    /**
     * Filters membership records by fields of their parent group and returns one Group per
     * matching membership, in result order and without removing duplicates. A null result set
     * gives an empty list, and a null query is replaced by a default built one.
     */
    static ArrayList<Group> queryChildren(
            RealmResults<Annotation> children, ContentQuery contentQuery, UserItem parentUser)
    {
        ArrayList<Group> itemList = new ArrayList<>();

        if (children == null)
        {
            return itemList;
        }

        if (contentQuery == null)
        {
            contentQuery = new ContentQuery.Builder().build();
        }

        RealmQuery<Annotation> query = children.where();
        // A null own value means no owner condition. True keeps groups owned by the environment
        // owner, and false keeps all others.
        Boolean ownFilter = contentQuery.getOwn();

        if (ownFilter != null)
        {
            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            // The own filter applies only when an owner id is known; otherwise it is ignored.
            if (ownerId != null)
            {
                if (contentQuery.getOwn())
                {
                    query.equalTo("parentGroup.ownerUserId", ownerId);
                }

                else
                {
                    query.notEqualTo("parentGroup.ownerUserId", ownerId);
                }
            }
        }

        // The visibility values are ORed inside one group, which is then ANDed with the other
        // conditions. For example, {A, B} becomes (type == A OR type == B).
        Visibility[] visibilities = contentQuery.getVisibilities();

        if (visibilities != null)
        {
            query.beginGroup();

            int fieldIndex = 0;

            for (Visibility type : contentQuery.getVisibilities())
            {
                // `or()` is inserted before every condition except the first, so the counter only
                // distinguishes the first pass.
                if (fieldIndex++ != 0)
                {
                    query.or();
                }

                query.equalTo("parentGroup.type", type.getValue());
            }

            query.endGroup();
        }

        // The category is matched by its id against the parent group's categoryId.
        if (contentQuery.getCategory() != null)
        {
            query.equalTo("parentGroup.categoryId", Long.valueOf(contentQuery.getCategory().getId()));
        }

        // One condition is added per keyword, so every given name must match, ignoring case.
        if (contentQuery.getKeywords() != null)
        {
            for (String keyword : contentQuery.getKeywords())
            {
                query.equalTo("parentGroup.name", keyword, Case.INSENSITIVE);
            }
        }

        // `findAll` runs the combined query, and each membership's group is wrapped with the same
        // parent user.
        for (Annotation item : query.findAll())
        {
            itemList.add(Group.fromRealm(item.getGroup(), parentUser));
        }

        return itemList;
    }

    /**
     * Builds a new Book from the server fields, with the remaining constructor arguments null or
     * false, and wraps it. It then runs `syncFrom` so the cover photo, flags, role, memberships
     * and child lists are filled in through the same comparison path that updates use. It throws
     * `IllegalArgumentException` when the server group is null.
     */
    static Group createFromSocial(
            final app.api.model.Group socialGroup, UserItem parentUser,
            SocialEnvironment socialEnvironment, AudioCategory socialCategory,
            boolean syncPublic, boolean syncCode)
    {
        if (socialGroup == null)
        {
            throw new IllegalArgumentException("socialGroup == null");
        }

        Group group = Group.fromRealm(new Book(socialGroup.id, socialGroup.categoryId, socialGroup.type, socialGroup.name,
                socialGroup.shortName, socialGroup.description, socialGroup.createdAt, socialGroup.updatedAt, socialGroup.muted, null,
                false, false, null, null, null, null, null, null), parentUser);

        // For the location subtype, a new `GroupItem` child is created before the task. Its record
        // is resolved in the transaction's Realm by `queryRealmObject`, so the stored link points
        // at that Realm's copy.
        if (group instanceof GroupLocation)
        {
            final GroupItem locationState = GroupItem.createChild(group);

            group.addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setLocationSettings((ReadingProgress) locationState.queryRealmObject(realm));
                }
            });
        }

        // The returned change flag is dropped here; the group itself is returned.
        group.syncFrom(socialGroup, parentUser, socialEnvironment, socialCategory, syncPublic, syncCode);

        return group;
    }

    /**
     * Applies the same owner, visibility, category and keyword filters as `queryChildren`, but
     * directly on Book fields, and wraps each matching record.
     */
    static ArrayList<Group> queryGroups(
            RealmResults<Book> groups, ContentQuery contentQuery, UserItem parentUser)
    {
        ArrayList<Group> itemList = new ArrayList<>();

        if (groups == null)
        {
            return itemList;
        }

        if (contentQuery == null)
        {
            contentQuery = new ContentQuery.Builder().build();
        }

        // The field names here carry no "parentGroup." prefix, because the query runs on groups
        // rather than on memberships.
        RealmQuery<Book> query = groups.where();
        Boolean ownFilter = contentQuery.getOwn();

        if (ownFilter != null)
        {
            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (ownerId != null)
            {
                if (contentQuery.getOwn())
                {
                    query.equalTo("ownerUserId", ownerId);
                }

                else
                {
                    query.notEqualTo("ownerUserId", ownerId);
                }
            }
        }

        Visibility[] visibilities = contentQuery.getVisibilities();

        if (visibilities != null)
        {
            query.beginGroup();

            int fieldIndex = 0;

            for (Visibility type : contentQuery.getVisibilities())
            {
                if (fieldIndex++ != 0)
                {
                    query.or();
                }

                query.equalTo("type", type.getValue());
            }

            query.endGroup();
        }

        if (contentQuery.getCategory() != null)
        {
            query.equalTo("categoryId", Long.valueOf(contentQuery.getCategory().getId()));
        }

        // Each keyword adds an AND condition requiring the whole name to equal it, ignoring case.
        if (contentQuery.getKeywords() != null)
        {
            for (String keyword : contentQuery.getKeywords())
            {
                query.equalTo("name", keyword, Case.INSENSITIVE);
            }
        }

        for (Book book : query.findAll())
        {
            itemList.add(Group.fromRealm(book, parentUser));
        }

        return itemList;
    }

    /**
     * Copies every record value into the fields, then derives `isOwner`, `myMembership` and
     * `latestPost` from the record's memberships and messages.
     */
    @Override
    void bind(Book book, Object[] args)
    {
        id = book.getBookId();
        categoryId = book.getCategoryId();
        type = Visibility.fromValue(book.getType());
        name = book.getName();
        shortName = book.getShortName();
        description = book.getDescription();
        // The picture wrapper is built only when a cover photo record exists, otherwise the field
        // is null.
        coverPhoto = (book.getCoverPhoto() != null ? Picture.fromRecord(book.getCoverPhoto()) : null);

        // Value is read but not used
        book.getCreatedAt();

        updatedAt = book.getUpdatedAt();
        isPublic = book.isDownloaded();
        code = book.getStatus();
        isPinned = book.isFavorite();
        isLocked = book.isArchived();
        lastMessageTime = book.getMessagesTime();
        lastPointTime = book.getPointsTime();
        lastRouteTime = book.getRoutesTime();
        lastDrawingTime = book.getDrawingsTime();
        lastPostTime = book.getPostsTime();
        lastPhotoTime = book.getPicturesTime();
        memberIds = new ArrayList<>(book.getTagIds());
        // Both links fall back to null when the record has no environment or no category.
        socialEnvironmentId = (book.getEnvironment() != null ? book.getEnvironment().getLocalId() : null);
        categoryLinkId = (book.getCategory() != null ? book.getCategory().getId() : null);

        // With a null owner id or no membership results, the lookup is skipped and `isOwner` stays
        // false.
        Long ownerId = SocialEnvironment.getInstance().getOwnerId();
        RealmResults<Annotation> children = book.getMemberships();

        isOwner = false;

        if (ownerId != null && children != null)
        {
            RealmQuery<Annotation> query = children.where();

            query.equalTo("parentUser.id", ownerId);

            Annotation item = query.findFirst();

            // `Objects.equals` tolerates a null role on the membership; that case counts as not
            // the owner.
            if (item != null && Objects.equals(item.getRole(), MemberRole2.OWNER.getValue()))
            {
                isOwner = true;
            }
        }

        // The parent user comes from the holder's extra arguments, so `args` must have at least
        // one element.
        UserItem parentUser = (UserItem) args[0];

        if (parentUser != null)
        {
            Annotation item = null;

            if (children != null)
            {
                RealmQuery<Annotation> query = children.where();

                // Finds the parent user's own membership by user id. With no memberships, `item`
                // stays null and `myMembership` becomes null.
                query.equalTo("parentUser.id", Long.valueOf(parentUser.getUserId()));

                item = query.findFirst();
            }

            myMembership = (item != null ? GroupUserInfo.wrap(item) : null);
        }

        else
        {
            myMembership = null;
        }

        Section suppost = null;
        RealmResults<Section> childPost = book.getMessages();

        if (childPost != null)
        {
            RealmQuery<Section> postQuery = childPost.where();

            // Sorting by createdTime descending makes the first result the newest message.
            postQuery.sort("createdTime", Sort.DESCENDING);

            suppost = postQuery.findFirst();
        }

        latestPost = (suppost != null ? Message2.wrap(suppost) : null);
    }

    /**
     * Returns null when there is no latest post. Otherwise it returns a fixed English sentence for
     * the media, point, route, drawing and post kinds, the message content for TEXT, and an empty
     * string for any other type.
     */
    public String getPreviewText(Context context)
    {
        if (latestPost == null)
        {
            return null;
        }

        String previewText;

        switch (latestPost.getType())
        {
            case AUDIO_SEND:
                previewText = "You have a new audio";
                break;

            case VIDEO_SEND:
                previewText = "You have a new video";
                break;

            case PICTURE_SEND:
                previewText = "You have a new picture";
                break;

            case POINT_CREATED:
            case POINT_SHARED:
                previewText = "You have a new point";
                break;

            case ROUTE_CREATED:
            case ROUTE_SHARED:
                previewText = "You have a new route";
                break;

            case DRAWING_CREATED:
            case DRAWING_SHARED:
                previewText = "You have a new drawing";
                break;

            case POST_CREATED:
            case POST_SHARED:
                previewText = "You have a new post";
                break;

            case TEXT:
                previewText = latestPost.getContent();
                break;

            default:
                previewText = "";
                break;
        }

        return previewText;
    }

    /**
     * Each list method passes one of the record's child collections, with the caller's filter, to
     * the query helper of the matching model type.
     */
    ArrayList<DrawingItem> listDrawings(TimeRangeFilter timeRangeFilter)
    {
        return DrawingItem.queryDrawings(getRealmObject().getDrawings(), timeRangeFilter);
    }

    ArrayList<Message2> listMessages(FlagFilter flagFilter)
    {
        return Message2.query(getRealmObject().getMessages(), flagFilter);
    }

    ArrayList<PointModel> listPoints(ItemFilter itemFilter)
    {
        return PointModel.queryList(getRealmObject().getPoints(), itemFilter);
    }

    ArrayList<Post> listPosts(RecordFilter recordFilter)
    {
        return Post.findAll(getRealmObject().getPosts(), recordFilter);
    }

    ArrayList<PullRouteModel> listRoutes(SearchFilter searchFilter)
    {
        return PullRouteModel.queryRoutes(getRealmObject().getRoutes(), searchFilter);
    }

    /**
     * Adds or removes another group's id in this record's stored tag id list inside a transaction,
     * and throws on a null group. Adding skips an id already present, so the list holds no
     * duplicates. Removing an absent id changes nothing.
     */
    public void setMember(final Group group, final boolean isMember)
    {
        if (group == null)
        {
            throw new IllegalArgumentException("group == null");
        }

        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                long groupId = group.getId();
                RealmList<Long> ids = obj.getTagIds();

                // When adding an id that is already present, neither branch runs.
                if (isMember && !ids.contains(groupId))
                {
                    ids.add(Long.valueOf(groupId));
                }

                else if (!isMember)
                {
                    ids.remove(Long.valueOf(groupId));
                }
            }
        });
    }

    /**
     * Queues a write of the drawings watermark. The cached field keeps its old value until the
     * next bind.
     */
    void setLastDrawingTime(final Long value)
    {
        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                obj.setDrawingsTime(value);
            }
        });
    }

    /**
     * Queues a write of the record's archived flag with the given value.
     */
    public void setPinned(final boolean value)
    {
        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                obj.setArchived(value);
            }
        });
    }

    /**
     * Compares the linked category id with the new category's id, null meaning none. Only on a
     * difference does it queue a link change, resolved in the transaction's Realm, and return
     * true. For example, a link of 5 and a category id of 7 return true; null and null return
     * false.
     */
    boolean updateCategory(final AudioCategory category)
    {
        boolean isChanged;
        Long linkId = (category != null ? category.getId() : null);

        if (!Objects.equals(categoryLinkId, linkId))
        {
            isChanged = true;

            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    // Passing null clears the stored category link.
                    obj.setCategory(category != null ? (com.alrivel.doweing.model3.Group) category.queryRealmObject(realm) : null);
                }
            });
        }

        else
        {
            isChanged = false;
        }

        return isChanged;
    }

    /**
     * Compares the linked environment's local id with the given environment's id, and queues a
     * relink resolved in the transaction's Realm only when they differ. A null environment clears
     * the link.
     */
    boolean updateSocialEnvironment(final SocialEnvironment socialEnvironment)
    {
        boolean isChanged;
        Long environmentId = (socialEnvironment != null ? socialEnvironment.getEnvironmentId() : null);

        if (!Objects.equals(socialEnvironmentId, environmentId))
        {
            isChanged = true;

            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setEnvironment(socialEnvironment != null ? (Station) socialEnvironment.queryRealmObject(realm) : null);
                }
            });
        }

        else
        {
            isChanged = false;
        }

        return isChanged;
    }

    /**
     * Answers from the `memberIds` copy taken at bind time, so changes queued by `setMember` show
     * only after a rebind. It throws on a null group.
     */
    public boolean containsMember(final Group group)
    {
        if (group == null)
        {
            throw new IllegalArgumentException("group == null");
        }

        return memberIds.contains(group.getId());
    }

    /**
     * Any role other than EMPTY updates the existing membership or creates one for the parent
     * user. EMPTY deletes an existing membership, and EMPTY with no membership reports no change.
     * It throws when the user or the role is null.
     */
    boolean updateRole(final UserItem parentUser, final MemberRole2 role)
    {
        if (parentUser == null)
        {
            throw new IllegalArgumentException("parentUser == null");
        }

        if (role == null)
        {
            throw new IllegalArgumentException("role == null");
        }

        final boolean isChanged;
        String newRole = role.getValue();

        if (role != MemberRole2.EMPTY)
        {
            if (myMembership != null)
            {
                isChanged = myMembership.updateRole(newRole);
            }

            else
            {
                // Creation counts as a change only when `GroupUserInfo.create` returns a
                // membership.
                isChanged = (GroupUserInfo.create(this, parentUser, newRole) != null);
            }
        }

        else if (myMembership != null)
        {
            isChanged = myMembership.delete();
        }

        else
        {
            isChanged = false;
        }

        // After any change, `addTransactionTask` is called with a null task.
        if (isChanged)
        {
            addTransactionTask(null);
        }

        return isChanged;
    }

    /**
     * Merges a server group into this record and returns true if anything changed. Each scalar
     * field is compared with the value captured by `bind`, and a write is queued only on a
     * difference. The public flag and code are synced only when their switches are set, and the
     * role only when a parent user is given. Members and all six child lists are reconciled with a
     * null sync time, so whole collections are compared. It throws on a null server group.
     */
    boolean syncFrom(
            final app.api.model.Group socialGroup, UserItem parentUser,
            SocialEnvironment socialEnvironment, AudioCategory socialCategory,
            boolean syncPublic, boolean syncCode)
    {
        if (socialGroup == null)
        {
            throw new IllegalArgumentException("socialGroup == null");
        }

        boolean isChanged = false;
        // This local `categoryId` holds the server value and shadows the field. The later link
        // choice also reads this server value.
        final Long categoryId = socialGroup.categoryId;

        if (!Objects.equals(this.categoryId, categoryId))
        {
            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setCategoryId(categoryId);
                }
            });

            isChanged = true;
        }

        final String type = socialGroup.type;

        // The comparison uses the decoded server type, while the write stores the raw server
        // string.
        if (!Objects.equals(this.type, Visibility.fromValue(type)))
        {
            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setType(type);
                }
            });

            isChanged = true;
        }

        final String name = socialGroup.name;

        if (!Objects.equals(this.name, name))
        {
            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setName(name);
                }
            });

            isChanged = true;
        }

        final String shortName = socialGroup.shortName;

        if (!Objects.equals(this.shortName, shortName))
        {
            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setShortName(shortName);
                }
            });

            isChanged = true;
        }

        final String description = socialGroup.description;

        if (!Objects.equals(this.description, description))
        {
            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setDescription(description);
                }
            });

            isChanged = true;
        }

        // Avatar URLs are compared as strings, with a missing cover photo counting as a null URL.
        final String avatarUrl = socialGroup.avatarUrl;
        String previousAvatarUrl = (coverPhoto != null ? coverPhoto.getRemoteUrl() : null);

        if (!Objects.equals(previousAvatarUrl, avatarUrl))
        {
            // The picture is found or created before the task and resolved inside the task's
            // Realm. A null URL clears the cover photo.
            final Picture localPicture = (avatarUrl != null ? Picture.getOrCreateRemote(avatarUrl) : null);

            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setCoverPhoto(localPicture != null ? (Highlight) localPicture.queryRealmObject(realm) : null);
                }
            });

            isChanged = true;
        }

        final long updatedAt = socialGroup.updatedAt;

        // `Objects.equals` boxes both longs and compares them by value.
        if (!Objects.equals(this.updatedAt, updatedAt))
        {
            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setUpdatedAt(updatedAt);
                }
            });

            isChanged = true;
        }

        if (syncPublic)
        {
            // The server's muted flag is the value `setPublic` compares with `isPublic`.
            if (setPublic(socialGroup.muted))
            {
                isChanged = true;
            }
        }

        if (syncCode)
        {
            if (setCode(socialGroup.status))
            {
                isChanged = true;
            }
        }

        if (parentUser != null)
        {
            // An unknown or absent server role goes through `MemberRole2.fromValue`. `updateRole`
            // throws if that returns null.
            if (updateRole(parentUser, MemberRole2.fromValue(socialGroup.role)))
            {
                isChanged = true;
            }
        }

        // Each child sync returns false when the server sent no list, so absent lists leave local
        // data alone.
        if (syncMembers(socialGroup.users))
        {
            isChanged = true;
        }

        if (syncMessages(socialGroup.messages, null))
        {
            isChanged = true;
        }

        if (syncPoints(socialGroup.points, null))
        {
            isChanged = true;
        }

        if (syncRoutes(socialGroup.routes, null))
        {
            isChanged = true;
        }

        if (syncDrawings(socialGroup.drawings, null))
        {
            isChanged = true;
        }

        if (syncPosts(socialGroup.posts, null))
        {
            isChanged = true;
        }

        if (syncPhotos(socialGroup.pictures, null))
        {
            isChanged = true;
        }

        if (socialEnvironment != null)
        {
            if (updateSocialEnvironment(socialEnvironment))
            {
                isChanged = true;
            }
        }

        // The target link is the given category's id when one is passed, else the server category
        // id, else none.
        Long linkId;

        if (socialCategory != null)
        {
            linkId = socialCategory.getId();
        }

        else if (categoryId != null)
        {
            linkId = categoryId;
        }

        else
        {
            linkId = null;
        }

        // For example, a link of 3 with no category passed and a server id of 9 gives a target of
        // 9. The category is then looked up by 9, and if that lookup finds nothing,
        // `updateCategory(null)` clears the link because null differs from 3.
        if (!Objects.equals(categoryLinkId, linkId))
        {
            if (socialCategory == null)
            {
                socialCategory = (categoryId != null ? AudioCategory.findById(categoryId) : null);
            }

            if (updateCategory(socialCategory))
            {
                isChanged = true;
            }
        }

        return isChanged;
    }

    /**
     * Reconciles the group's memberships with one page of server users and returns true on any
     * change. A null page changes nothing. Only when the page holds the full total are local
     * members that are missing from it stripped of their role. For example, local members {1, 2,
     * 3} and a complete server list {1, 3} give member 2 the EMPTY role.
     */
    boolean syncMembers(
            final PagedList<app.api.model.User> socialMembers)
    {
        boolean isChanged = false;

        if (socialMembers != null)
        {
            // A page is complete when its count equals its total. A partial page never removes
            // anyone.
            final boolean isLoadedAll = (socialMembers.total == socialMembers.count);
            LongSparseArray<UserItem> sameMembers = new LongSparseArray<>();

            if (isLoadedAll)
            {
                RealmResults<Annotation> records = getRealmObject().getMemberships();

                if (records != null)
                {
                    for (Annotation sub : records)
                    {
                        // Each existing membership's user is wrapped against this group and
                        // indexed by user id for matching.
                        UserItem member = UserItem.create(sub.getUser(), this);

                        sameMembers.put(member.getUserId(), member);
                    }
                }
            }

            for (app.api.model.User remoteMember : socialMembers.items)
            {
                // A matched member is taken out of the map, so only unmatched local members remain
                // for removal afterwards.
                int index = sameMembers.indexOfKey(remoteMember.id);
                UserItem target;

                if (index >= 0)
                {
                    target = sameMembers.valueAt(index);

                    sameMembers.removeAt(index);
                }

                else
                {
                    target = UserItem.findByIdWithGroup(remoteMember.id, this);
                }

                // An existing member is updated. Otherwise a new member is built from the server
                // user, and that counts as a change only when creation returns non-null.
                isChanged |= (target != null ? target.updateFromSocial(remoteMember, this, false, false) : (UserItem.fromSocialUser(remoteMember, this, false, false) != null));
            }

            // Members missing from a complete list lose their role in this group
            for (int i = 0; i < sameMembers.size(); i++)
            {
                UserItem member = sameMembers.valueAt(i);

                if (member.updateRole(this, MemberRole2.EMPTY))
                {
                    isChanged = true;
                }
            }
        }

        return isChanged;
    }

    /**
     * Reconciles drawings with a server page and returns true on any change. On a complete page,
     * local drawings updated at or after the sync time, or all of them when it is null, become
     * removal candidates. Server drawings that are still live are updated or created and dropped
     * from the candidates. Server deletions stay in, or are added to, the candidates. Every
     * remaining candidate is deleted.
     */
    boolean syncDrawings(
            final PagedList<app.api.model.Drawing> socialDrawings, Long socialSyncTime)
    {
        boolean isChanged = false;

        if (socialDrawings != null)
        {
            final boolean isLoadedAll = (socialDrawings.total == socialDrawings.count);
            LongSparseArray<DrawingItem> sameDrawings = new LongSparseArray<>();

            if (isLoadedAll)
            {
                RealmResults<Measurement> records = getRealmObject().getDrawings();

                // Limits the candidates to drawings with updatedTime at or after the sync time, so
                // older drawings are never removed by this pass.
                if (socialSyncTime != null)
                {
                    RealmQuery<Measurement> query = records.where();

                    query.greaterThanOrEqualTo("updatedTime", socialSyncTime.longValue());

                    records = query.findAll();
                }

                if (records != null)
                {
                    for (Measurement sub : records)
                    {
                        DrawingItem drawing = DrawingItem.fromRealm(sub);

                        sameDrawings.put(drawing.getDrawingId(), drawing);
                    }
                }
            }

            Long latestSyncTime = socialSyncTime;

            for (app.api.model.Drawing remoteDrawing : socialDrawings.items)
            {
                int index = sameDrawings.indexOfKey(remoteDrawing.id);

                // A null deletedAt means the server drawing is still live.
                if (remoteDrawing.deletedAt == null)
                {
                    DrawingItem target;

                    if (index >= 0)
                    {
                        target = sameDrawings.valueAt(index);

                        sameDrawings.removeAt(index);
                    }

                    else
                    {
                        target = DrawingItem.findById(remoteDrawing.id);
                    }

                    isChanged |= (target != null ? target.updateFromSocial(remoteDrawing, null, this) : (DrawingItem.fromSocialDrawing(remoteDrawing, null, this) != null));
                }

                else if (index < 0)
                {
                    DrawingItem target = DrawingItem.findById(remoteDrawing.id);

                    if (target != null)
                    {
                        sameDrawings.put(target.getDrawingId(), target);
                    }
                }

                // The watermark becomes the largest `updatedAt` seen, deleted items included,
                // starting from the given sync time. For example, a sync time of 100 and items at
                // 120 and 150 give 150.
                if (latestSyncTime == null || remoteDrawing.updatedAt > latestSyncTime)
                {
                    latestSyncTime = remoteDrawing.updatedAt;
                }
            }

            for (int i = 0; i < sameDrawings.size(); i++)
            {
                DrawingItem drawing = sameDrawings.valueAt(i);

                if (drawing.delete())
                {
                    isChanged = true;
                }
            }

            // The watermark advances only after a complete page, and only when it differs from the
            // stored value.
            if (isLoadedAll && latestSyncTime != null && !Objects.equals(lastDrawingTime, latestSyncTime))
            {
                setLastDrawingTime(latestSyncTime);
            }
        }

        return isChanged;
    }

    /**
     * Queues a write of the messages watermark.
     */
    void setLastMessageTime(final Long value)
    {
        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                obj.setMessagesTime(value);
            }
        });
    }

    /**
     * Queues an unconditional write of the downloaded flag, the same flag `setPublic` writes after
     * a comparison.
     */
    public void setMuted(final boolean value)
    {
        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                obj.setDownloaded(value);
            }
        });
    }

    /**
     * Reconciles messages exactly as `syncDrawings` does, but removes leftover and server-deleted
     * messages through `recall()`. Each successful recall counts as a change.
     */
    boolean syncMessages(
            final PagedList<app.api.model.Notification2> socialNotifications, Long socialSyncTime)
    {
        boolean isChanged = false;

        if (socialNotifications != null)
        {
            final boolean isLoadedAll = (socialNotifications.total == socialNotifications.count);
            LongSparseArray<Message2> sameMessages = new LongSparseArray<>();

            if (isLoadedAll)
            {
                RealmResults<Section> sections = getRealmObject().getMessages();

                if (socialSyncTime != null)
                {
                    RealmQuery<Section> query = sections.where();

                    query.greaterThanOrEqualTo("updatedTime", socialSyncTime.longValue());

                    sections = query.findAll();
                }

                if (sections != null)
                {
                    for (Section sub : sections)
                    {
                        Message2 message = Message2.wrap(sub);

                        sameMessages.put(message.getMessageId(), message);
                    }
                }
            }

            Long latestSyncTime = socialSyncTime;

            for (app.api.model.Notification2 remoteMessage : socialNotifications.items)
            {
                int index = sameMessages.indexOfKey(remoteMessage.id);

                if (remoteMessage.deletedAt == null)
                {
                    Message2 target;

                    if (index >= 0)
                    {
                        target = sameMessages.valueAt(index);

                        sameMessages.removeAt(index);
                    }

                    else
                    {
                        target = Message2.findById(remoteMessage.id);
                    }

                    // `syncWith` updates a known message; otherwise `createFromSocial` makes one,
                    // and a non-null result counts as a change.
                    isChanged |= (target != null ? target.syncWith(remoteMessage, null, this) : (Message2.createFromSocial(remoteMessage, null, this) != null));
                }

                else if (index < 0)
                {
                    Message2 target = Message2.findById(remoteMessage.id);

                    if (target != null)
                    {
                        sameMessages.put(target.getMessageId(), target);
                    }
                }

                if (latestSyncTime == null || remoteMessage.updatedAt > latestSyncTime)
                {
                    latestSyncTime = remoteMessage.updatedAt;
                }
            }

            for (int i = 0; i < sameMessages.size(); i++)
            {
                Message2 message = sameMessages.valueAt(i);

                if (message.recall())
                {
                    isChanged = true;
                }
            }

            // Advances the messages watermark only after a complete page.
            if (isLoadedAll && latestSyncTime != null && !Objects.equals(lastMessageTime, latestSyncTime))
            {
                setLastMessageTime(latestSyncTime);
            }
        }

        return isChanged;
    }

    public Picture getCoverPhoto()
    {
        return coverPhoto;
    }

    /**
     * Queues a write of the pictures watermark.
     */
    void setLastPhotoTime(final Long value)
    {
        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                obj.setPicturesTime(value);
            }
        });
    }

    /**
     * Queues a write only when the value differs from the `isPublic` captured by `bind`, and
     * returns whether it did.
     */
    boolean setPublic(final boolean value)
    {
        boolean isChanged;

        if (!Objects.equals(isPublic, value))
        {
            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setDownloaded(value);
                }
            });

            isChanged = true;
        }

        else
        {
            isChanged = false;
        }

        return isChanged;
    }

    /**
     * Reconciles pictures with a server page on the same complete-page, sync-time and deletion
     * rules as the other child lists. Leftover and server-deleted pictures are deleted.
     */
    boolean syncPhotos(
            final PagedList<app.api.model.Picture> socialPhotos, Long socialSyncTime)
    {
        boolean isChanged = false;

        if (socialPhotos != null)
        {
            final boolean isLoadedAll = (socialPhotos.total == socialPhotos.count);
            LongSparseArray<Picture> samePhotos = new LongSparseArray<>();

            if (isLoadedAll)
            {
                RealmResults<Highlight> records = getRealmObject().getPictures();

                if (socialSyncTime != null)
                {
                    RealmQuery<Highlight> query = records.where();

                    query.greaterThanOrEqualTo("updatedTime", socialSyncTime.longValue());

                    records = query.findAll();
                }

                if (records != null)
                {
                    for (Highlight sub : records)
                    {
                        // Local pictures are indexed by their id so that server pictures can be
                        // matched to them.
                        Picture photo = Picture.fromRecord(sub);

                        samePhotos.put(photo.getId(), photo);
                    }
                }
            }

            Long latestSyncTime = socialSyncTime;

            for (app.api.model.Picture remotePhoto : socialPhotos.items)
            {
                int index = samePhotos.indexOfKey(remotePhoto.id);

                if (remotePhoto.deletedAt == null)
                {
                    Picture target;

                    if (index >= 0)
                    {
                        target = samePhotos.valueAt(index);

                        samePhotos.removeAt(index);
                    }

                    else
                    {
                        target = Picture.findById(remotePhoto.id);
                    }

                    isChanged |= (target != null ? target.updateFromSocial(remotePhoto, null, this) : (Picture.fromSocialPicture(remotePhoto, null, this) != null));
                }

                else if (index < 0)
                {
                    Picture target = Picture.findById(remotePhoto.id);

                    if (target != null)
                    {
                        samePhotos.put(target.getId(), target);
                    }
                }

                if (latestSyncTime == null || remotePhoto.updatedAt > latestSyncTime)
                {
                    latestSyncTime = remotePhoto.updatedAt;
                }
            }

            for (int i = 0; i < samePhotos.size(); i++)
            {
                Picture photo = samePhotos.valueAt(i);

                if (photo.delete())
                {
                    isChanged = true;
                }
            }

            // Advances the pictures watermark only after a complete page.
            if (isLoadedAll && latestSyncTime != null && !Objects.equals(lastPhotoTime, latestSyncTime))
            {
                setLastPhotoTime(latestSyncTime);
            }
        }

        return isChanged;
    }

    public Long getCategoryId()
    {
        return categoryId;
    }

    /**
     * Queues a write of the points watermark.
     */
    void setLastPointTime(final Long value)
    {
        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                obj.setPointsTime(value);
            }
        });
    }

    boolean syncPoints(
            final PagedList<app.api.model.Point2> socialPoints, Long socialSyncTime)
    {
        boolean isChanged = false;

        if (socialPoints != null)
        {
            // Point sync follows the same complete-list and deletion rules; leftover points go
            // through deleteChildren.
            final boolean isLoadedAll = (socialPoints.total == socialPoints.count);
            LongSparseArray<PointModel> sameItems = new LongSparseArray<>();

            if (isLoadedAll)
            {
                RealmResults<Trip> records = getRealmObject().getPoints();

                if (socialSyncTime != null)
                {
                    RealmQuery<Trip> query = records.where();

                    query.greaterThanOrEqualTo("updatedTime", socialSyncTime.longValue());

                    records = query.findAll();
                }

                if (records != null)
                {
                    for (Trip sub : records)
                    {
                        PointModel event = PointModel.fromRealm(sub);

                        sameItems.put(event.getId(), event);
                    }
                }
            }

            Long latestSyncTime = socialSyncTime;

            for (app.api.model.Point2 remoteEvent : socialPoints.items)
            {
                int index = sameItems.indexOfKey(remoteEvent.id);

                if (remoteEvent.deletedAt == null)
                {
                    PointModel target;

                    if (index >= 0)
                    {
                        target = sameItems.valueAt(index);
                        sameItems.removeAt(index);
                    }

                    else
                    {
                        target = PointModel.findById(remoteEvent.id);
                    }

                    // A known point is updated with `updateFrom`; otherwise `PointModel.create`
                    // builds one, and a non-null result counts as a change.
                    isChanged |= (target != null ? target.updateFrom(remoteEvent, null, this) : (PointModel.create(remoteEvent, null, this) != null));
                }

                else if (index < 0)
                {
                    PointModel target = PointModel.findById(remoteEvent.id);

                    if (target != null)
                    {
                        sameItems.put(target.getId(), target);
                    }
                }

                if (latestSyncTime == null || remoteEvent.updatedAt > latestSyncTime)
                {
                    latestSyncTime = remoteEvent.updatedAt;
                }
            }

            for (int i = 0; i < sameItems.size(); i++)
            {
                PointModel event = sameItems.valueAt(i);

                if (event.deleteChildren())
                {
                    isChanged = true;
                }
            }

            // Advances the points watermark only after a complete page.
            if (isLoadedAll && latestSyncTime != null && !Objects.equals(lastPointTime, latestSyncTime))
            {
                setLastPointTime(latestSyncTime);
            }
        }

        return isChanged;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Queues a write of the posts watermark.
     */
    void setLastPostTime(final Long value)
    {
        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                obj.setPostsTime(value);
            }
        });
    }

    boolean syncPosts(
            final PagedList<app.api.model.Post> socialPosts, Long socialSyncTime)
    {
        boolean isChanged = false;

        if (socialPosts != null)
        {
            // Post sync follows the same complete-list and deletion rules; leftover posts go
            // through save.
            final boolean isLoadedAll = (socialPosts.total == socialPosts.count);
            LongSparseArray<Post> sameItems = new LongSparseArray<>();

            if (isLoadedAll)
            {
                RealmResults<Leg> records = getRealmObject().getPosts();

                if (socialSyncTime != null)
                {
                    RealmQuery<Leg> query = records.where();

                    query.greaterThanOrEqualTo("updatedTime", socialSyncTime.longValue());

                    records = query.findAll();
                }

                if (records != null)
                {
                    for (Leg sub : records)
                    {
                        Post post = Post.fromModel(sub);

                        sameItems.put(post.getPostId(), post);
                    }
                }
            }

            Long latestSyncTime = socialSyncTime;

            for (app.api.model.Post remotePost : socialPosts.items)
            {
                int index = sameItems.indexOfKey(remotePost.id);

                if (remotePost.deletedAt == null)
                {
                    Post target;

                    if (index >= 0)
                    {
                        target = sameItems.valueAt(index);
                        sameItems.removeAt(index);
                    }

                    else
                    {
                        target = Post.findById(remotePost.id);
                    }

                    isChanged |= (target != null ? target.updateFrom(remotePost, null, this) : (Post.fromSocialPost(remotePost, null, this) != null));
                }

                else if (index < 0)
                {
                    Post target = Post.findById(remotePost.id);

                    if (target != null)
                    {
                        sameItems.put(target.getPostId(), target);
                    }
                }

                if (latestSyncTime == null || remotePost.updatedAt > latestSyncTime)
                {
                    latestSyncTime = remotePost.updatedAt;
                }
            }

            // Leftover and server-deleted posts are removed with `delete()`, and each successful
            // delete counts as a change.
            for (int i = 0; i < sameItems.size(); i++)
            {
                Post post = sameItems.valueAt(i);

                if (post.delete())
                {
                    isChanged = true;
                }
            }

            // Advances the posts watermark only after a complete page.
            if (isLoadedAll && latestSyncTime != null && !Objects.equals(lastPostTime, latestSyncTime))
            {
                setLastPostTime(latestSyncTime);
            }
        }

        return isChanged;
    }

    /**
     * Returns an empty string instead of null for a group without a name.
     */
    public String getNameOrEmpty()
    {
        return (name != null ? name : "");
    }

    /**
     * Queues a write of the routes watermark.
     */
    void setLastRouteTime(final Long value)
    {
        addTransactionTask(new RealmTransaction<Book>()
        {
            @Override
            public void execute(Realm realm, Book obj)
            {
                obj.setRoutesTime(value);
            }
        });
    }

    boolean syncRoutes(
            final PagedList<app.api.model.Route> socialRoutes, Long socialSyncTime)
    {
        boolean isChanged = false;

        if (socialRoutes != null)
        {
            // Route sync follows the same complete-list and deletion rules; leftover routes are
            // marked deleted rather than removed.
            final boolean isLoadedAll = (socialRoutes.total == socialRoutes.count);
            LongSparseArray<PullRouteModel> sameRoutes = new LongSparseArray<>();

            if (isLoadedAll)
            {
                RealmResults<Vehicle> records = getRealmObject().getRoutes();

                if (socialSyncTime != null)
                {
                    RealmQuery<Vehicle> query = records.where();

                    query.greaterThanOrEqualTo("updatedTime", socialSyncTime.longValue());

                    records = query.findAll();
                }

                if (records != null)
                {
                    for (Vehicle sub : records)
                    {
                        PullRouteModel route = PullRouteModel.fromRecord(sub);

                        sameRoutes.put(route.getId(), route);
                    }
                }
            }

            Long latestSyncTime = socialSyncTime;

            for (app.api.model.Route remoteRoute : socialRoutes.items)
            {
                int index = sameRoutes.indexOfKey(remoteRoute.id);

                if (remoteRoute.deletedAt == null)
                {
                    PullRouteModel target;

                    if (index >= 0)
                    {
                        target = sameRoutes.valueAt(index);
                        sameRoutes.removeAt(index);
                    }

                    else
                    {
                        target = PullRouteModel.findById(remoteRoute.id);
                    }

                    // A known route is updated with `updateFromRoute`; otherwise `createFromRoute`
                    // builds one, and a non-null result counts as a change.
                    isChanged |= (target != null ? target.updateFromRoute(remoteRoute, null, this) : (PullRouteModel.createFromRoute(remoteRoute, null, this) != null));
                }

                else if (index < 0)
                {
                    PullRouteModel target = PullRouteModel.findById(remoteRoute.id);

                    if (target != null)
                    {
                        sameRoutes.put(target.getId(), target);
                    }
                }

                if (latestSyncTime == null || remoteRoute.updatedAt > latestSyncTime)
                {
                    latestSyncTime = remoteRoute.updatedAt;
                }
            }

            // Leftover and server-deleted routes go through `delete()`, and each true result
            // counts as a change.
            for (int i = 0; i < sameRoutes.size(); i++)
            {
                PullRouteModel route = sameRoutes.valueAt(i);

                if (route.delete())
                {
                    isChanged = true;
                }
            }

            // Advances the routes watermark only after a complete page.
            if (isLoadedAll && latestSyncTime != null && !Objects.equals(lastRouteTime, latestSyncTime))
            {
                setLastRouteTime(latestSyncTime);
            }
        }

        return isChanged;
    }

    Long getLastDrawingTime()
    {
        return lastDrawingTime;
    }

    public Visibility getType()
    {
        return type;
    }

    public long getUpdatedAt()
    {
        return updatedAt;
    }

    public long getId()
    {
        return id;
    }

    /**
     * Returns the latest post's `getCreatedAt` value, or null when the group has no messages.
     */
    public Long getLatestPostId()
    {
        return (latestPost != null ? latestPost.getCreatedAt() : null);
    }

    Long getLastMessageTime()
    {
        return lastMessageTime;
    }

    public String getName()
    {
        return name;
    }

    Long getLastPointTime()
    {
        return lastPointTime;
    }

    Long getLastPostTime()
    {
        return lastPostTime;
    }

    /**
     * Falls back to EMPTY when the parent user has no membership, or when no parent user was
     * given.
     */
    public MemberRole2 getRole()
    {
        return (myMembership != null ? myMembership.getRole() : MemberRole2.EMPTY);
    }

    Long getLastRouteTime()
    {
        return lastRouteTime;
    }

    /**
     * Encodes the decimal string form of the id, so id 42 is passed as "42".
     */
    public String getEncodedId()
    {
        return GroupApi2.encode(String.valueOf(id));
    }

    public Long getSocialEnvironmentId()
    {
        return socialEnvironmentId;
    }

    public String getCode()
    {
        return code;
    }

    /**
     * Implemented by subclasses; nothing in this class calls it.
     */
    abstract ArrayList<? extends UserItem> getMemberList();

    /**
     * Formats with an English locale so numbers print the same everywhere. A null environment or
     * category id prints as "null".
     */
    @Override
    public String toString()
    {
        return String.format(
                Locale.ENGLISH, "group[id: %d, socialEnvironmentId: %d, categoryId: %d, type: %s, name: %s, role: %s, isOwn: %b]",
                getId(), getSocialEnvironmentId(), getCategoryId(), getType(), getName(), getRole(), isOwner());
    }

    public boolean isPublic()
    {
        return isPublic;
    }

    public boolean isOwner()
    {
        return isOwner;
    }

    public boolean isLocked()
    {
        return isLocked;
    }

    public boolean isPinned()
    {
        return isPinned;
    }

    /**
     * Queues a write of the record's status only when it differs from the captured code. Null
     * values are compared through `Objects.equals`.
     */
    boolean setCode(final String value)
    {
        boolean isChanged;

        if (!Objects.equals(code, value))
        {
            addTransactionTask(new RealmTransaction<Book>()
            {
                @Override
                public void execute(Realm realm, Book obj)
                {
                    obj.setStatus(value);
                }
            });

            isChanged = true;
        }

        else
        {
            isChanged = false;
        }

        return isChanged;
    }
}
