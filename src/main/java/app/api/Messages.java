/*
 * Wraps the message endpoints of ServerApi in background tasks whose outcome goes to a callback
 * supplied by the caller. Each public method gets a token from the TokenProvider inside an
 * AsyncTask2 body, runs the matching private request method and emits the ApiResult for the
 * completion callback to unpack. The request methods all refuse a null token, log and forward a
 * server error, and otherwise parse the JSON reply: into a generic JsonResult for delete, or into
 * a Notification2 for update and create. Parse failures become a failed result with a message
 * naming the operation.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.JsonResult;
import app.api.model.Notification2;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Stateless holder of static calls. Each call runs on its own newly created AsyncTask2.
 */
public class Messages {

    private static final String TAG = "";

    /**
     * result is null and error is set when success is false. On success it wraps the raw JSON
     * reply.
     */
    public interface DeleteMessageCallback {
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    /**
     * Gets the Notification2 parsed from the update reply, or null with an error on failure.
     */
    public interface UpdateMessageCallback {
        void onResult(boolean success, Notification2 notification, ApiError error);
    }

    /**
     * Gets the Notification2 parsed from the create reply, or null with an error on failure.
     */
    public interface CreateMessageCallback {
        void onResult(boolean success, Notification2 notification, ApiError error);
    }

    /**
     * Returns at once. A null tokenProvider makes the request fail with "token == null" without
     * reaching the server, and a null callback discards the outcome.
     */
    public static void deleteMessage(final String messageId, final DeleteMessageCallback callback,
                                      final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<JsonResult>> emitter, Void... voids) {
                // The token is fetched inside the task body, so the provider is asked when the
                // task runs.
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                ApiResult<JsonResult> result = requestDeleteMessage(messageId, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<JsonResult>>() {
            @Override
            public void onComplete(ApiResult<JsonResult> result) {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * isUnread is a Boolean so that it can be left null, unlike createMessage, where it is
     * required.
     */
    public static void updateMessage(final String messageId, final String content, final Boolean isUnread,
                                      final UpdateMessageCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Notification2>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Notification2>> emitter, Void... voids) {
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                ApiResult<Notification2> result = requestUpdateMessage(messageId, content, isUnread, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<Notification2>>() {
            @Override
            public void onComplete(ApiResult<Notification2> result) {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * isUnread is a primitive here, so a new message always carries an explicit flag.
     */
    public static void createMessage(final String pointId, final String fromUserId,
                                      final String type, final String content, final boolean isUnread,
                                      final CreateMessageCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Notification2>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Notification2>> emitter, Void... voids) {
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                // The arguments are passed through as captured finals. The boolean keeps its value
                // until requestCreateMessage turns it into 1 or 0.
                ApiResult<Notification2> result = requestCreateMessage(pointId, fromUserId, type, content,
                        isUnread, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<Notification2>>() {
            @Override
            public void onComplete(ApiResult<Notification2> result) {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Parses the reply only into a JsonResult. That constructor raises only JSONException, so no
     * ParseException case exists here.
     */
    private static ApiResult<JsonResult> requestDeleteMessage(String messageId, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // The token and the message id are the only arguments sent.
        ApiResult<String> delete_message = ServerApi.getMessage(token, messageId);
        if (!delete_message.success) {
            Logger.error(TAG, "deleteMessage() - delete_message: " + delete_message);
            return new ApiResult<>(false, null, delete_message.error);
        }

        try {
            JsonResult jsonResult = new JsonResult(delete_message.data);
            return new ApiResult<>(true, jsonResult, null);
        } catch (JSONException e) {
            ApiResult<JsonResult> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Messages delete_message api result can not be parsed."));
            Logger.error(TAG, "deleteMessage() - delete_message: " + result, e);
            return result;
        }
    }

    /**
     * Converts the flag to the server's integer form: Boolean.TRUE becomes 1 and Boolean.FALSE
     * becomes 0. The content string is sent unchanged.
     */
    private static ApiResult<Notification2> requestUpdateMessage(String messageId, String content, Boolean isUnread,
                                                                 String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // A null flag is passed on as null so the server leaves it unchanged.
        ApiResult<String> update_message = ServerApi.updateMessage(token, messageId, content,
                isUnread == null ? null : (isUnread ? 1 : 0));
        // On failure the server's ApiError is passed on as is, and the raw result is logged.
        if (!update_message.success) {
            Logger.error(TAG, "updateMessage() - update_message: " + update_message);
            return new ApiResult<>(false, null, update_message.error);
        }

        // Notification2 can raise either exception while parsing, and both produce the same update
        // parse-failure message.
        try {
            Notification2 notification2 = new Notification2(update_message.data);
            return new ApiResult<>(true, notification2, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Notification2> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Messages update_message api result can not be parsed."));
            Logger.error(TAG, "updateMessage() - update_message: " + result, e);
            return result;
        }
    }

    /**
     * Same token check and result shape as requestUpdateMessage, but the flag is never null here.
     */
    private static ApiResult<Notification2> requestCreateMessage(String pointId, String fromUserId,
                                                                 String type, String content, boolean isUnread,
                                                                 String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // isUnread true is sent as 1 and false as 0.
        ApiResult<String> create_message = ServerApi.createMessage(token, pointId,
                type, content, null, isUnread ? 1 : 0);
        if (!create_message.success) {
            Logger.error(TAG, "createMessage() - create_message: " + create_message);
            return new ApiResult<>(false, null, create_message.error);
        }

        // A reply that does not parse as a Notification2 turns a server-side success into a failed
        // result for the caller.
        try {
            Notification2 notification2 = new Notification2(create_message.data);
            return new ApiResult<>(true, notification2, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Notification2> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Messages create_message api result can not be parsed."));
            Logger.error(TAG, "createMessage() - create_message: " + result, e);
            return result;
        }
    }

}
