/*
 * Wraps the remote post and comment endpoints so each call ends with the local store and a
 * listener brought up to date. Every public method rejects a null listener with
 * IllegalArgumentException before doing any work. On a remote failure the API callback converts
 * the error with ApiError.fromResponse and tells the listener at once, without touching the store.
 * On success the store write runs in a RealmThreadTask on a new RealmWorkerThread, and only after
 * it finishes is a reply Runnable handed to post(...), which records a Tracker event and then
 * calls the listener. queryPost skips the network and reads the store alone.
 */
package com.alrivel.doweing.model2;

import app.api.CommentApi;
import app.api.PostApi;
import app.api.model.Comment;
import app.api.model.JsonResult;
import app.query.FilterQuery;
import com.alrivel.doweing.data.callback.AttachmentCallback;
import com.alrivel.doweing.data.callback.AttachmentEventNotifier;
import com.alrivel.doweing.data.callback.AttachmentFilterConsumer;
import com.alrivel.doweing.data.callback.AttachmentNotifier;
import com.alrivel.doweing.util.Tracker;

public class PostService extends AuthTokenHolder {

    /**
     * Tag passed to every event.record call in this class.
     */
    static final String TAG3 = "d0";

    // pull to local
    public static void pullPost(final long postId, final AttachmentNotifier listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        // The first query only sets a limit of 10000; nesting it under include("comments", ...)
        // applies that limit to the included comments, so up to 10000 comments come back with the
        // post.
        FilterQuery query = new FilterQuery.Builder()
                .limit(10000)
                .build();
        query = new FilterQuery.Builder()
                .include("comments", query)
                .build();
        PostApi.getPost(String.valueOf(postId), query, new PostApi.GetPostCallback() {
            @Override
            public void onResult(boolean success, final app.api.model.Post apiPost, app.api.model.ApiError error) {
                if (success) {
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            Tracker.Event event = Tracker.newEvent();
                            Post post = Post.findById(postId);
                            if (post != null)
                                post.updateFrom(apiPost, null, null);
                            else
                                post = Post.fromSocialPost(apiPost, null, null);
                            // post is reassigned in the branch above, so a final copy is needed
                            // for the anonymous Runnable to capture it.
                            final Post p = post;

                            post(new Runnable() {
                                @Override
                                public void run() {
                                    event.record(TAG3, "pullPost: post: " + p);
                                    listener.onDataReady(null, p);
                                }
                            });
                        }
                    }).start();
                }
                else {
                    // Failure is reported straight from the API callback, with no worker thread,
                    // and the local post is left untouched.
                    listener.onDataReady(
                            com.alrivel.doweing.api.ApiError.fromResponse(error), null);
                }
            }
        }, getTokenSupplier());
    }

    // refresh an existing local post from remote
    public static void pushPost(final Post post, AttachmentNotifier listener) {
        if (post == null)
            throw new IllegalArgumentException("post == null");

        if (listener == null)
            throw new IllegalArgumentException("listener == null");


        FilterQuery query = new FilterQuery.Builder()
                .limit(10000)
                .build();
        query = new FilterQuery.Builder()
                .include("comments", query)
                .build();
        PostApi.getPost(String.valueOf(post.getPostId()), query, new PullPostCallback(post, listener), getTokenSupplier());
    }

    /**
     * Three-step chain: this callback starts PullPostTask on a worker, which updates the post and
     * posts PullPostReply; each inner object reaches earlier state through its outer or task
     * field.
     */
    static final class PullPostCallback implements PostApi.GetPostCallback {

        final Post post;
        final AttachmentNotifier listener;

        PullPostCallback(Post post, AttachmentNotifier listener) {
            this.post = post;
            this.listener = listener;
        }

        @Override
        public void onResult(boolean success, final app.api.model.Post apiPost, app.api.model.ApiError error) {
            if (success) {
                new RealmWorkerThread(new PullPostTask(this, apiPost)).start();
            }
            else {
                listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
            }
        }

        final class PullPostTask extends RealmThreadTask {

            final PullPostCallback outer;
            final app.api.model.Post apiPost;

            PullPostTask(PullPostCallback outer, app.api.model.Post apiPost) {
                this.outer = outer;
                this.apiPost = apiPost;
            }

            @Override
            public void run() {
                // The event is created before the store update and recorded only in the reply,
                // after the update has finished.
                Tracker.Event event = Tracker.newEvent();
                outer.post.updateFrom(apiPost, null, null);
                post(new PullPostReply(this, event));
            }

            final class PullPostReply implements Runnable {

                final PullPostTask task;
                final Tracker.Event event;

                PullPostReply(PullPostTask task, Tracker.Event event) {
                    this.task = task;
                    this.event = event;
                }

                @Override
                public void run() {
                    // Recorded under the "pullPost:" label, so entries from pushPost and pullPost
                    // share it.
                    event.record(TAG3, "pullPost: post: " + task.outer.post);
                    task.outer.listener.onDataReady(null, task.outer.post);
                }
            }
        }
    }

    /**
     * The local post is deleted only after the server reports success; on failure it stays in the
     * store and the listener gets (error, null).
     */
    public static void deletePost(final Post post, AttachmentEventNotifier listener) {
        if (post == null)
            throw new IllegalArgumentException("post == null");

        if (listener == null)
            throw new IllegalArgumentException("listener == null");


        PostApi.deletePost(String.valueOf(post.getPostId()), new DeletePostCallback(post, listener), getTokenSupplier());
    }

    static final class DeletePostCallback implements PostApi.DeletePostCallback {

        final Post post;
        final AttachmentEventNotifier listener;

        DeletePostCallback(Post post, AttachmentEventNotifier listener) {
            this.post = post;
            this.listener = listener;
        }

        @Override
        public void onResult(boolean success, JsonResult result, app.api.model.ApiError error) {
            if (success) {
                new RealmWorkerThread(new DeletePostTask(this)).start();
            }
            else {
                listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
            }
        }

        final class DeletePostTask extends RealmThreadTask {

            final DeletePostCallback outer;

            DeletePostTask(DeletePostCallback outer) {
                this.outer = outer;
            }

            @Override
            public void run() {
                Tracker.Event event = Tracker.newEvent();
                // Runs on the worker thread; the reply below still passes this same Post reference
                // to the listener after the deletion.
                outer.post.delete();
                post(new DeletePostReply(this, event));
            }

            final class DeletePostReply implements Runnable {

                final DeletePostTask task;
                final Tracker.Event event;

                DeletePostReply(DeletePostTask task, Tracker.Event event) {
                    this.task = task;
                    this.event = event;
                }

                @Override
                public void run() {
                    event.record(TAG3, "deletePost: post: " + task.outer.post);
                    task.outer.listener.onDataReady(null, task.outer.post);
                }
            }
        }
    }

    /**
     * Sends title, content and attachId to the server, then refreshes the local post from the post
     * the server returns rather than from these arguments, so the stored values are whatever the
     * response contains.
     */
    public static void updatePost(Post post, String title, String content, String attachId,
                                  AttachmentCallback listener) {
        if (post == null)
            throw new IllegalArgumentException("post == null");

        if (listener == null)
            throw new IllegalArgumentException("listener == null");


        PostApi.updatePost(String.valueOf(post.getPostId()), title, content, attachId,
                new PushPostCallback(post, listener), getTokenSupplier());
    }

    static final class PushPostCallback implements PostApi.UpdatePostCallback {

        final Post post;
        final AttachmentCallback listener;

        PushPostCallback(Post post, AttachmentCallback listener) {
            this.post = post;
            this.listener = listener;
        }

        @Override
        public void onResult(boolean success, final app.api.model.Post apiPost, app.api.model.ApiError error) {
            if (success) {
                new RealmWorkerThread(new PushPostTask(this, apiPost)).start();
            }
            else {
                listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
            }
        }

        final class PushPostTask extends RealmThreadTask {

            final PushPostCallback outer;
            final app.api.model.Post apiPost;

            PushPostTask(PushPostCallback outer, app.api.model.Post apiPost) {
                this.outer = outer;
                this.apiPost = apiPost;
            }

            @Override
            public void run() {
                Tracker.Event event = Tracker.newEvent();
                outer.post.updateFrom(apiPost, null, null);
                post(new PushPostReply(this, event));
            }

            final class PushPostReply implements Runnable {

                final PushPostTask task;
                final Tracker.Event event;

                PushPostReply(PushPostTask task, Tracker.Event event) {
                    this.task = task;
                    this.event = event;
                }

                @Override
                public void run() {
                    // Logged as "pushPost" although the public entry point is updatePost.
                    event.record(TAG3, "pushPost: post: " + task.outer.post);
                    task.outer.listener.onDataReady(null, task.outer.post);
                }
            }
        }
    }

    /**
     * postId is read once here, on the calling thread, and kept in the callback so the reply can
     * log it without reading the Post again.
     */
    public static void newPostComment(final Post post, String content, AttachmentFilterConsumer listener) {
        if (post == null)
            throw new IllegalArgumentException("post == null");

        if (listener == null)
            throw new IllegalArgumentException("listener == null");


        final long postId = post.getPostId();
        CommentApi.createComment(null, String.valueOf(postId), content,
                new NewCommentCallback(post, postId, listener), getTokenSupplier());
    }

    static final class NewCommentCallback implements CommentApi.CreateCommentCallback {

        final Post post;
        final long postId;
        final AttachmentFilterConsumer listener;

        NewCommentCallback(Post post, long postId, AttachmentFilterConsumer listener) {
            this.post = post;
            this.postId = postId;
            this.listener = listener;
        }

        @Override
        public void onResult(boolean success, final Comment apiComment, app.api.model.ApiError error) {
            if (success) {
                new RealmWorkerThread(new NewCommentTask(this, apiComment)).start();
            }
            else {
                // On failure the listener still receives the post, paired with a null comment.
                listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), post, null);
            }
        }

        final class NewCommentTask extends RealmThreadTask {

            final NewCommentCallback outer;
            final Comment apiComment;

            NewCommentTask(NewCommentCallback outer, Comment apiComment) {
                this.outer = outer;
                this.apiComment = apiComment;
            }

            @Override
            public void run() {
                Tracker.Event event = Tracker.newEvent();
                // Looking up by the server id means a comment already stored under that id is
                // updated rather than added a second time.
                CommentItem comment = CommentItem.findById(apiComment.id);
                boolean result;

                if (comment != null) {
                    result = comment.updateFromSocial(apiComment, null, outer.post);
                }
                else {
                    comment = CommentItem.fromSocialComment(apiComment, null, outer.post);
                    // result is false when fromSocialComment returns null, or, in the branch
                    // above, when updateFromSocial returns false.
                    result = (comment != null);
                }

                // Sync and the post's comment list are refreshed only when the comment was stored
                // or updated.
                if (result) {
                    syncImmediately();
                    outer.post.refresh();
                }

                // The reply is posted whatever result was, so when creation returned null the
                // listener sees a null error together with a null comment.
                post(new NewCommentReply(this, event, comment));
            }

            final class NewCommentReply implements Runnable {

                final NewCommentTask task;
                final Tracker.Event event;
                final CommentItem comment;

                NewCommentReply(NewCommentTask task, Tracker.Event event, CommentItem comment) {
                    this.task = task;
                    this.event = event;
                    this.comment = comment;
                }

                @Override
                public void run() {
                    event.record(TAG3, "newPostComment: postId: " + task.outer.postId +
                            ", comment: " + comment);
                    task.outer.listener.onDataReady(null, task.outer.post, comment);
                }
            }
        }
    }

    // query from local
    public static void queryPost(final long postId, AttachmentNotifier listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                Tracker.Event event = Tracker.newEvent();
                final Post post = Post.findById(postId);

                post(new Runnable() {
                    @Override
                    public void run() {
                        // As in every reply in this class, the event is recorded before the
                        // listener is called.
                        event.record(TAG3, "queryPost: post: " + post);
                        if (post != null)
                            listener.onDataReady(null, post);
                        else
                            listener.onDataReady(com.alrivel.doweing.api.ApiError.ofCode(-2008), null);
                    }
                });
            }
        }).start();
    }
}
