/*
 * Performs post requests against the server through AsyncTask2 and reports each outcome to a
 * one-method callback as a success flag, a parsed object and an ApiError. Each callback-taking
 * public method builds an AsyncTask2 whose task body reads a token, calls a private request method
 * and emits its ApiResult; the completion callback forwards that result's fields. The private
 * request methods reject a null token, call ServerApi for a response string and parse it into a
 * Post or a JsonResult, turning server errors and parse exceptions into a failed ApiResult.
 * getPostUrl is a synchronous pass-through to ServerApi.
 */
package app.api;

import java.text.ParseException;

import org.json.JSONException;

import app.api.model.ApiError;
import app.api.model.JsonResult;
import app.api.model.Post;
import app.api.model.TokenProvider;
import app.query.FilterQuery;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

public class PostApi {
    /**
     * Used as the tag of every Logger.error call in this class.
     */
    private static final String TAG = "";

    /**
     * The interface of getPost() callback.
     */
    public interface GetPostCallback {
        /**
         * The completion callback function of getPost().
         *
         * @param success [IN] True, post is the post object from the service. Otherwise false.
         * @param post       [IN] The desired post object.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, Post post, ApiError error);
    }

    /**
     * The interface of createPost() callback.
     */
    public interface CreatePostCallback {
        /**
         * The completion callback function of createPost().
         *
         * @param success [IN] True, post is the post object from the service. Otherwise false.
         * @param post    [IN] The desired post object.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, Post post, ApiError error);
    }

    /**
     * The interface of updatePost() callback.
     */
    public interface UpdatePostCallback {
        /**
         * The completion callback function of updatePost().
         *
         * @param success [IN] True, post is the post object from the service. Otherwise false.
         * @param post    [IN] The desired post object.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, Post post, ApiError error);
    }

    /**
     * The interface of deletePost() callback.
     */
    public interface DeletePostCallback {
        /**
         * The completion callback function of deletePost().
         *
         * @param success [IN] True, result is the result from the service. Otherwise false.
         * @param result  [IN] The result of the deletion.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, JsonResult result, ApiError error);
    }


    /**
     * A null tokenProvider yields a null token, which requestDeletePost reports as a failed
     * ApiResult with the message "token == null" rather than throwing.
     */
    public static void deletePost(final String postId, final DeletePostCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<JsonResult>> emitter, Void... unused) {
                        // The provider is queried inside the task body, at the time the request
                        // runs, not when deletePost is called.
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<JsonResult> result = requestDeletePost(postId, token);
                        emitter.emit(result);
                    }
                },
                new AsyncTask2.Callback<ApiResult<JsonResult>>() {
                    @Override
                    public void onComplete(ApiResult<JsonResult> result) {
                        // callback may be null; the request still runs and only the logging done
                        // by the request method remains.
                        if (callback != null) {
                            // On failure data is null and error is set; on success error is null,
                            // matching how the request methods build their results.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }
        ).execute();
    }


    // Gets a post.
    public static void getPost(final String postId, final FilterQuery query, final GetPostCallback callback, final TokenProvider tokenProvider) {
        // query may be null; requestGetPost substitutes a FilterQuery built with the Builder's
        // defaults.
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<Post>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<Post>> emitter, Void... unused) {
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<Post> result = requestGetPost(postId, query, token);
                        emitter.emit(result);
                    }

                },
                new AsyncTask2.Callback<ApiResult<Post>>() {
                    @Override
                    public void onComplete(ApiResult<Post> result) {
                        if (callback != null) {
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }).execute();
    }

    // Creates a new post.
    public static void createPost(final String userId, final String folderId, final String title, final String extension, final CreatePostCallback callback, final TokenProvider tokenProvider) {
        // Unlike createPoint there is no coordinate, so no argument here is dereferenced without a
        // check; userId reaches the request method as its context parameter.
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<Post>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<Post>> emitter, Void... unused) {
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<Post> result = requestCreatePost(userId, folderId, title, extension, token);
                        emitter.emit(result);
                    }
                },
                new AsyncTask2.Callback<ApiResult<Post>>() {
                    @Override
                    public void onComplete(ApiResult<Post> result) {
                        if (callback != null) {
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }).execute();
    }

    // Updates a post.
    public static void updatePost(final String postId, final String folderId, final String title, final String extension, final UpdatePostCallback callback, final TokenProvider tokenProvider) {
        // postId reaches requestUpdatePost as its context parameter and extension as metadata.
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<Post>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<Post>> emitter, Void... unused) {
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<Post> result = requestUpdatePost(postId, folderId, title, extension, token);
                        emitter.emit(result);
                    }
                },
                new AsyncTask2.Callback<ApiResult<Post>>() {
                    @Override
                    public void onComplete(ApiResult<Post> result) {
                        if (callback != null) {
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }
        ).execute();
    }



    // Gets a post.
    private static ApiResult<Post> requestGetPost(final String postId, final FilterQuery query, final String token) {
        // Checked first, so no server call is made without a token.
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        // Example: getPost(id, null, cb, provider) sends the string form of new
        // FilterQuery.Builder().build(); a supplied query is sent as its own toString().
        FilterQuery filter = query != null
                ? query
                : new FilterQuery.Builder().build();

        final String filterStr = filter.toString();

        // ServerApi.queryPost receives the post id and the serialized filter; its data string is
        // parsed below only when success is true.
        ApiResult<String> result = ServerApi.queryPost(token, postId, filterStr);
        // The server's ApiError is passed through as is, after the whole result is logged.
        if (!result.success) {
            Logger.error(TAG, "getPost() - get_post: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        // Parses the post object from the response.
        try {
            // Post's constructor can throw JSONException or ParseException; both are caught so a
            // malformed response becomes a failed result instead of an exception.
            Post post = new Post(result.data);

            return new ApiResult<>(true, post, null);
        } catch (JSONException | ParseException e) {
            // The new ApiError names the operation, and the caught exception is logged alongside
            // it so its stack trace is kept.
            ApiResult<Post> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Posts get_post api result can not be parsed."));

            Logger.error(TAG, "getPost() - get_post: " + errorResult, e);

            return errorResult;
        }
    }

    // Creates a new post.
    private static ApiResult<Post> requestCreatePost(final String context, final String folderId, final String title,
                                              final String metadata, final String accessToken) {

        if (accessToken == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // Sends the userId received as context, the folder, the title and the extension string as
        // metadata in one call.
        ApiResult<String> result = ServerApi.createPost(accessToken, context, folderId, title, metadata);
        if (!result.success) {
            Logger.error(TAG, "createPost() - create_post: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        try {
            Post post = new Post(result.data);

            return new ApiResult<>(true, post, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Post> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Posts create_post api result can not be parsed."));

            Logger.error(TAG, "createPost() - create_post: " + errorResult, e);

            return errorResult;
        }
    }

    // Deletes a post.
    private static ApiResult<JsonResult> requestDeletePost(final String postId, final String accessToken) {
        // A missing token returns before ServerApi is called.
        if (accessToken == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        ApiResult<String> result = ServerApi.getPost(accessToken, postId);
        if (!result.success) {
            Logger.error(TAG, "deletePost() - delete_post: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        try {
            // JsonResult's constructor declares only JSONException, so no ParseException is caught
            // here.
            JsonResult r = new JsonResult(result.data);

            return new ApiResult<>(true, r, null);
        } catch (JSONException e) {
            ApiResult<JsonResult> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Posts delete_post api result can not be parsed."));

            Logger.error(TAG, "deletePost() - delete_post: " + errorResult, e);

            return errorResult;
        }
    }

    // Updates a post.
    private static ApiResult<Post> requestUpdatePost(final String context, final String folderId, final String title,
                                              final String metadata, final String accessToken) {
        if (accessToken == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // Sends the postId received as context, the folder, the title and metadata in one call.
        ApiResult<String> result = ServerApi.updatePost(accessToken, context, folderId, title, metadata);
        if (!result.success) {
            Logger.error(TAG, "updatePost() - update_post: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        try {
            // The result carries the Post parsed from the server's response, not one assembled
            // from the arguments.
            Post post = new Post(result.data);

            return new ApiResult<>(true, post, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Post> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Posts update_post api result can not be parsed."));

            Logger.error(TAG, "updatePost() - update_post: " + errorResult, e);

            return errorResult;
        }
    }


    /**
     * Synchronous: no token or callback is involved and the URL comes entirely from
     * ServerApi.getPostUrl.
     */
    public static String getPostUrl(String accountId, String postId) {
        return ServerApi.getPostUrl(accountId, postId);
    }
}
