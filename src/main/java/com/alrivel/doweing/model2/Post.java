/*
 * Wraps a stored Leg record as a post, keeping a snapshot of its fields and queuing
 * RealmTransaction tasks for every change instead of writing to the record directly. Instances
 * come from findById, findAll, create or fromSocialPost, all of which go through the constructor.
 * bind copies the record's fields, converts its comments and parses the body into content blocks.
 * The body uses a line-based text format that blocksToText writes and parseBlocks/parseLines read
 * back, joining media file names to the record's base URL. updateFrom and syncComments compare
 * server data with the snapshot, queue one task per difference and return whether anything
 * changed.
 */
package com.alrivel.doweing.model2;

import android.util.LongSparseArray;

import app.api.PostApi;
import app.api.model.Comment;
import app.api.model.PagedList;
import com.alrivel.doweing.enums.ContentSection;
import com.alrivel.doweing.query.RecordFilter;
import com.alrivel.doweing.model3.Highlight;
import com.alrivel.doweing.model3.Leg;
import com.alrivel.doweing.model3.Profile2;

import io.realm.Case;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Holder of a Leg keyed on its "id" field. The fields below are a snapshot filled by bind, and the
 * update methods in this class never assign them; they only queue tasks against the record.
 */
public class Post extends RealmObjectHolder<Leg> {
    private long postId;
    private Long userId;
    private Long groupId;
    private String title;
    private String body;
    private Picture picture;
    private String baseUrl;
    private long createdTime;
    private long updatedTime;
    private Long deletedTime;
    private Long latestCommentTime;
    /**
     * parentUserId and parentGroupId come from the linked owner and origin records, not from
     * userId and groupId. The two pairs can differ until updateFrom compares and relinks them.
     */
    private Long parentUserId;
    private Long parentGroupId;
    /**
     * True only when the environment's owner id is known and equals userId at bind time.
     */
    private boolean own;

    /**
     * Both lists are rebuilt on every bind, and the getters hand out copies.
     */
    private ArrayList<CommentItem> comments;
    private ArrayList<ContentWrapper> blocks;

    /**
     * Uses the record's local id as the value matched against the "id" field.
     */
    Post(Leg r) {
        super(Leg.class, "id", r.getLocalId(), r);
    }

    /**
     * Takes the first Leg whose "id" equals the given value on the realm from RealmObserver, and
     * returns null instead of throwing when none matches.
     */
    static Post findById(long id) {
        Realm r = RealmObserver.getRealm();
        RealmQuery<Leg> q = r.where(Leg.class);

        q.equalTo("id", Long.valueOf(id));

        Leg item = q.findFirst();

        return item != null ? fromModel(item) : null;
    }

    /**
     * Creates a local post whose id is the negative of the current time in milliseconds, so a time
     * of 1700 gives id -1700; its created and updated times are both that time. Picture, owner and
     * group are linked only through queued tasks, because each must be looked up as a record in
     * the realm that runs the transaction. A null picture queues no task, and a null user or group
     * skips only that link.
     */
    public static Post create(
            long userId, long groupId,
            String title, String body, final Picture picture,
            final UserItem user, final Group group
    ) {
        long time = System.currentTimeMillis();

        Post p = fromModel(new Leg(
                -time,
                userId, groupId,
                title, body, "https://api.social-app.example/v1/files/",
                time, time, null,
                null
        ));

        if (picture != null)
            p.addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setPicture(((Highlight) picture.queryRealmObject(r)));
                }
            });

        p.addTransactionTask(new RealmTransaction<Leg>() {
            @Override
            public void execute(Realm r, Leg realmObj) {
                if (user != null)
                    realmObj.setOwner(user.queryRealmObject(r));

                if (group != null)
                    realmObj.setOrigin(group.queryRealmObject(r));
            }
        });

        return p;
    }

    static Post fromModel(Leg r) {
        return new Post(r);
    }

    /**
     * Reverses newlineToBr, matching <br> in any letter case, so "a<BR>b" becomes "a", a newline,
     * then "b". Null and empty input come back unchanged.
     */
    private static String brToNewline(String raw) {
        if (raw != null && !raw.isEmpty())
            return raw.replaceAll("(?i)<br>", "\n");

        return raw;
    }

    // One block per line; media and references are written as "[type:value]", nested arrays between "{" and "}".
    public static String blocksToText(ArrayList<ContentWrapper> cs) {
        // A null list gives an empty string rather than throwing.
        if (cs == null)
            return "";

        StringBuilder sb = new StringBuilder();

        for (ContentWrapper c : cs) {
            if (sb.length() != 0)
                sb.append("\n");

            // Title and body get "## " and "### " prefixes, with embedded newlines turned into
            // <br> so each item stays on one line. These cases and arrays use continue, which
            // skips the closing bracket that the media cases append after the switch.
            switch (c.getType()) {
                case ARRAY:
                    // Recurses into a nested array. An array that renders to nothing is dropped,
                    // so a list holding only an empty array produces no braces at all.
                    String text = blocksToText((ArrayList<ContentWrapper>) c.getValue());
                    if (text.length() > 0) {
                        sb.append("{\n");
                        sb.append(text);
                        sb.append("\n}");
                    }
                    continue;

                case TITLE:
                    sb.append("## ").append(newlineToBr((String) c.getValue()));
                    continue;

                case BODY:
                    sb.append("### ").append(newlineToBr((String) c.getValue()));
                    continue;

                case POINT:
                    PointModel poi = (PointModel) c.getValue();
                    sb.append("[point:").append(poi.getId());
                    break;

                case ROUTE:
                    PullRouteModel rp = (PullRouteModel) c.getValue();
                    sb.append("[route:").append(rp.getId());
                    break;

                case DRAWING:
                    DrawingItem d = (DrawingItem) c.getValue();
                    sb.append("[drawing:").append(d.getDrawingId());
                    break;

                case PICTURE:
                    Picture img = (Picture) c.getValue();
                    // Media that is not yet uploaded is written with its absolute local path under
                    // a "(local)" marker. Uploaded media is written by file name only, and
                    // parseLines later joins that name to the base URL. Audio and video follow the
                    // same rule.
                    if (img.isLocalOnly()) {
                        sb.append("[picture(local):").append(img.getLocalFile().getAbsolutePath());
                    } else {
                        sb.append("[picture:").append(img.getFileName());
                    }
                    break;

                case AUDIO:
                    AudioItem au = (AudioItem) c.getValue();
                    if (au.isLocalOnly()) {
                        sb.append("[audio(local):").append(au.getLocalFile().getAbsolutePath());
                    } else {
                        sb.append("[audio:").append(au.getFileName());
                    }
                    break;

                case VIDEO:
                    VideoItem v = (VideoItem) c.getValue();
                    if (v.isLocalOnly()) {
                        sb.append("[video(local):").append(v.getLocalFile().getAbsolutePath());
                    } else {
                        sb.append("[video:").append(v.getFileName());
                    }
                    break;

                // An error block stands for a reference that could not be resolved. Its stored
                // code is written in the same form as a resolved reference, so a POINT error with
                // code 42 becomes "[point:42]" and is looked up again on the next parse. A null
                // code or an unlisted type writes nothing.
                case ERROR:
                    ErrorDetail ed = (ErrorDetail) c.getValue();
                    Long code = ed.getCode();

                    switch (ed.getType()) {
                        case POINT:
                            if (code == null)
                                continue;
                            sb.append("[point:").append(code);
                            break;
                        case ROUTE:
                            if (code == null)
                                continue;
                            sb.append("[route:").append(code);
                            break;
                        case DRAWING:
                            if (code == null)
                                continue;
                            sb.append("[drawing:").append(code);
                            break;
                        case PICTURE:
                            if (code == null)
                                continue;
                            sb.append("[picture:").append(code);
                            break;
                        case VIDEO:
                            if (code == null)
                                continue;
                            sb.append("[video:").append(code);
                            break;
                        case AUDIO:
                            if (code == null)
                                continue;
                            sb.append("[audio:").append(code);
                            break;
                        default:
                            continue;
                    }

                    break;

                default:
                    continue;
            }

            // Reached only through break, so it closes every bracketed reference and nothing else.
            sb.append("]");
        }

        return sb.toString();
    }

    /**
     * Narrows an existing result set with the filter and wraps each match. A null list gives an
     * empty list, and a null filter is replaced by one built with the builder's defaults. Realm
     * conditions added in sequence combine with AND, so every keyword must appear in the title.
     */
    static ArrayList<Post> findAll(RealmResults<Leg> list, RecordFilter f) {
        ArrayList<Post> res = new ArrayList<>();

        if (list == null)
            return res;

        if (f == null)
            f = new RecordFilter.Builder().build();

        RealmQuery<Leg> qr = list.where();

        // The own filter applies only when the environment knows an owner id. Otherwise it is
        // ignored, and both the user's own posts and everyone else's pass.
        if (f.getOwn() != null) {
            Long seeker = SocialEnvironment.getInstance().getOwnerId();

            if (seeker != null) {
                if (f.getOwn())
                    qr.equalTo("userId", seeker);
                else
                    qr.notEqualTo("userId", seeker);
            }
        }

        // Both bounds are inclusive and come from the first two array elements, so {100, 200}
        // keeps posts created from 100 through 200.
        if (f.getTimeRange() != null) {
            long begin = f.getTimeRange()[0];
            long end = f.getTimeRange()[1];

            qr.greaterThanOrEqualTo("createdTime", begin);
            qr.lessThanOrEqualTo("createdTime", end);
        }

        if (f.getKeywords() != null)
            for (String kw : f.getKeywords())
                qr.contains("title", kw, Case.INSENSITIVE);

        for (Leg r : qr.findAll())
            res.add(fromModel(r));

        return res;
    }

    /**
     * Null or empty content, or a null prefix, gives an empty list. Otherwise the whole body is
     * split on newlines and parsed as one range.
     */
    private static ArrayList<ContentWrapper> parseBlocks(String content, String urlPrefix) {
        ArrayList<ContentWrapper> ret = new ArrayList<>();

        if (content != null && !content.isEmpty() && urlPrefix != null) {
            String lines[] = content.split("\n");

            ret = parseLines(lines, 0, lines.length, urlPrefix);
        }

        return ret;
    }

    // Parses lines in [offset, end); a "{" line opens a nested array closed by its matching "}".
    private static ArrayList<ContentWrapper> parseLines(String lines[], int offset, int end, String urlPrefix) {
        ArrayList<ContentWrapper> out = new ArrayList<>();

        for (; offset < end; ++offset) {
            String line = lines[offset];

            // Each line is matched by its prefix. A line that fits none of the forms, including a
            // stray "}", is skipped.
            if (line.startsWith("## ")) {
                out.add(ContentWrapper.ofTitle(brToNewline(line.substring("## ".length()))));
            } else if (line.startsWith("### ")) {
                out.add(ContentWrapper.ofBody(brToNewline(line.substring("### ".length()))));
            } else if (line.startsWith("[point:") && line.endsWith("]")) {
                // The id is the text between the prefix and the closing bracket. A non-numeric id
                // makes Long.valueOf throw NumberFormatException, which propagates out of this
                // method. An id with no local record becomes an error block carrying that id,
                // which blocksToText writes back unchanged.
                String idStr = line.substring("[point:".length(), line.length() - 1);
                PointModel poi = PointModel.findById(Long.valueOf(idStr));

                out.add(poi != null
                        ? ContentWrapper.ofPoint(poi)
                        : ContentWrapper.ofError(ContentSection.POINT, Long.valueOf(idStr)));
            } else if (line.startsWith("[route:") && line.endsWith("]")) {
                String idStr = line.substring("[route:".length(), line.length() - 1);
                PullRouteModel pi = PullRouteModel.findById(Long.valueOf(idStr));

                out.add(pi != null
                        ? ContentWrapper.ofRoute(pi)
                        : ContentWrapper.ofError(ContentSection.ROUTE, Long.valueOf(idStr)));
            } else if (line.startsWith("[drawing:") && line.endsWith("]")) {
                String idStr = line.substring("[drawing:".length(), line.length() - 1);
                DrawingItem d = DrawingItem.findById(Long.valueOf(idStr));

                out.add(d != null
                        ? ContentWrapper.ofDrawing(d)
                        : ContentWrapper.ofError(ContentSection.DRAWING, Long.valueOf(idStr)));
            } else if (line.startsWith("[picture") && line.endsWith("]")) {
                Picture img = null;

                // The text after "[picture" picks the form: ":" means a file name to join to
                // urlPrefix, and "(local):" means a local path. Any other form leaves img null,
                // and the line is dropped; audio and video below work the same way.
                if (line.startsWith(":", "[picture".length()))
                    img = Picture.getOrCreateRemote(urlPrefix + line.substring("[picture:".length(), line.length() - 1));
                else if (line.startsWith("(local):", "[picture".length()))
                    img = Picture.getOrCreateLocal(new File(line.substring("[picture(local):".length(), line.length() - 1)));

                if (img != null)
                    out.add(ContentWrapper.ofPicture(img));
            } else if (line.startsWith("[audio") && line.endsWith("]")) {
                AudioItem a = null;

                // Audio is added only when one of these lookups returns a non-null item.
                if (line.startsWith(":", "[audio".length()))
                    a = AudioItem.findByRemoteUrl(urlPrefix + line.substring("[audio:".length(), line.length() - 1));
                else if (line.startsWith("(local):", "[audio".length()))
                    a = AudioItem.findByLocalFile(new File(line.substring("[audio(local):".length(), line.length() - 1)));

                if (a != null)
                    out.add(ContentWrapper.ofAudio(a));
            } else if (line.startsWith("[video") && line.endsWith("]")) {
                VideoItem v = null;

                if (line.startsWith(":", "[video".length()))
                    v = VideoItem.fromRemoteUrl(urlPrefix + line.substring("[video:".length(), line.length() - 1));
                else if (line.startsWith("(local):", "[video".length()))
                    v = VideoItem.findByLocalFile(new File(line.substring("[video(local):".length(), line.length() - 1)));

                if (v != null)
                    out.add(ContentWrapper.ofVideo(v));
            } else if (line.equals("{")) {
                // Scans forward from the line after "{" while counting depth, so the lines "{",
                // "{", "}", "}" close only at the second "}". The range between the braces is
                // parsed recursively, and the outer loop then resumes after the closing brace.
                // With no matching "}", the scan runs to end and nothing from the rest of the
                // lines is added.
                int begin = ++offset;
                int multi = 1;

                for (; offset < end; ++offset) {
                    String curr = lines[offset];

                    if (curr.equals("{")) {
                        ++multi;
                    } else if (curr.equals("}")) {
                        if (--multi == 0) {
                            ArrayList<ContentWrapper> subs = parseLines(lines, begin, offset, urlPrefix);

                            // Empty nested arrays are dropped, the same way blocksToText drops
                            // them.
                            if (subs.size() > 0)
                                out.add(ContentWrapper.ofArray(subs));

                            break;
                        }
                    }
                }
            }
        }

        return out;
    }

    /**
     * Builds a holder around a new Leg made from the server post, then runs updateFrom so the
     * picture, comments, owner and group are set through queued tasks. A null post throws
     * IllegalArgumentException.
     */
    static Post fromSocialPost(final app.api.model.Post sp, UserItem user, Group group) {
        if (sp == null)
            throw new IllegalArgumentException("socialPost == null");

        Post p = fromModel(new Leg(
                sp.id,
                sp.userId, sp.groupId,
                sp.title, sp.content, sp.urlPrefix,
                sp.createdAt,
                sp.updatedAt, sp.deletedAt,
                null
        ));

        p.updateFrom(sp, user, group);

        return p;
    }

    /**
     * Turns every newline into <br> so a multi-line title or body fits on one line of the block
     * format. Null and empty input come back unchanged.
     */
    private static String newlineToBr(String raw) {
        if (raw != null && !raw.isEmpty())
            return raw.replaceAll("\n", "<br>");

        return raw;
    }

    /**
     * Refreshes every snapshot field from the record, so the getters reflect the record as of the
     * last bind.
     */
    @Override
    void bind(Leg r, Object fields[]) {
        postId = r.getLocalId();
        userId = r.getUserId();
        groupId = r.getGroupId();
        title = r.getTitle();
        body = r.getBody();
        picture =
                r.getPicture() != null
                        ? Picture.fromRecord(r.getPicture())
                        : null
        ;
        baseUrl = r.getBaseUrl();
        createdTime = r.getCreatedTime();
        updatedTime = r.getUpdatedTime();
        deletedTime = r.getDeletedTime();
        latestCommentTime = r.getLatestCommentTime();
        // The owner and origin links may be absent, which gives null parent ids.
        parentUserId = r.getOwner() != null ? r.getOwner().getLocalId() : null;
        parentGroupId = r.getOrigin() != null ? r.getOrigin().getBookId() : null;

        // A null owner id always makes own false, even when userId is null too.
        Long seekerId = SocialEnvironment.getInstance().getOwnerId();

        own = seekerId != null && Objects.equals(seekerId, userId);

        RealmResults<Profile2> prs = r.getComments();

        if (prs == null) {
            comments = new ArrayList<>();
        } else {
            comments = new ArrayList<>(prs.size());

            for (Profile2 pr : prs)
                comments.add(CommentItem.fromRealm(pr));
        }

        // Blocks are parsed again from the stored body on every bind, which also repeats the
        // point, route, drawing and media lookups for each reference.
        blocks = parseBlocks(r.getBody(), r.getBaseUrl());
    }

    /**
     * Only queues the change; the latestCommentTime field itself is not assigned by this method.
     */
    void setLatestCommentTime(final Long updated) {
        addTransactionTask(new RealmTransaction<Leg>() {
            @Override
            public void execute(Realm r, Leg realmObj) {
                realmObj.setLatestCommentTime(updated);
            }
        });
    }

    /**
     * Compares the stored parent group id with the new group's id and queues a relink only when
     * they differ. A null group clears the link. Returns whether a task was queued.
     */
    boolean updateGroup(final Group group) {
        Long rid = group != null ? group.getId() : null;

        if (!Objects.equals(parentGroupId, rid)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setOrigin(group != null ? group.queryRealmObject(r) : null);
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Same pattern for the owner: it relinks or clears only when the user id differs from
     * parentUserId.
     */
    boolean updateUser(final UserItem user) {
        Long uid = user != null ? user.getUserId() : null;

        if (!Objects.equals(parentUserId, uid)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setOwner(user != null ? user.queryRealmObject(r) : null);
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Reconciles local comments with one page of server comments. When the page holds every
     * comment (total equals count), local comments updated at or after nextSyncThreshold start as
     * deletion candidates in overlap; if the threshold is null, all local comments do. Each live
     * server comment removes its match from that set and is updated, or it is created when no
     * local copy exists.
     */
    boolean syncComments(PagedList<Comment> sps, Long nextSyncThreshold) {
        boolean out = false;

        if (sps != null) {
            // When the page is partial, overlap starts empty. Local comments missing from the page
            // are then kept, and only comments the server marks deleted are removed.
            boolean complete = sps.total == sps.count;
            LongSparseArray<CommentItem> overlap = new LongSparseArray<>();

            if (complete) for (CommentItem ct : comments) {
                if (nextSyncThreshold == null || ct.getUpdatedTime() >= nextSyncThreshold)
                    overlap.put(ct.getCommentId(), ct);
            }

            for (Comment sc : sps.items) {
                int ovIndex = overlap.indexOfKey(sc.id);

                if (sc.deletedAt == null) {
                    CommentItem matched = null;

                    if (ovIndex >= 0) {
                        matched = overlap.valueAt(ovIndex);
                        overlap.removeAt(ovIndex);
                    } else {
                        matched = CommentItem.findById(sc.id);
                    }

                    out |= matched != null
                            ? matched.updateFromSocial(sc, null, this)
                            : CommentItem.fromSocialComment(sc, null, this) != null;
                } else if (ovIndex < 0) {
                    CommentItem deleted = CommentItem.findById(sc.id);

                    if (deleted != null)
                        overlap.put(deleted.getCommentId(), deleted);
                }

                // The threshold advances to the largest updatedAt seen. Example: local comments 1,
                // 2 and 3 with a complete page where 1 is live and 2 is deleted leave 2 and 3 in
                // overlap, so both are deleted.
                if (nextSyncThreshold == null || sc.updatedAt > nextSyncThreshold)
                    nextSyncThreshold = sc.updatedAt;
            }

            for (int index = 0; index < overlap.size(); ++index)
                out |= overlap.valueAt(index).delete();

            // The advanced threshold is stored as latestCommentTime only for a complete page, and
            // only when it differs from the current value.
            if (complete && nextSyncThreshold != null && !Objects.equals(latestCommentTime, nextSyncThreshold))
                setLatestCommentTime(nextSyncThreshold);
        }

        if (out)
            addTransactionTask(null);

        return out;
    }

    /**
     * Compares a server post with the snapshot field by field and queues one setter task per
     * difference. Returns true if any task was queued or if the comment, owner or group sync
     * reported a change. A null post throws IllegalArgumentException.
     */
    boolean updateFrom(final app.api.model.Post sp, UserItem user, Group group) {
        if (sp == null)
            throw new IllegalArgumentException("socialPost == null");

        boolean out = false;

        if (!Objects.equals(userId, sp.userId)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setUserId(sp.userId);
                }
            });

            out = true;
        }

        if (!Objects.equals(groupId, sp.groupId)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setGroupId(sp.groupId);
                }
            });

            out = true;
        }

        if (!Objects.equals(title, sp.title)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setTitle(sp.title);
                }
            });

            out = true;
        }

        if (!Objects.equals(body, sp.content)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setBody(sp.content);
                }
            });

            out = true;
        }

        // The cover is compared as a full URL, urlPrefix plus cover, against the current picture's
        // remote URL; no cover clears the picture link. getOrCreateRemote runs now, outside the
        // transaction, and only the record lookup is deferred to the task.
        final String cpic;

        if (sp.cover != null)
            cpic = sp.urlPrefix + sp.cover;
        else
            cpic = null;

        String currentPictureRemoteUrl = picture != null ? picture.getRemoteUrl() : null;

        if (!Objects.equals(currentPictureRemoteUrl, cpic)) {
            final Picture newPicture = cpic != null ? Picture.getOrCreateRemote(cpic) : null;

            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setPicture(newPicture != null ? newPicture.queryRealmObject(r) : null);
                }
            });

            out = true;
        }

        if (!Objects.equals(baseUrl, sp.urlPrefix)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setBaseUrl(sp.urlPrefix);
                }
            });

            out = true;
        }

        if (!Objects.equals(updatedTime, sp.updatedAt)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setUpdatedTime(sp.updatedAt);
                }
            });

            out = true;
        }

        if (!Objects.equals(deletedTime, sp.deletedAt)) {
            addTransactionTask(new RealmTransaction<Leg>() {
                @Override
                public void execute(Realm r, Leg realmObj) {
                    realmObj.setDeletedTime(sp.deletedAt);
                }
            });

            out = true;
        }

        // Comments are synced with no threshold, so on a complete page every local comment is a
        // deletion candidate.
        out |= syncComments(sp.comments, null);

        // When no user or group is passed, the ids from the server post are used to look one up.
        // If that lookup returns null, updateUser or updateGroup clears the existing link.
        long uid = user != null ? user.getUserId() : sp.userId;

        if (!Objects.equals(parentUserId, uid))
            out |= updateUser(user != null ? user : UserItem.findByIdWithGroup(uid, null));

        long rid = group != null ? group.getId() : sp.groupId;

        if (!Objects.equals(parentGroupId, rid))
            out |= updateGroup(group != null ? group : Group.findById(rid, null));

        return out;
    }

    /**
     * Always returns true because the removal is only queued; the record is deleted when the task
     * runs.
     */
    public boolean delete() {
        addTransactionTask(new RealmTransaction<Leg>() {
            @Override
            public void execute(Realm r, Leg realmObj) {
                realmObj.deleteFromRealm();
            }
        });

        return true;
    }

    /**
     * Returns a shallow copy, so callers can reorder or trim the list without touching the
     * snapshot, though the items themselves are shared.
     */
    public ArrayList<CommentItem> getComments() {
        return new ArrayList<>(comments);
    }

    public Picture getPicture() {
        return picture;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public Long getGroupId() {
        return groupId;
    }

    public long getPostId() {
        return postId;
    }

    public ArrayList<ContentWrapper> getBlocks() {
        return new ArrayList<>(blocks);
    }

    /**
     * Both ids are turned into strings first, so a null groupId becomes the text "null".
     */
    public String getPermalink() {
        return PostApi.getPostUrl(String.valueOf(groupId), String.valueOf(postId));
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

    public boolean isOwn() {
        return own;
    }

    /**
     * Null ids print as "null", and Locale.ENGLISH keeps the number formatting the same on every
     * device locale.
     */
    @Override
    public String toString() {
        return String.format(
                Locale.ENGLISH,
                "post[id: %d, userId: %d, groupId: %d, title: %s, isOwn: %b]",
                getPostId(),
                getUserId(),
                getGroupId(),
                getTitle(),
                isOwn());
    }
}
