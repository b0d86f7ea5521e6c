/*
 * Performs point requests against the server through AsyncTask2 and delivers each outcome to a
 * one-method callback as a success flag, a parsed object and an ApiError. Each callback-taking
 * public method builds an AsyncTask2 whose task body reads a token from the TokenProvider, calls
 * the matching private request method and emits its ApiResult; the completion callback unpacks
 * that result into the caller's interface. Every private request method follows the same steps:
 * reject a null token, call ServerApi for a response string, then parse it into a Point2 or a
 * JsonResult. Server failures and parse exceptions become a failed ApiResult instead of a thrown
 * exception. getPointUrl alone is synchronous and delegates straight to ServerApi.
 */
package app.api;

import java.text.ParseException;

import org.json.JSONException;

import app.api.model.ApiError;
import app.api.model.JsonResult;
import app.api.model.LatLng2;
import app.api.model.Point2;
import app.api.model.TokenProvider;
import app.query.FilterQuery;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

public class PointApi {
    /**
     * Used as the tag of every Logger.error call in this class.
     */
    private static final String TAG = "";

    /**
     * The interface of getPoint() callback.
     */
    public interface GetPointCallback {
        /**
         * The completion callback function of getPoint().
         *
         * @param success [IN] True, p is the point object from the service. Otherwise false.
         * @param p       [IN] The desired point object.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, Point2 p, ApiError error);
    }

    /**
     * The interface of createPoint() callback.
     */
    public interface CreatePointCallback {
        /**
         * The completion callback function of createPoint().
         *
         * @param success [IN] True, p is the point object from the service. Otherwise false.
         * @param p       [IN] The desired point object.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, Point2 p, ApiError error);
    }

    /**
     * The interface of updatePoint() callback.
     */
    public interface UpdatePointCallback {
        /**
         * The completion callback function of updatePoint().
         *
         * @param success [IN] True, p is the point object from the service. Otherwise false.
         * @param p       [IN] The desired point object.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, Point2 p, ApiError error);
    }

    /**
     * The interface of deletePoint() callback.
     */
    public interface DeletePointCallback {
        /**
         * The completion callback function of deletePoint().
         *
         * @param success [IN] True, result is the result from the service. Otherwise false.
         * @param result  [IN] The result of the deletion.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    /**
     * The interface of sharePoint() callback.
     */
    public interface SharePointCallback {
        /**
         * The completion callback function of sharePoint().
         *
         * @param success [IN] True, p is the point object from the service. Otherwise false.
         * @param p       [IN] The desired point object.
         * @param error   [IN] The error message.
         */
        void onResult(boolean success, Point2 p, ApiError error);
    }


    /**
     * A null tokenProvider is not rejected here: the task body passes a null token on, and
     * requestDeletePoint turns it into a failed ApiResult with the message "token == null", so the
     * outcome still arrives as success false rather than as an exception.
     */
    public static void deletePoint(final String pointId, final DeletePointCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<JsonResult>> emitter, Void... unused) {
                        // The token is read inside the task body, not when deletePoint is called,
                        // so the provider is asked at the moment the request is built.
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<JsonResult> result = requestDeletePoint(pointId, token);
                        // One ApiResult is emitted per run, always a value built by the request
                        // method, never null.
                        emitter.emit(result);
                    }
                },
                new AsyncTask2.Callback<ApiResult<JsonResult>>() {
                    @Override
                    public void onComplete(ApiResult<JsonResult> result) {
                        // callback may be null; the request still runs and its outcome is dropped,
                        // apart from what the request method logs.
                        if (callback != null) {
                            // The three fields are forwarded as built by the request methods: on
                            // failure data is null and error is set, on success error is null.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }
        ).execute();
    }


    // Gets a point.
    public static void getPoint(final String pointId, final FilterQuery query, final GetPointCallback callback, final TokenProvider tokenProvider) {
        // query may be null; requestGetPoint then substitutes a FilterQuery built with the
        // Builder's defaults.
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<Point2>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<Point2>> emitter, Void... unused) {
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<Point2> result = requestGetPoint(pointId, query, token);
                        emitter.emit(result);
                    }

                },
                new AsyncTask2.Callback<ApiResult<Point2>>() {
                    @Override
                    public void onComplete(ApiResult<Point2> result) {
                        if (callback != null) {
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }).execute();
    }

    /**
     * serverAddress is handed to ServerApi unchanged alongside the point id; no check is made on
     * it before the call.
     */
    public static void sharePoint(final String pointId, final String serverAddress, final SharePointCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<Point2>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<Point2>> emitter, Void... unused) {
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<Point2> result = requestSharePoint(pointId, serverAddress, token);
                        emitter.emit(result);
                    }
                },
                new AsyncTask2.Callback<ApiResult<Point2>>() {
                    @Override
                    public void onComplete(ApiResult<Point2> result) {
                        if (callback != null) {
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }
        ).execute();
    }


    // Creates a new point.
    public static void createPoint(final String userId, final String folderId, final String type, final String title, final String location, final LatLng2 coord, final String extension, final CreatePointCallback callback, final TokenProvider tokenProvider) {
        // coord must not be null: requestCreatePoint reads coord.lat and coord.lng without a
        // check, so a null coord throws inside the task body instead of producing a failed
        // ApiResult.
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<Point2>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<Point2>> emitter, Void... unused) {
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<Point2> result = requestCreatePoint(userId, folderId, type, title, location, coord, extension, token);
                        emitter.emit(result);
                    }
                },
                new AsyncTask2.Callback<ApiResult<Point2>>() {
                    @Override
                    public void onComplete(ApiResult<Point2> result) {
                        if (callback != null) {
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }).execute();
    }

    // Updates a point.
    public static void updatePoint(final String pointId, final String folderId, final String type, final String title, final String location, final LatLng2 coord, final String extension, final UpdatePointCallback callback, final TokenProvider tokenProvider) {
        // As with createPoint, coord must be non-null because requestUpdatePoint dereferences it
        // directly.
        new AsyncTask2<>(
                new AsyncTask2.TaskBody<ApiResult<Point2>, Void>() {
                    @Override
                    public void run(AsyncTask2.Emitter<ApiResult<Point2>> emitter, Void... unused) {
                        String token = tokenProvider != null ? tokenProvider.token() : null;
                        ApiResult<Point2> result = requestUpdatePoint(pointId, folderId, type, title, location, coord, extension, token);
                        emitter.emit(result);
                    }
                },
                new AsyncTask2.Callback<ApiResult<Point2>>() {
                    @Override
                    public void onComplete(ApiResult<Point2> result) {
                        if (callback != null) {
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                }
        ).execute();
    }



    // Gets a point.
    private static ApiResult<Point2> requestGetPoint(final String folderId, final FilterQuery query, final String token) {
        // Checked first, so no server call is made without a token and the caller gets the fixed
        // message "token == null".
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }
        // Example: getPoint(id, null, cb, provider) sends the string form of new
        // FilterQuery.Builder().build(); a non-null query is sent as its own toString().
        FilterQuery filter = query != null
                ? query
                : new FilterQuery.Builder().build();

        final String filterStr = filter.toString();

        // The id received from getPoint and the serialized filter go to ServerApi.queryPoint,
        // whose data string is parsed below only when success is true.
        ApiResult<String> result = ServerApi.queryPoint(token, folderId, filterStr);
        // The server's ApiError is forwarded unchanged, so the caller sees the server failure
        // rather than a generic message; the whole result is logged first.
        if (!result.success) {
            Logger.error(TAG, "getPoint() - get_point: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        // Parses the point object from the response.
        try {
            // Point2's constructor can throw JSONException or ParseException; both are caught
            // below so a malformed response never escapes the task body as an exception.
            Point2 point = new Point2(result.data);

            return new ApiResult<>(true, point, null);
        } catch (JSONException | ParseException e) {
            // A parse failure gets a new ApiError whose message names the operation, and the
            // caught exception is logged with it so its stack trace is kept.
            ApiResult<Point2> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Points get_point api result can not be parsed."));

            Logger.error(TAG, "getPoint() - get_point: " + errorResult, e);

            return errorResult;
        }
    }

    // Creates a new point.
    private static ApiResult<Point2> requestCreatePoint(final String context, final String folderId, final String type,
                                                  final String title, final String location, final LatLng2 coord,
                                                  final String metadata, final String accessToken) {

        if (accessToken == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // The LatLng2 is split into separate lat and lng arguments; the parameter named context
        // receives the userId that createPoint passed in, and the extension string arrives as
        // metadata.
        ApiResult<String> result = ServerApi.createPoint(accessToken, context, folderId, type, title, location, coord.lat, coord.lng, metadata);
        if (!result.success) {
            Logger.error(TAG, "createPoint() - create_point: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        // Same parsing contract as requestGetPoint: success only when the response string builds a
        // Point2.
        try {
            Point2 point = new Point2(result.data);

            return new ApiResult<>(true, point, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Point2> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Points create_point api result can not be parsed."));

            Logger.error(TAG, "createPoint() - create_point: " + errorResult, e);

            return errorResult;
        }
    }

    // Updates a point.
    private static ApiResult<Point2> requestUpdatePoint(final String context, final String folderId, final String type,
                                                  final String title, final String location, final LatLng2 coord,
                                                  final String metadata, final String accessToken) {
        if (accessToken == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // context holds the pointId from updatePoint; it is sent with folderId, type, title,
        // location, the coordinate pair and metadata in a single ServerApi call.
        ApiResult<String> result = ServerApi.updatePoint(accessToken, context, folderId, type, title, location, coord.lat, coord.lng, metadata);
        if (!result.success) {
            Logger.error(TAG, "updatePoint() - update_point: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        // The returned Point2 is the one parsed from the server's response, not an object
        // assembled from the arguments.
        try {
            Point2 point = new Point2(result.data);

            return new ApiResult<>(true, point, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Point2> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Points update_point api result can not be parsed."));

            Logger.error(TAG, "updatePoint() - update_point: " + errorResult, e);

            return errorResult;
        }
    }

    // Deletes a point.
    private static ApiResult<JsonResult> requestDeletePoint(final String pointId, final String accessToken) {
        if (accessToken == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        ApiResult<String> result = ServerApi.getPoint(accessToken, pointId);
        if (!result.success) {
            Logger.error(TAG, "deletePoint() - delete_point: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        // JsonResult's constructor declares only JSONException, so unlike the Point2 paths no
        // ParseException is caught here.
        try {
            JsonResult r = new JsonResult(result.data);

            return new ApiResult<>(true, r, null);
        } catch (JSONException e) {
            ApiResult<JsonResult> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Points delete_point api result can not be parsed."));

            Logger.error(TAG, "deletePoint() - delete_point: " + errorResult, e);

            return errorResult;
        }
    }

    // Shares a point.
    private static ApiResult<Point2> requestSharePoint(final String pointId, final String serverAddress, final String accessToken) {
        if (accessToken == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // The response is parsed as a single Point2, the same as the other point calls, so a
        // response that does not build a Point2 ends as a parse failure.
        ApiResult<String> result = ServerApi.getPointChildren(accessToken, pointId, serverAddress);
        if (!result.success) {
            Logger.error(TAG, "sharePoint() - share_point: " + result);
            return new ApiResult<>(false, null, result.error);
        }

        try {
            Point2 p = new Point2(result.data);

            return new ApiResult<>(true, p, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Point2> errorResult =
                    new ApiResult<>(false, null, ApiError.ofMessage("Points share_point api result can not be parsed."));

            Logger.error(TAG, "sharePoint() - share_point:  " + errorResult, e);

            return errorResult;
        }
    }


    /**
     * Synchronous, unlike the other public methods here: no token or callback is involved and the
     * URL comes entirely from ServerApi.getPointUrl.
     */
    public static String getPointUrl(String accountId, String pointId) {
        return ServerApi.getPointUrl(accountId, pointId);
    }

}
