/*
 * Runs drawing requests against ServerApi off the caller's path and delivers each outcome to a
 * callback supplied by the caller. Each public method starts a new AsyncTask2. The task body gets
 * a token from the TokenProvider, runs one private request method and emits an ApiResult, and the
 * completion callback unpacks that result into success, data and error. The four request methods
 * share one shape: refuse a null token, call the server, log and forward a server error, or else
 * parse the returned JSON string into a model object. A parse failure becomes a failed result with
 * its own message. No state is shared, so calls may be made in any order.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.Drawing;
import app.api.model.JsonResult;
import app.api.model.LatLng2;
import app.api.model.TokenProvider;
import app.query.FilterQuery;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Holds only static members and keeps nothing between calls. Each public call builds and executes
 * its own AsyncTask2, so several requests can be in flight at once.
 */
public class Drawings {

    private static final String TAG = "";

    /**
     * On failure result is null and error holds the reason. On success result wraps the server's
     * JSON reply and error is null.
     */
    public interface DeleteDrawingCallback {
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    /**
     * Called once the fetched reply has been parsed. drawing is null whenever success is false.
     */
    public interface GetDrawingCallback {
        void onResult(boolean success, Drawing drawing, ApiError error);
    }

    /**
     * Gets the Drawing parsed from the share reply. drawing is null and error is set when success
     * is false.
     */
    public interface ShareDrawingCallback {
        void onResult(boolean success, Drawing drawing, ApiError error);
    }

    /**
     * Gets the Drawing built from the create reply. drawing is null when success is false.
     */
    public interface CreateDrawingCallback {
        void onResult(boolean success, Drawing drawing, ApiError error);
    }

    /**
     * Returns at once and reports later through callback. A null tokenProvider leaves the token
     * null, so the request fails with "token == null" before any server call.
     */
    public static void deleteDrawing(final String drawingId, final DeleteDrawingCallback callback,
                                      final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<JsonResult>> emitter, Void... voids) {
                // The token is read inside the task body, so the provider is asked when the task
                // runs, not when deleteDrawing is called.
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                ApiResult<JsonResult> result = requestDeleteDrawing(drawingId, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<JsonResult>>() {
            @Override
            public void onComplete(ApiResult<JsonResult> result) {
                // A null callback only drops the outcome. The request has already been sent by
                // then.
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * query may be null, and requestGetDrawing then sends a default filter. The token and callback
     * rules match deleteDrawing.
     */
    public static void getDrawing(final String drawingId, final FilterQuery query,
                                   final GetDrawingCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Drawing>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Drawing>> emitter, Void... voids) {
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                ApiResult<Drawing> result = requestGetDrawing(drawingId, query, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<Drawing>>() {
            @Override
            public void onComplete(ApiResult<Drawing> result) {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Sends the drawing id together with the user id and returns the Drawing parsed from the
     * reply.
     */
    public static void shareDrawing(final String drawingId, final String userId, final ShareDrawingCallback callback,
                                     final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Drawing>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Drawing>> emitter, Void... voids) {
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                ApiResult<Drawing> result = requestShareDrawing(drawingId, userId, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<Drawing>>() {
            @Override
            public void onComplete(ApiResult<Drawing> result) {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * location1, location2 and location3 must all be non-null, because requestCreateDrawing reads
     * lat and lng from each. A null one throws inside the task instead of yielding a failed
     * ApiResult.
     */
    public static void createDrawing(final String fromUserId, final String toUserId,
                                      final LatLng2 location1, final LatLng2 location2, final LatLng2 location3,
                                      final CreateDrawingCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Drawing>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Drawing>> emitter, Void... voids) {
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                ApiResult<Drawing> result = requestCreateDrawing(fromUserId, toUserId, location1, location2, location3, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<Drawing>>() {
            @Override
            public void onComplete(ApiResult<Drawing> result) {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Runs synchronously inside the task body. It returns either (true, drawing, null) or (false,
     * null, error), never data together with an error.
     */
    private static ApiResult<Drawing> requestGetDrawing(String drawingId, FilterQuery query, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // A null filter is replaced by one built from an empty Builder, so query.toString() below
        // always has an object to call.
        if (query == null) {
            query = new FilterQuery.Builder().build();
        }

        ApiResult<String> get_drawing = ServerApi.queryDrawing(token, drawingId, query.toString());
        // On a server failure its own ApiError is passed on unchanged, so the callback sees the
        // server's reason. The whole raw result is logged.
        if (!get_drawing.success) {
            Logger.error(TAG, "getDrawing() - get_drawing: " + get_drawing);
            return new ApiResult<>(false, null, get_drawing.error);
        }

        // Drawing's constructor parses the JSON string. Both exceptions it can raise map to the
        // same parse-failure message, and the exception is logged with that failed result.
        try {
            Drawing drawing = new Drawing(get_drawing.data);
            return new ApiResult<>(true, drawing, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Drawing> result = new ApiResult<>(false, null,
                            ApiError.ofMessage("Drawings get_drawing api result can not be parsed."));
            Logger.error(TAG, "getDrawing() - get_drawing: " + result, e);
            return result;
        }
    }

    /**
     * Parses the reply only as a generic JsonResult, not as a model object. That constructor
     * raises only JSONException, so ParseException is not caught here.
     */
    private static ApiResult<JsonResult> requestDeleteDrawing(String drawingId, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // The token and the drawing id are the only arguments sent.
        ApiResult<String> delete_drawing = ServerApi.getDrawing(token, drawingId);
        if (!delete_drawing.success) {
            Logger.error(TAG, "deleteDrawing() - delete_drawing: " + delete_drawing);
            return new ApiResult<>(false, null, delete_drawing.error);
        }

        try {
            JsonResult jsonResult = new JsonResult(delete_drawing.data);
            return new ApiResult<>(true, jsonResult, null);
        } catch (JSONException e) {
            ApiResult<JsonResult> result = new ApiResult<>(false, null,
                            ApiError.ofMessage("Drawings delete_drawing api result can not be parsed."));
            Logger.error(TAG, "deleteDrawing() - delete_drawing: " + result, e);
            return result;
        }
    }

    /**
     * The token check happens before any location is read, so a null token fails cleanly even when
     * a location is null.
     */
    private static ApiResult<Drawing> requestCreateDrawing(String fromUserId, String toUserId,
                                                           LatLng2 location1, LatLng2 location2, LatLng2 location3,
                                                           String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // The three points are flattened into six arguments after token, fromUserId and toUserId,
        // as lat then lng for each point in order 1, 2, 3.
        ApiResult<String> create_drawing = ServerApi.createDrawing(
                token, fromUserId, toUserId,
                location1.lat, location1.lng,
                location2.lat, location2.lng,
                location3.lat, location3.lng);
        if (!create_drawing.success) {
            Logger.error(TAG, "createDrawing() - create_drawing: " + create_drawing);
            return new ApiResult<>(false, null, create_drawing.error);
        }

        try {
            Drawing drawing = new Drawing(create_drawing.data);
            return new ApiResult<>(true, drawing, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Drawing> result = new ApiResult<>(false, null,
                            ApiError.ofMessage("Drawings create_drawing api result can not be parsed."));
            Logger.error(TAG, "createDrawing() - create_drawing: " + result, e);
            return result;
        }
    }

    /**
     * Sends token, drawing id and user id. A successful reply must parse as a Drawing, or the
     * share fails with its own message.
     */
    private static ApiResult<Drawing> requestShareDrawing(String drawingId, String userId, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        ApiResult<String> share_drawing = ServerApi.getDrawingChildren(token, drawingId, userId);
        if (!share_drawing.success) {
            Logger.error(TAG, "shareDrawing() - share_drawing: " + share_drawing);
            return new ApiResult<>(false, null, share_drawing.error);
        }

        try {
            Drawing drawing = new Drawing(share_drawing.data);
            return new ApiResult<>(true, drawing, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Drawing> result = new ApiResult<>(false, null,
                            ApiError.ofMessage("Drawings share_drawing api result can not be parsed."));
            Logger.error(TAG, "shareDrawing() - share_drawing: " + result, e);
            return result;
        }
    }

    /**
     * Unlike the other public methods this runs synchronously on the calling thread. It only
     * returns what ServerApi.getDrawingUrl builds from the id and token.
     */
    public static String getDrawingUrl(String drawingId, String token) {
        return ServerApi.getDrawingUrl(drawingId, token);
    }

}
