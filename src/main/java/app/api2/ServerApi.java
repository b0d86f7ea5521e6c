/*
 * Wraps the app's HTTP task classes so that each server endpoint is one static call returning an
 * ApiResult<String>, which holds either the raw response text or an ApiError. The public methods
 * fill a URL template with String.replace and append any query string. They pack body fields into
 * an alternating key/value Object array. Five private senders turn that into a request:
 * sendGetRequest, sendPostRequest, sendFormRequest (PUT), sendRequest (HttpDeleteTask) and
 * sendRequestWithProgress (multipart POST). Each runs inside an AsyncTask2 body, starts its HTTP
 * task and emits a result from the task's callback. The get...Url methods at the end only build
 * web links and send nothing.
 */
package app.api2;

import app.api.model.ApiError;
import app.device.ApiResult;
import app.http.HttpDeleteTask;
import app.http.HttpGetTask;
import app.http.post.HttpPostTask;
import app.http.HttpPutTask;
import app.http.RequestParams;
import app.util.AsyncTask2;
import app.util.UrlUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Has no fields, and every member is static. Each call builds its own request, task and thread
 * pool, so concurrent calls share no state held in this class.
 */
public class ServerApi {

    /**
     * Sends a request through HttpDeleteTask whose parameter map comes from the pairs in params.
     * It returns what AsyncTask2.execute() yields from the value the body emits. params must
     * alternate String keys and values. An empty array is accepted and gives an empty map, which
     * is how the get... methods below call it.
     */
    private static ApiResult<String> sendRequest(final String url, final String authorization, final Object[] params) {
        // Checked before any task is built, so an odd count throws on the caller's thread. For
        // example {"user_id"} throws, while {"user_id", null} passes the check and then sends no
        // parameter at all.
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("please check bodys information.");
        }
        // Every path through the body and its callback ends in an emit: malformed URL, error JSON,
        // successful text, or missing content.
        final ApiResult<String> result = new AsyncTask2<ApiResult<String>, Void>(
                new AsyncTask2.TaskBody<ApiResult<String>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<String>> emitter, Void... args) {
                        URL url2 = null;
                        try {
                            // The URL is normalized by UrlUtils before parsing. A
                            // MalformedURLException becomes a failed result carrying the exception
                            // message instead of propagating, so callers see URL problems the same
                            // way as server errors.
                            url2 = new URL(UrlUtils.normalizeUrl(url));
                        } catch (MalformedURLException e) {
                            emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage(e.getMessage())));
                            return;
                        }
                        HttpDeleteTask.DeleteRequest request =  new HttpDeleteTask.DeleteRequest();
                        request.url = url2;
                        // The token gets its Bearer prefix by string concatenation, so a null
                        // authorization is sent as the text "Bearer null" rather than being left
                        // out.
                        request.authorization = "Bearer "+authorization;
                        request.params = new HashMap<>();
                        // Walks the array two at a time: the even index is the key, cast to
                        // String, so a non-String key throws ClassCastException; the odd index is
                        // the value. Pairs with a null value are dropped, so {"a","1","b",null}
                        // yields {a=1}. A repeated key keeps the later value.
                        for (int i = 0; i < params.length; i += 2) {
                            if (params[i+1] != null) {
                                request.params.put((String) params[i], params[i + 1]);
                            }
                        }

                        HttpDeleteTask task = new HttpDeleteTask();
                        task.setListener(new HttpDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success, final int responseCode, final String content) {
                                // Neither the success flag nor responseCode is read; the outcome
                                // rests only on content. Non-null content is first tried as an
                                // ApiError. If fromJson returns null, the raw text is the success
                                // payload; otherwise the parsed error becomes the failure.
                                if (content != null) {
                                    ApiError error = ApiError.fromJson(content);
                                    if (error == null) {
                                        emitter.emit(new ApiResult<String>(true, content, null));
                                    } else {
                                        emitter.emit(new ApiResult<String>(false, null, error));
                                    }
                                } else {
                                    // A missing body is reported with a fixed network error
                                    // message instead of a parsed error.
                                    emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage("network error.")));
                                }
                            }
                        });
                        // Each call starts the HTTP task on a newly created cached thread pool
                        // rather than a shared one. The callback above runs from that task and
                        // feeds the outer emitter.
                        task.executeOnExecutor(Executors.newCachedThreadPool(), request);
                    }
                }, null).execute();
        return result;
    }

    /**
     * Same pair handling and result mapping as sendRequest, but it posts through HttpPostTask with
     * multipart enabled and forwards upload progress. uploadFiles is the caller here, and its
     * values are File objects.
     */
    private static ApiResult<String> sendRequestWithProgress(final String url, final String authorization, final Object[] params, final ProgressListener progressListener) {
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("please check bodys information.");
        }
        final ApiResult<String> result = new AsyncTask2<ApiResult<String>, Void>(
                new AsyncTask2.TaskBody<ApiResult<String>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<String>> emitter, Void... args) {
                        URL url2 = null;
                        try {
                            url2 = new URL(UrlUtils.normalizeUrl(url));
                        } catch (MalformedURLException e) {
                            emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage(e.getMessage())));
                            return;
                        }

                        HttpPostTask.PostRequest request = new HttpPostTask.PostRequest();
                        request.url = url2;
                        request.authorization = "Bearer "+authorization;
                        // The multipart flag is set only in this sender; sendPostRequest builds
                        // the same PostRequest without touching it.
                        request.multipart = true;
                        request.params = new HashMap<>();
                        for (int i = 0; i < params.length; i += 2) {
                            if (params[i+1] != null) {
                                request.params.put((String) params[i], params[i + 1]);
                            }
                        }

                        HttpPostTask task = new HttpPostTask();
                        task.setListener(new HttpPostTask.ProgressListener() {
                            @Override
                            public void onResult(boolean success, int responseCode, String mimetype, final String content) {
                                if (content != null) {
                                    ApiError error = ApiError.fromJson(content);
                                    if (error == null) {
                                        // error is null on this branch, so this result matches the
                                        // success result the other senders build with an explicit
                                        // null.
                                        emitter.emit(new ApiResult<String>(true, content, error));
                                    } else {
                                        emitter.emit(new ApiResult<String>(false, null, error));
                                    }
                                } else {
                                    emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage("network error.")));
                                }
                            }

                            @Override
                            public void onProgress(int percent) {
                                if (progressListener != null) {
                                    progressListener.reportProgress(percent);
                                }
                            }
                        });
                        task.executeOnExecutor(Executors.newCachedThreadPool(), request);
                    }
                }, null).execute();
        return result;
    }

    /**
     * Plain POST through HttpPostTask, used by the create... and ...Children methods. It matches
     * sendRequestWithProgress except that multipart is left unset and no progress is reported.
     */
    private static ApiResult<String> sendPostRequest(final String url, final String authorization, final Object[] params) {
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("please check bodys information.");
        }
        final ApiResult<String> result = new AsyncTask2<ApiResult<String>, Void>(
                new AsyncTask2.TaskBody<ApiResult<String>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<String>> emitter, Void... args) {
                        URL url2 = null;
                        try {
                            url2 = new URL(UrlUtils.normalizeUrl(url));
                        } catch (MalformedURLException e) {
                            emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage(e.getMessage())));
                            return;
                        }

                        HttpPostTask.PostRequest request = new HttpPostTask.PostRequest();
                        request.url = url2;
                        request.authorization = "Bearer "+authorization;
                        request.params = new HashMap<>();
                        for (int i = 0; i < params.length; i += 2) {
                            if (params[i+1] != null) {
                                request.params.put((String) params[i], params[i + 1]);
                            }
                        }

                        HttpPostTask task = new HttpPostTask();
                        // Uses PostCallback rather than the ProgressListener used by the multipart
                        // sender; content is mapped to a result exactly as in sendRequest.
                        task.setListener(new HttpPostTask.PostCallback() {
                            @Override
                            public void onResult(boolean success, int responseCode, String mimetype, final String content) {
                                if (content != null) {
                                    ApiError error = ApiError.fromJson(content);
                                    if (error == null) {
                                        emitter.emit(new ApiResult<String>(true, content, null));
                                    } else {
                                        emitter.emit(new ApiResult<String>(false, null, error));
                                    }
                                } else {
                                    emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage("network error.")));
                                }
                            }
                        });
                        task.executeOnExecutor(Executors.newCachedThreadPool(), request);
                    }
                }, null).execute();
        return result;
    }

    /**
     * A GET carries no body here, so there is no pair array and no even-length check. Any query
     * has already been concatenated onto url by the caller.
     */
    private static ApiResult<String> sendGetRequest(final String url, final String authorization) {
        final ApiResult<String> result = new AsyncTask2<ApiResult<String>, Void>(
                new AsyncTask2.TaskBody<ApiResult<String>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<String>> emitter, Void... args) {
                        // HttpGetTask receives its target as a RequestParams entry: the key is the
                        // normalized URL and the value is the Bearer header, not a URL object. So
                        // this sender does no URL parsing and has no malformed-URL branch.
                        RequestParams.Param param = new RequestParams.Param();
                        param.value = "Bearer "+authorization;
                        param.key = UrlUtils.normalizeUrl(url);
                        RequestParams params = new RequestParams();
                        // Cleared before adding so that the task sees exactly one entry, this URL
                        // and token pair.
                        params.params.clear();
                        params.params.add(param);

                        HttpGetTask task = new HttpGetTask();
                        task.setListener(new HttpGetTask.GetCallback() {
                            @Override
                            public void onResult(boolean success, final String content) {
                                if (content != null) {
                                    ApiError error = ApiError.fromJson(content);
                                    if (error == null) {
                                        emitter.emit(new ApiResult<String>(true, content, null));
                                    } else {
                                        emitter.emit(new ApiResult<String>(false, null, error));
                                    }
                                } else {
                                    emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage("network error.")));
                                }
                            }
                        });
                        task.executeOnExecutor(Executors.newCachedThreadPool(), params);
                    }
                }, null).execute();
        return result;
    }

    /**
     * Sends the pairs through HttpPutTask and is used by every update... method and by
     * addGroupUserWithRole and updateGroupSettings. Because null values are dropped, an update
     * with some fields null sends only the others. For example updatePost(token, id, "T", null,
     * null) sends title alone.
     */
    private static ApiResult<String> sendFormRequest(final String url, final String authorization, final Object[] params) {
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("please check bodys information.");
        }
        final ApiResult<String> result = new AsyncTask2<ApiResult<String>, Void>(
                new AsyncTask2.TaskBody<ApiResult<String>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<String>> emitter, Void... args) {
                        URL url2 = null;
                        try {
                            url2 = new URL(UrlUtils.normalizeUrl(url));
                        } catch (MalformedURLException e) {
                            emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage(e.getMessage())));
                            return;
                        }

                        HttpPutTask.PutRequest request = new HttpPutTask.PutRequest();
                        request.url = url2;
                        request.authorization = "Bearer "+authorization;
                        request.params = new HashMap<>();
                        for (int i = 0; i < params.length; i += 2) {
                            if (params[i+1] != null) {
                                request.params.put((String) params[i], params[i + 1]);
                            }
                        }

                        HttpPutTask task = new HttpPutTask();
                        task.setListener(new HttpPutTask.ResultListener() {
                            @Override
                            public void onResult(boolean success, int responseCode, final String content) {
                                if (content != null) {
                                    ApiError error = ApiError.fromJson(content);
                                    if (error == null) {
                                        emitter.emit(new ApiResult<String>(true, content, null));
                                    } else {
                                        emitter.emit(new ApiResult<String>(false, null, error));
                                    }
                                } else {
                                    emitter.emit(new ApiResult<String>(false, null, ApiError.ofMessage("network error.")));
                                }
                            }
                        });
                        // As in the other senders, a new cached pool is created for this single
                        // task.
                        task.executeOnExecutor(Executors.newCachedThreadPool(), request);
                    }
                }, null).execute();
        return result;
    }

    /**
     * Callback for upload progress. reportProgress is called once for each onProgress report that
     * HttpPostTask makes during uploadFiles.
     */
    public static interface ProgressListener {
        public void reportProgress(int percent);
    }

    /**
     * Keys are numbered from 1, so two files become {"file1", f0, "file2", f1}. An empty array
     * sends a multipart request with no parameters. A null element is skipped by the sender but
     * its number is still used up, so with files[1] null the request holds file1 and file3.
     */
    public static ApiResult<String> uploadFiles(String authorization, final File[] files, ProgressListener listener) {
        Object[] params = new Object[files.length * 2];
        for (int i=0;i<files.length;i++) {
            params[2 * i] = "file" + (i + 1);
            params[2 * i + 1] = files[i];
        }
        return ServerApi.sendRequestWithProgress("https://api.groupmap.example/v1/files",authorization, params, listener);
    }

    /**
     * queryString is appended verbatim after the path, so it must carry its own leading "?" or be
     * empty; a null appends the text "null". A null userId makes String.replace throw
     * NullPointerException before any task starts.
     */
    public static ApiResult<String> queryUser(String authorization, String userId, String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/users/{user_id}".replace("{user_id}", userId) + queryString,authorization);
    }

    /**
     * 更新指定用户的信息<br />
     */
    public static ApiResult<String> updateUser(String authorization, String userId, String username, String fullName, String gender, String birthday, String locale, String avatar) {
        // Each null argument is left out of the PUT body. For example, passing only username and
        // locale sends two parameters.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/users/{user_id}".replace("{user_id}", userId),authorization, new Object[]{
            "username", username, "full_name", fullName, "gender", gender, "birthday", birthday, "locale", locale, "avatar", avatar
        });
    }

    /**
     * There is no placeholder to fill; the query string is concatenated directly onto the users
     * collection path.
     */
    public static ApiResult<String> queryUsers(String authorization, String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/users" + queryString, authorization);
    }

    public static ApiResult<String> queryUserGroups(final String authorization, final String userId, final String queryString) {
        // Same raw query concatenation as queryUser, applied to the user's groups sub-path.
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/users/{user_id}/groups".replace("{user_id}", userId) + queryString, authorization);
    }

    public static ApiResult<String> queryCategories(final String authorization, final String queryString) {
        // Same raw concatenation as queryUsers, against the categories collection.
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/categories" + queryString, authorization);
    }

    /**
     * 创建组<br />
     */
    public static ApiResult<String> createGroup(String authorization, final String type, final String name, final String short_name, final String avatar, final String description, final String categoryId) {
        // POST body of six pairs. Any null field, such as an absent avatar or categoryId, is
        // omitted rather than sent empty.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/groups", authorization, new Object[]{
            "type", type, "name", name, "short_name", short_name, "avatar", avatar, "description", description, "category_id", categoryId
        });
    }

    /**
     * 查询指定组的信息<br />
     */
    public static ApiResult<String> queryGroup(String authorization, final String groupId, final String queryString) {
        // The query string follows the filled-in group path directly, as in queryUser.
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}".replace("{group_id}", groupId) + queryString, authorization);
    }

    public static ApiResult<String> updateGroup(String authorization, final String groupId, final String name, final String short_name, final String avatar, final String description, final String categoryId) {
        // Unlike createGroup there is no type field. The request is a PUT to the group path, with
        // null fields dropped.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/groups/{group_id}".replace("{group_id}", groupId), authorization, new Object[]{
            "name", name, "short_name", short_name, "avatar", avatar, "description", description, "category_id", categoryId
        });
    }

    /**
     * 查询指定组的成员列表<br />
     */
    public static ApiResult<String> queryGroupUsers(String authorization, final String groupId, final String queryString) {
        // Reads the same member collection path that addGroupUser posts to.
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/users".replace("{group_id}", groupId) + queryString, authorization);
    }

    /**
     * 添加组成员<br />
     */
    public static ApiResult<String> addGroupUser(String authorization, final String groupId, final String userId) {
        // POSTs the user id as a body field to the group's member collection, not as part of the
        // path.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/groups/{group_id}/users".replace("{group_id}", groupId), authorization, new Object[]{
            "user_id", userId
        });
    }

    /**
     * 更新指定组成员的信息<br />
     */
    public static ApiResult<String> addGroupUserWithRole(String authorization, final String groupId, final String userId, final String role) {
        // PUTs to the same member collection path used by addGroupUser and deleteGroupUser.
        // user_id and role travel as fields rather than in the path; a null role leaves only
        // user_id.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/groups/{group_id}/users".replace("{group_id}", groupId), authorization, new Object[]{
            "user_id", userId, "role", role
        });
    }

    public static ApiResult<String> deleteGroupUser(String authorization, final String groupId, final String userId) {
        // The user to remove travels as a user_id parameter of the HttpDeleteTask request, not in
        // the path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/groups/{group_id}/users".replace("{group_id}", groupId), authorization, new Object[]{
            "user_id", userId
        });
    }

    /**
     * 更新指定组的设置<br />
     */
    public static ApiResult<String> updateGroupSettings(String authorization, final String groupId, final Integer muted) {
        // muted is an Integer, so null omits the field entirely, while 0 is sent as a value.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/groups/{group_id}/settings".replace("{group_id}", groupId), authorization, new Object[]{
            "muted", muted
        });
    }

    /**
     * 查询指定组的消息列表<br />
     */
    public static ApiResult<String> queryGroupMessages(String authorization, final String groupId, final String queryString) {
        // The query string is appended raw, as in the other list queries.
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/messages".replace("{group_id}", groupId) + queryString, authorization);
    }


    /**
     * 创建消息<br />
     */
    public static ApiResult<String> createMessage(String authorization, final String groupId, final String type, final String content, final String filename, int isAnnouncement) {
        // isAnnouncement is a primitive int that is autoboxed, so it is always sent, even when 0.
        // The String fields are omitted when null.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/messages", authorization, new Object[]{
            "group_id", groupId, "type", type, "content", content, "filename", filename, "is_announcement", isAnnouncement
        });
    }

    public static ApiResult<String> getMessage(String authorization, final String messageId) {
        // Passes an empty pair array, so sendRequest sends an HttpDeleteTask request with an empty
        // parameter map to the message path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/messages/{message_id}".replace("{message_id}", messageId), authorization, new Object[]{
        });
    }

    /**
     * 更新指定消息信息<br />
     */
    public static ApiResult<String> updateMessage(String authorization, final String messageId, final String content, final Integer isAnnouncement) {
        // Here isAnnouncement is an Integer, unlike in createMessage, so null leaves it out of the
        // PUT.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/messages/{message_id}".replace("{message_id}", messageId), authorization, new Object[]{
            "content", content, "is_announcement", isAnnouncement
        });
    }

    /**
     * 查询指定组的数据<br />
     */
    public static ApiResult<String> queryGroupDrawings(String authorization, final String groupId, final String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/drawings".replace("{group_id}", groupId) + queryString, authorization);
    }

    /**
     * 创建指定组的数据<br />
     */
    public static ApiResult<String> createDrawing(String authorization, final String groupId, final String filename, final double tl_lat, final double tl_lng, final double tr_lat, final double tr_lng, final double bl_lat, final double bl_lng) {
        // The six coordinates are primitive doubles and so always present. The request carries
        // three lat/lng pairs keyed tl_, tr_ and bl_, next to group_id and filename.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/drawings", authorization, new Object[]{
            "group_id", groupId, "filename", filename, "tl_lat", tl_lat, "tl_lng", tl_lng, "tr_lat", tr_lat, "tr_lng", tr_lng, "bl_lat", bl_lat, "bl_lng", bl_lng
        });
    }

    /**
     * 查询指定数据<br />
     */
    public static ApiResult<String> queryDrawing(String authorization, final String drawingId, final String queryString) {
        // Same shape as queryGroup, with the drawing id filling the placeholder.
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/drawings/{drawing_id}".replace("{drawing_id}", drawingId) + queryString, authorization);
    }

    public static ApiResult<String> getDrawing(String authorization, final String drawingId) {
        // Same empty-array pattern as getMessage, against the drawing path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/drawings/{drawing_id}".replace("{drawing_id}", drawingId), authorization, new Object[]{
        });
    }

    public static ApiResult<String> getDrawingChildren(String authorization, final String drawingId, final String groupId) {
        // Fetches children with a POST whose only field is group_id; a null groupId leaves the
        // body empty.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/drawings/{drawing_id}/children".replace("{drawing_id}", drawingId), authorization, new Object[]{
            "group_id", groupId
        });
    }

    /**
     * 查询指定组的位置列表<br />
     */
    public static ApiResult<String> queryGroupPoints(final String authorization, final String groupId, final String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/points".replace("{group_id}", groupId) + queryString, authorization);
    }

    /**
     * 更新指定位置<br />
     */
    public static ApiResult<String> updatePoint(String authorization, final String pointId, final String type, final String emoji, final String title, final String description, final double lat, final double lng, final String params) {
        // lat and lng are primitive doubles and are always sent. The other fields, including the
        // params string, are dropped when null. The point id fills the path, and there is no
        // group_id field.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/points/{point_id}".replace("{point_id}", pointId), authorization, new Object[]{
            "emoji", emoji, "type", type, "title", title, "description", description, "lat", lat, "lng", lng, "params", params
        });
    }

    /**
     * 查询指定位置<br />
     */
    public static ApiResult<String> queryPoint(final String authorization, final String pointId, final String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/points/{point_id}".replace("{point_id}", pointId) + queryString, authorization);
    }

    public static ApiResult<String> getPoint(String authorization, final String pointId) {
        // Same empty-array pattern as getMessage, against the point path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/points/{point_id}".replace("{point_id}", pointId), authorization, new Object[]{
        });
    }

    public static ApiResult<String> getPointChildren(String authorization, final String pointId, final String groupId) {
        // Same single group_id POST shape as getDrawingChildren, against the point's children
        // path.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/points/{point_id}/children".replace("{point_id}", pointId), authorization, new Object[]{
            "group_id", groupId
        });
    }

    /**
     * 创建位置<br />
     */
    public static ApiResult<String> createPoint(String authorization, final String groupId, final String type, final String emoji, final String title, final String description, final double lat, final double lng, final String params) {
        // Same fields as updatePoint plus group_id, sent as a POST to the point collection rather
        // than a PUT to one point.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/points", authorization, new Object[]{
            "group_id", groupId, "type", type, "emoji", emoji, "title", title, "description", description, "lat", lat, "lng", lng, "params", params
        });
    }

    /**
     * 查询指定组的线路列表<br />
     */
    public static ApiResult<String> queryGroupRoutes(String authorization, final String groupId, final String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/routes".replace("{group_id}", groupId) + queryString, authorization);
    }

    /**
     * 创建线路<br />
     */
    public static ApiResult<String> createRoute(String authorization, final String groupId, final String title, final String description, final Integer trackingDuration, final String color, final String coordinates) {
        // trackingDuration is an Integer, so null omits it. coordinates is passed through as one
        // pre-formatted string value.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/routes", authorization, new Object[]{
            "group_id", groupId, "title", title, "description", description, "tracking_duration", trackingDuration, "color", color, "coordinates", coordinates
        });
    }

    public static ApiResult<String> updateRoute(String authorization, final String routeId, final String title, final String description, final Integer trackingDuration, final String color, final String coordinates) {
        // Same fields as createRoute minus group_id, PUT to the route's own path with nulls
        // dropped.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/routes/{route_id}".replace("{route_id}", routeId), authorization, new Object[]{
            "title", title, "description", description, "tracking_duration", trackingDuration, "color", color, "coordinates", coordinates
        });
    }

    /**
     * 查询指定线路<br />
     */
    public static ApiResult<String> queryRoute(String authorization, final String routeId, final String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/routes/{route_id}".replace("{route_id}", routeId) + queryString, authorization);
    }

    public static ApiResult<String> getRoute(String authorization, final String routeId) {
        // Same empty-array pattern as getMessage, against the route path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/routes/{route_id}".replace("{route_id}", routeId), authorization, new Object[]{
        });
    }

    public static ApiResult<String> getRouteChildren(String authorization, final String routeId, final String groupId) {
        // Same single group_id POST shape as getDrawingChildren, against the route's children
        // path.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/routes/{route_id}/children".replace("{route_id}", routeId), authorization, new Object[]{
            "group_id", groupId
        });
    }

    /**
     * 查询指定组的帖子列表<br />
     */
    public static ApiResult<String> queryGroupPosts(final String authorization, final String groupId, final String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/posts".replace("{group_id}", groupId) + queryString, authorization);
    }

    /**
     * 创建帖子<br />
     */
    public static ApiResult<String> createPost(String authorization, final String groupId, final String title, final String content, final String cover) {
        // cover, like every other field here, is omitted from the POST when null.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/posts", authorization, new Object[]{
            "group_id", groupId, "title", title, "content", content, "cover", cover
        });
    }

    /**
     * 查询指定帖子<br />
     */
    public static ApiResult<String> queryPost(final String authorization, final String postId, final String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/posts/{post_id}".replace("{post_id}", postId) + queryString, authorization);
    }

    /**
     * 更新指定帖子<br />
     */
    public static ApiResult<String> updatePost(String authorization, final String postId, final String title, final String content, final String cover) {
        // Only non-null fields among title, content and cover are sent.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/posts/{post_id}".replace("{post_id}", postId), authorization, new Object[]{
            "title", title, "content", content, "cover", cover
        });
    }

    public static ApiResult<String> getPost(String authorization, final String postId) {
        // Same empty-array pattern as getMessage, against the post path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/posts/{post_id}".replace("{post_id}", postId), authorization, new Object[]{
        });
    }

    public static ApiResult<String> queryGroups(String authorization, final String queryString) {
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/groups" + queryString, authorization);
    }

    /**
     * 查询指定客户端的组列表<br />
     */
    public static ApiResult<String> queryClientGroups(final String authorization, final String clientId, final String queryString) {
        // The client id fills the path, and the query string is then appended raw.
        return ServerApi.sendGetRequest("https://api.groupmap.example/v1/clients/{client_id}/groups".replace("{client_id}", clientId) + queryString, authorization);
    }

    /**
     * 创建评论<br />
     */
    public static ApiResult<String> createComment(String authorization, final String pointId, final String postId, final String content) {
        // Whichever of pointId and postId is null is dropped from the body. If both are null, only
        // content is sent.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/comments", authorization, new Object[]{
            "point_id", pointId, "post_id", postId, "content", content
        });
    }

    /**
     * 创建音频<br />
     */
    public static ApiResult<String> createAudio(String authorization, final String pointId, final String filename) {
        // Same two-field shape as createVideo and createPicture, differing only in the collection
        // path.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/audios", authorization, new Object[]{
            "point_id", pointId, "filename", filename
        });
    }

    public static ApiResult<String> getAudio(String authorization, final String audioId) {
        // Same empty-array pattern as getMessage, against the audio path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/audios/{audio_id}".replace("{audio_id}", audioId), authorization, new Object[]{
        });
    }

    /**
     * 创建视频<br />
     */
    public static ApiResult<String> createVideo(String authorization, final String pointId, final String filename) {
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/videos", authorization, new Object[]{
            "point_id", pointId, "filename", filename
        });
    }

    public static ApiResult<String> getVideo(String authorization, final String videoId) {
        // Same empty-array pattern as getMessage, against the video path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/videos/{video_id}".replace("{video_id}", videoId), authorization, new Object[]{
        });
    }

    /**
     * 创建图片信息<br />
     */
    public static ApiResult<String> createPicture(String authorization, final String pointId, final String filename) {
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/pictures", authorization, new Object[]{
            "point_id", pointId, "filename", filename
        });
    }

    public static ApiResult<String> getPicture(String authorization, final String pictureId) {
        // Same empty-array pattern as getMessage, against the picture path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/pictures/{picture_id}".replace("{picture_id}", pictureId), authorization, new Object[]{
        });
    }

    /**
     * 注册设备<br />
     */
    public static ApiResult<String> registerDevice(String authorization, final String manufacturer, final String model, final String platform, final String platformVer, final String fcmToken, final String clientId) {
        // Six String fields with nulls omitted. For example, a call with no FCM token sends the
        // other five.
        return ServerApi.sendPostRequest("https://api.groupmap.example/v1/devices", authorization, new Object[]{
            "manufacturer", manufacturer, "model", model, "platform", platform, "platform_ver", platformVer, "fcm_token", fcmToken, "client_id", clientId
        });
    }

    /**
     * 更新设备信息<br />
     */
    public static ApiResult<String> updateDevice(String authorization, final String deviceId, final String platformVer, final String fcmToken) {
        // Only platform_ver and fcm_token are sent, and either is dropped when null.
        return ServerApi.sendFormRequest("https://api.groupmap.example/v1/devices/{device_id}".replace("{device_id}", deviceId), authorization, new Object[]{
            "platform_ver", platformVer, "fcm_token", fcmToken
        });
    }

    public static ApiResult<String> getDevice(String authorization, final String deviceId) {
        // Same empty-array pattern as getMessage, against the device path.
        return ServerApi.sendRequest("https://api.groupmap.example/v1/devices/{device_id}".replace("{device_id}", deviceId), authorization, new Object[]{
        });
    }

    /**
     * Builds a link on the web host rather than the API host and sends nothing. A null groupId
     * throws NullPointerException from replace.
     */
    public static String getGroupUrl(String groupId) {
        return "https://groupmap.example/groups/{group_id}".replace("{group_id}", groupId);
    }

    public static String getRouteUrl(String groupId, String routeId) {
        // Substitutes the group id first and then the route id. Since the replaces run in order, a
        // groupId containing the literal text {route_id} would also be filled by the second
        // replace.
        return "https://groupmap.example/groups/{group_id}/routes/{route_id}".replace("{group_id}", groupId).replace("{route_id}", routeId);
    }

    public static String getPointUrl(String groupId, String pointId) {
        // Same two-step substitution as getRouteUrl, for a point link.
        return "https://groupmap.example/groups/{group_id}/points/{point_id}".replace("{group_id}", groupId).replace("{point_id}", pointId);
    }

    public static String getPostUrl(String groupId, String postId) {
        // Same two-step substitution as getRouteUrl, for a post link.
        return "https://groupmap.example/groups/{group_id}/posts/{post_id}".replace("{group_id}", groupId).replace("{post_id}", postId);
    }

    public static String getDrawingUrl(String groupId, String drawingId) {
        // Same two-step substitution as getRouteUrl, for a drawing link.
        return "https://groupmap.example/groups/{group_id}/drawings/{drawing_id}".replace("{group_id}", groupId).replace("{drawing_id}", drawingId);
    }
}
