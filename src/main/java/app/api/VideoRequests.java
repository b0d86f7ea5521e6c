/*
 * Runs two server calls through AsyncTask2, each keyed by a token from a TokenProvider, and
 * reports the outcome to a callback supplied by the caller. For each call, the task body reads the
 * token and passes it to a private build method. That method calls ServerApi, turns the returned
 * string into a model object and yields an ApiResult, which the body emits; the completion
 * callback then unpacks its success, data and error. The build methods do not throw: a missing
 * token, a server failure and unparseable data each become an ApiResult carrying an ApiError.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.Attachment;
import app.api.model.JsonResult;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

import java.text.ParseException;

import org.json.JSONException;

public class VideoRequests
{
    private static final String TAG = "q";

    /**
     * Receives success true with the parsed JSON and a null error, or success false with null data
     * and an ApiError.
     */
    public interface VideoDeleteCallback
    {
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    /**
     * Starts the task and returns at once, so the caller learns the outcome only through the
     * callback. The id goes to the server as given, with no check for null or empty.
     */
    public static void deleteVideo(final String id, final VideoDeleteCallback callback,
                                    final TokenProvider tokenProvider)
    {
        AsyncTask2<ApiResult<JsonResult>, Void> task = new AsyncTask2<ApiResult<JsonResult>, Void>(
                new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>()
                {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<JsonResult>> emitter,
                                    Void... params)
                    {
                        // A null provider behaves like a provider that returns null: the build
                        // step then fails with the token == null message and makes no server call.
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<JsonResult> result = buildDeleteResult(id, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<JsonResult>>()
        {
            @Override
            public void onComplete(ApiResult<JsonResult> result)
            {
                // A null callback is allowed; the result is then discarded.
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        });
        task.execute();
    }

    /**
     * Yields one of four outcomes. A null token gives code 10000 with the message token == null. A
     * server failure passes the server's own ApiError through unchanged. A success whose body does
     * not parse gives code 10000 with a parse message. Otherwise the result is a success with the
     * body wrapped in a JsonResult.
     */
    private static ApiResult<JsonResult> buildDeleteResult(String id, String token)
    {
        ApiResult<JsonResult> result = null;
        if (token != null) {
            ApiResult<String> deleteResult = ServerApi.getVideo(token, id);
            if (deleteResult.success) {
                try {
                    // JsonResult requires a JSON object, so a body that is an array or plain text
                    // ends up in the catch below.
                    JsonResult videos = new JsonResult(deleteResult.data);
                    result = new ApiResult<>(true, videos, null);
                } catch (JSONException e) {
                    result = new ApiResult<>(false, null,
                            ApiError.ofMessage("Videos delete_video api result can not be parsed."));
                    Logger.error(TAG, "deleteVideo() - delete_video: " + result, e);
                }
            } else {
                Logger.error(TAG, "deleteVideo() - delete_video: " + deleteResult);
                result = new ApiResult<>(false, null, deleteResult.error);
            }
        } else {
            result = new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        return result;
    }

    /**
     * Same shape as VideoDeleteCallback, except that a success carries the created item as an
     * Attachment.
     */
    public interface VideoCreateCallback
    {
        void onResult(boolean success, Attachment video, ApiError error);
    }

    /**
     * Same pattern as deleteVideo: the token is fetched on the background side and a null
     * callback is allowed.
     */
    public static void createVideo(final String filename, final String collection,
                                    final VideoCreateCallback callback,
                                    final TokenProvider tokenProvider)
    {
        AsyncTask2<ApiResult<Attachment>, Void> task = new AsyncTask2<ApiResult<Attachment>, Void>(
                new AsyncTask2.TaskBody<ApiResult<Attachment>, Void>()
                {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<Attachment>> emitter,
                                    Void... params)
                    {
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<Attachment> result = buildCreateResult(filename, collection, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<Attachment>>()
        {
            @Override
            public void onComplete(ApiResult<Attachment> result)
            {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        });
        task.execute();
    }

    /**
     * Follows buildDeleteResult step by step. Attachment's constructor can also throw
     * ParseException, which is caught together with JSONException and reported with the same
     * generic message, so the callback can't tell the two causes apart.
     */
    private static ApiResult<Attachment> buildCreateResult(String filename, String collection,
                                                     String token)
    {
        ApiResult<Attachment> result = null;
        if (token != null) {
            ApiResult<String> createResult = ServerApi.createVideo(token, filename, collection);
            if (createResult.success) {
                try {
                    Attachment video = new Attachment(createResult.data);
                    result = new ApiResult<>(true, video, null);
                } catch (JSONException | ParseException e) {
                    result = new ApiResult<>(false, null,
                            ApiError.ofMessage("Videos create_video api result can not be parsed."));
                    Logger.error(TAG, "createVideo() - create_video: " + result, e);
                }
            } else {
                Logger.error(TAG, "createVideo() - create_video: " + createResult);
                result = new ApiResult<>(false, null, createResult.error);
            }
        } else {
            result = new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        return result;
    }
}
