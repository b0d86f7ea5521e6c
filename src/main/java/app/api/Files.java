/*
 * Uploads an array of files in the background and reports progress and the parsed per-file results
 * to an UploadCallback. uploadFiles gets the token inside an AsyncTask2 body, calls
 * requestUploadFiles and emits its ApiResult to the completion callback. Progress travels outward
 * through three listeners in turn: ServerApi's listener, the private ProgressListener, then
 * callback.onProgress, and each layer skips a null target.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.FileInfo;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Files {

    private static final String TAG = "";

    /**
     * fileInfos is null whenever success is false. On success it has one FileInfo per entry in the
     * server reply.
     */
    public interface UploadCallback {
        void onResult(boolean success, FileInfo[] fileInfos, ApiError error);

        void onProgress(int percent);
    }

    public static void uploadFiles(final File[] files, final UploadCallback callback, final TokenProvider tokenProvider) {
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<FileInfo[]>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<FileInfo[]>> emitter, Void... voids) {
                String token = null;
                if (tokenProvider != null) {
                    token = tokenProvider.token();
                }

                // Percent values are forwarded unchanged. With a null callback the upload still
                // runs, but progress and result go nowhere.
                ApiResult<FileInfo[]> result = requestUploadFiles(files, new ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        if (callback != null) {
                            callback.onProgress(percent);
                        }
                    }
                }, token);
                emitter.emit(result);
            }
        }, new AsyncTask2.Callback<ApiResult<FileInfo[]>>() {
            @Override
            public void onComplete(ApiResult<FileInfo[]> result) {
                if (callback != null) {
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Internal bridge that carries only the percent value, so requestUploadFiles does not depend
     * on UploadCallback.
     */
    private interface ProgressListener {
        void onProgress(int percent);
    }

    private static ApiResult<FileInfo[]> requestUploadFiles(File[] files, final ProgressListener listener,
                                                            String token) {
        // With no token the upload is not attempted and no progress is reported.
        if (token == null) {
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        ApiResult<String> upload_file = ServerApi.uploadFiles(token, files, new ServerApi.ProgressListener() {
            @Override
            public void reportProgress(int percent) {
                if (listener != null) {
                    listener.onProgress(percent);
                }
            }
        });

        if (!upload_file.success) {
            Logger.error(TAG, "uploadFile() - upload_file: " + upload_file);
            return new ApiResult<>(false, null, upload_file.error);
        }

        try {
            JSONObject jsonObject = new JSONObject(upload_file.data);
            // The array size comes from the number of keys in the reply: a reply with 2 keys needs
            // "file1" and "file2". If any numbered key is missing, getString throws JSONException
            // and the whole upload is reported as failed.
            FileInfo[] fileInfoList = new FileInfo[jsonObject.length()];
            // The response holds one entry per file under the keys "file1", "file2", ...
            for (int i = 0; i < fileInfoList.length; i++) {
                fileInfoList[i] = new FileInfo(jsonObject.getString("file" + (i + 1)));
            }
            return new ApiResult<>(true, fileInfoList, null);
        } catch (JSONException e) {
            ApiResult<FileInfo[]> result = new ApiResult<>(false, null,
                    ApiError.ofMessage("Files upload_file api result can not be parsed."));
            Logger.error(TAG, "uploadFile() - upload_file: " + result, e);
            return result;
        }
    }

}
