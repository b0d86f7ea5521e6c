/*
 * Runs picture delete and create requests in the background and hands the outcome to a callback
 * supplied by the caller. Each public method gets a token from the TokenProvider inside an
 * AsyncTask2 body, calls the matching private request method and emits its ApiResult, which the
 * completion callback unpacks. The request methods refuse a null token, log and forward a server
 * error, and otherwise parse the JSON reply: into a JsonResult for delete and a Picture for
 * create.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.JsonResult;
import app.api.model.Picture;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Stateless: every call creates and executes its own AsyncTask2.
 */
public class Pictures {

    private static final String TAG = "";

    /**
     * result is null with error set when success is false. Otherwise it wraps the raw JSON reply.
     */
    public interface DeletePictureCallback {
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    /**
     * picture is the Picture parsed from the create reply, or null when success is false.
     */
    public interface CreatePictureCallback {
        void onResult(boolean success, Picture picture, ApiError error);
    }

    /**
     * Returns at once. A null tokenProvider ends in a "token == null" failure without a server
     * call, and a null callback drops the outcome.
     */
    public static void deletePicture(final String pictureId, final DeletePictureCallback callback,
                                      final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<JsonResult>> emitter, Void... voids) {
                // The token is read when the task runs, not when deletePicture is called.
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                ApiResult<JsonResult> result = requestDeletePicture(pictureId, token);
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
     * Sends pointId and imageUrl as given. The token and callback rules match deletePicture.
     */
    public static void createPicture(final String pointId, final String imageUrl,
                                      final CreatePictureCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Picture>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Picture>> emitter, Void... voids) {
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                ApiResult<Picture> result = requestCreatePicture(pointId, imageUrl, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<Picture>>() {
            @Override
            public void onComplete(ApiResult<Picture> result) {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Only JSONException can arise from building a JsonResult, so ParseException is not caught
     * here.
     */
    private static ApiResult<JsonResult> requestDeletePicture(String pictureId, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // The token and the picture id are the only arguments sent.
        ApiResult<String> delete_picture = ServerApi.getPicture(token, pictureId);
        if (!delete_picture.success) {
            Logger.error(TAG, "deletePicture() - delete_picture: " + delete_picture);
            return new ApiResult<>(false, null, delete_picture.error);
        }

        try {
            JsonResult jsonResult = new JsonResult(delete_picture.data);
            return new ApiResult<>(true, jsonResult, null);
        } catch (JSONException e) {
            ApiResult<JsonResult> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Pictures delete_picture api result can not be parsed."));
            Logger.error(TAG, "deletePicture() - delete_picture: " + result, e);
            return result;
        }
    }

    /**
     * Returns either (true, picture, null) or (false, null, error), never both.
     */
    private static ApiResult<Picture> requestCreatePicture(String pointId, String imageUrl, String token) {
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        ApiResult<String> create_picture = ServerApi.createPicture(token, pointId, imageUrl);
        // A server failure keeps the server's own ApiError, and the raw result is logged.
        if (!create_picture.success) {
            Logger.error(TAG, "createPicture() - create_picture: " + create_picture);
            return new ApiResult<>(false, null, create_picture.error);
        }

        // Picture's constructor can fail with either exception while parsing. Both map to one
        // create parse-failure message, which is logged with the exception.
        try {
            Picture picture = new Picture(create_picture.data);
            return new ApiResult<>(true, picture, null);
        } catch (JSONException | ParseException e) {
            ApiResult<Picture> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Pictures create_picture api result can not be parsed."));
            Logger.error(TAG, "createPicture() - create_picture: " + result, e);
            return result;
        }
    }

}
