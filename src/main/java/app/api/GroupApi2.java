/*
 * Runs group operations against ServerApi in the background and reports each outcome through a
 * typed callback. Every public method except encode builds an AsyncTask2 whose body reads the
 * token from the TokenProvider, calls a matching private request method and emits its ApiResult;
 * the completion callback unpacks that into success, data and error for the caller's callback.
 * Every request method follows one pipeline: it rejects a null token locally, replaces a null
 * FilterQuery with a freshly built one where a filter is taken, and calls ServerApi. It then logs
 * and forwards any server failure, or parses the returned string into a model, PagedList or
 * JsonResult. Parse exceptions become a failed ApiResult with a fixed message. No mutable state is
 * kept between calls.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.Drawing;
import app.api.model.Group;
import app.api.model.JsonResult;
import app.api.model.Notification2;
import app.api.model.PagedList;
import app.api.model.Point2;
import app.api.model.Post;
import app.api.model.Route;
import app.api.model.TokenProvider;
import app.api.model.User;
import app.query.FilterQuery;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Has no instance state: every member is static, and each public call creates its own AsyncTask2,
 * so separate calls share nothing but TAG and may be issued in any order.
 */
public class GroupApi2 {

    /**
     * Passed as the first argument to every Logger.log call in this class, both for server
     * failures and for parse failures.
     */
    private static final String TAG = "j";

    /**
     * Returns what ServerApi.getGroupUrl gives for the url, with no other change.
     */
    public static String encode(String url) {
        // Unlike every other public method here, this runs synchronously, needs no token and wraps
        // nothing in ApiResult; the value and any null handling come straight from
        // ServerApi.getGroupUrl.
        return ServerApi.getGroupUrl(url);
    }

    /**
     * 获取组列表
     *
     * @param filterQuery 过滤
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void indexGroups(final FilterQuery filterQuery,
                                    final IndexGroupsCallback callback,
                                    final TokenProvider tokenProvider) {
        // The task yields an ApiResult of a paged Group list and takes Void inputs; execute()
        // below passes none, so the voids array in run is never read.
        final AsyncTask2<ApiResult<PagedList<Group>>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<Group>>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<PagedList<Group>>> emitter,
                                    final Void... voids) {
                        // The token is read inside the task body, not when indexGroups is called.
                        // A provider that changes its token between the call and the run gives the
                        // later value. A null provider leaves the token null, and
                        // requestGroupIndex then fails with "token == null" without making a
                        // request.
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // requestGroupIndex builds a new ApiResult on each of its four return
                        // paths (missing token, server failure, parse failure, success), so emit
                        // gets a non-null value whenever the request method returns.
                        final ApiResult<PagedList<Group>> result = requestGroupIndex(filterQuery, token);
                        // The emitted ApiResult has the type the Callback below receives in
                        // onComplete; the body emits once and does not retry.
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<PagedList<Group>>>() {
                    @Override
                    public void onComplete(final ApiResult<PagedList<Group>> result) {
                        // A null callback is tolerated: the request still goes to the server, and
                        // its result, including any error, is discarded without notice.
                        if (callback != null) {
                            // Flattens ApiResult into three arguments. From requestGroupIndex,
                            // success true comes with a non-null PagedList and a null error, and
                            // success false comes with null data and the error from the local
                            // token check, from ServerApi or from the parse failure.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        // indexGroups itself returns void, so callers learn the outcome only through the callback;
        // nothing here keeps a handle that could cancel or wait for the task.
        task2.execute();
    }

    /**
     * 查询组绘图
     *
     * @param groupId 组 id
     * @param filterQuery 过滤
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void listDrawings(final String groupId,
                                     final FilterQuery filterQuery,
                                     final ListDrawingsCallback callback,
                                     final TokenProvider tokenProvider) {
        // Same task shape as indexGroups, typed for a paged Drawing list; groupId and filterQuery
        // are captured as final locals and read only when the body runs.
        final AsyncTask2<ApiResult<PagedList<Drawing>>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<Drawing>>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<PagedList<Drawing>>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // Same token rules as indexGroups: a null provider or a null token fails
                        // locally with "token == null".
                        final ApiResult<PagedList<Drawing>> result =
                                requestDrawings(groupId, filterQuery, token);
                        // Emits the ApiResult from requestDrawings as it is; no field is inspected
                        // before delivery.
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<PagedList<Drawing>>>() {
                    @Override
                    public void onComplete(final ApiResult<PagedList<Drawing>> result) {
                        // When callback is null, delivery is skipped, but by then the server call
                        // has already been made.
                        if (callback != null) {
                            // data is a PagedList of Drawing only when success is true; on every
                            // failure path in requestDrawings it is null.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        // Starts the task; listDrawings returns straight after, before any result exists.
        task2.execute();
    }

    /**
     * 获取组
     *
     * @param groupId 组 id
     * @param filterQuery 过滤
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void getGroup(final String groupId,
                                 final FilterQuery filterQuery,
                                 final GetGroupCallback callback,
                                 final TokenProvider tokenProvider) {
        // Typed for a single Group rather than a paged list, because requestGroup parses the whole
        // response as one object.
        final AsyncTask2<ApiResult<Group>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Group>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<Group>> emitter,
                                    final Void... voids) {
                        // Token rules match indexGroups: the provider is consulted inside run, at
                        // the time the body executes, and a null provider leads to the local
                        // "token == null" failure.
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // filterQuery is forwarded as given; requestGroup substitutes a built
                        // default when it is null, so callers may pass null here.
                        final ApiResult<Group> result = requestGroup(groupId, filterQuery, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<Group>>() {
                    @Override
                    public void onComplete(final ApiResult<Group> result) {
                        if (callback != null) {
                            // On success result is the parsed Group and error is null; on failure
                            // result is null.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        // Starts the task; getGroup returns before the server is contacted or the callback fires.
        task2.execute();
    }

    /**
     * 查询组消息
     *
     * @param groupId 组 id
     * @param filterQuery 过滤
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void listMessages(final String groupId,
                                     final FilterQuery filterQuery,
                                     final ListMessagesCallback callback,
                                     final TokenProvider tokenProvider) {
        // Items in this page type are Notification2 objects, each built by requestMessages from
        // one item string of the response.
        final AsyncTask2<ApiResult<PagedList<Notification2>>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<Notification2>>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<PagedList<Notification2>>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // groupId is not checked here or in requestMessages; a null id is passed
                        // through to ServerApi.queryGroupMessages unchanged.
                        final ApiResult<PagedList<Notification2>> result =
                                requestMessages(groupId, filterQuery, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<PagedList<Notification2>>>() {
                    @Override
                    public void onComplete(final ApiResult<PagedList<Notification2>> result) {
                        if (callback != null) {
                            // Failure arrives as success false with a null list, never as a thrown
                            // exception, for every case requestMessages handles.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 查询组地点
     *
     * @param groupId 组 id
     * @param filterQuery 过滤
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void listPoints(final String groupId,
                                   final FilterQuery filterQuery,
                                   final ListPointsCallback callback,
                                   final TokenProvider tokenProvider) {
        // Paged list of Point2 items; apart from the item type and the ServerApi endpoint the task
        // mirrors listMessages step for step.
        final AsyncTask2<ApiResult<PagedList<Point2>>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<Point2>>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<PagedList<Point2>>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // groupId and filterQuery go to requestPoints as captured; a null filter
                        // is replaced there, a null groupId is not.
                        final ApiResult<PagedList<Point2>> result =
                                requestPoints(groupId, filterQuery, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<PagedList<Point2>>>() {
                    @Override
                    public void onComplete(final ApiResult<PagedList<Point2>> result) {
                        if (callback != null) {
                            // Callers must check success before using the list, since it is null
                            // on each failure path of requestPoints.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 获取组帖子
     *
     * @param groupId 组 id
     * @param filterQuery 过滤
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void listPosts(final String groupId,
                                  final FilterQuery filterQuery,
                                  final ListPostsCallback callback,
                                  final TokenProvider tokenProvider) {
        // Paged list of Post items, produced by requestPosts with a Post parser per item.
        final AsyncTask2<ApiResult<PagedList<Post>>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<Post>>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<PagedList<Post>>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // The filter string sent to the server comes from filterQuery.toString()
                        // inside requestPosts, or from a freshly built FilterQuery when
                        // filterQuery is null.
                        final ApiResult<PagedList<Post>> result =
                                requestPosts(groupId, filterQuery, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<PagedList<Post>>>() {
                    @Override
                    public void onComplete(final ApiResult<PagedList<Post>> result) {
                        if (callback != null) {
                            // Delivered only when a callback was given; with a null callback the
                            // posts are fetched and dropped.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 查询组路线
     *
     * @param groupId 组 id
     * @param filterQuery 过滤
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void listRoutes(final String groupId,
                                   final FilterQuery filterQuery,
                                   final ListRoutesCallback callback,
                                   final TokenProvider tokenProvider) {
        // Paged list of Route items; the token is again read when the body runs, not when
        // listRoutes is called.
        final AsyncTask2<ApiResult<PagedList<Route>>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<Route>>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<PagedList<Route>>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // requestRoutes returns synchronously inside the task body, so the network
                        // call happens wherever AsyncTask2 runs that body.
                        final ApiResult<PagedList<Route>> result =
                                requestRoutes(groupId, filterQuery, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<PagedList<Route>>>() {
                    @Override
                    public void onComplete(final ApiResult<PagedList<Route>> result) {
                        if (callback != null) {
                            // Same contract as the other list callbacks: non-null list with null
                            // error on success, null list on failure.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 获取组使用者
     *
     * @param groupId 组 id
     * @param filterQuery 过滤
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void listUsers(final String groupId,
                                  final FilterQuery filterQuery,
                                  final ListUsersCallback callback,
                                  final TokenProvider tokenProvider) {
        // Paged list of User items for the group, produced by requestUsers.
        final AsyncTask2<ApiResult<PagedList<User>>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<User>>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<PagedList<User>>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // No paging state is kept between calls; moving to another page means
                        // passing a different filterQuery in a new call.
                        final ApiResult<PagedList<User>> result =
                                requestUsers(groupId, filterQuery, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<PagedList<User>>>() {
                    @Override
                    public void onComplete(final ApiResult<PagedList<User>> result) {
                        if (callback != null) {
                            // The error passed on a server failure is the object ServerApi
                            // returned, not a copy or a rewrapped message.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 组设定
     *
     * @param groupId 组 id
     * @param silenced 安静
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void updateSettings(final String groupId,
                                       final Boolean silenced,
                                       final UpdateSettingsCallback callback,
                                       final TokenProvider tokenProvider) {
        // Result type is a generic JsonResult rather than a model object, because
        // requestUpdateSettings parses the response without a schema.
        final AsyncTask2<ApiResult<JsonResult>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<JsonResult>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // silenced stays a nullable Boolean until requestUpdateSettings converts
                        // it; null is forwarded as null, not treated as false.
                        final ApiResult<JsonResult> result =
                                requestUpdateSettings(groupId, silenced, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<JsonResult>>() {
                    @Override
                    public void onComplete(final ApiResult<JsonResult> result) {
                        if (callback != null) {
                            // success true here means the server accepted the update and its body
                            // parsed as JSON; result holds that JsonResult.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 添加组使用者
     *
     * @param groupId 组 id
     * @param userId 使用者 id
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void addUser(final String groupId,
                                final String userId,
                                final AddUserCallback callback,
                                final TokenProvider tokenProvider) {
        // Same JsonResult task shape as updateSettings, for adding a user to a group.
        final AsyncTask2<ApiResult<JsonResult>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<JsonResult>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // Argument order matches requestAddUser: groupId first, then userId, then
                        // the token.
                        final ApiResult<JsonResult> result =
                                requestAddUser(groupId, userId, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<JsonResult>>() {
                    @Override
                    public void onComplete(final ApiResult<JsonResult> result) {
                        if (callback != null) {
                            // When the user cannot be added, the reason is whatever error
                            // ServerApi put in its result, forwarded unchanged.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 删除组使用者
     *
     * @param groupId 组 id
     * @param userId 使用者 id
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void deleteUser(final String groupId,
                                   final String userId,
                                   final DeleteUserCallback callback,
                                   final TokenProvider tokenProvider) {
        // JsonResult task for removing a user from a group; structurally identical to addUser.
        final AsyncTask2<ApiResult<JsonResult>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<JsonResult>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // requestDeleteUser calls ServerApi.deleteGroupUser; a missing token still
                        // fails locally before that call.
                        final ApiResult<JsonResult> result =
                                requestDeleteUser(groupId, userId, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<JsonResult>>() {
                    @Override
                    public void onComplete(final ApiResult<JsonResult> result) {
                        if (callback != null) {
                            // result is null on any failure, so callers must not dereference it
                            // without checking success.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 更新组使用者
     *
     * @param groupId 组 id
     * @param userId 使用者 id
     * @param role 角色
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void updateUser(final String groupId,
                                   final String userId,
                                   final String role,
                                   final UpdateUserCallback callback,
                                   final TokenProvider tokenProvider) {
        // JsonResult task for changing a user's role in a group.
        final AsyncTask2<ApiResult<JsonResult>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<JsonResult>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // role is forwarded verbatim as a string; no set of allowed roles is
                        // enforced here or in requestUpdateUser.
                        final ApiResult<JsonResult> result =
                                requestUpdateUser(groupId, userId, role, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<JsonResult>>() {
                    @Override
                    public void onComplete(final ApiResult<JsonResult> result) {
                        if (callback != null) {
                            // Outcome is reported the same way as addUser, since both workers go
                            // through ServerApi calls of the add-user family.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 创建一个新组
     *
     * @param categoryId 类别 id
     * @param name 名称
     * @param title 标题
     * @param desc 描述
     * @param imageUrl 图片 url
     * @param resCode 响应代码
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void createGroup(final String categoryId,
                                    final String name,
                                    final String title,
                                    final String desc,
                                    final String imageUrl,
                                    final String resCode,
                                    final CreateGroupCallback callback,
                                    final TokenProvider tokenProvider) {
        // Creation yields the Group parsed from the server response, typed like the getGroup task.
        final AsyncTask2<ApiResult<Group>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Group>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<Group>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // All six fields, including resCode, go to requestCreateGroup without any
                        // check; nulls reach ServerApi.createGroup as nulls.
                        final ApiResult<Group> result =
                                requestCreateGroup(categoryId, name, title, desc, imageUrl, resCode, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<Group>>() {
                    @Override
                    public void onComplete(final ApiResult<Group> result) {
                        if (callback != null) {
                            // On success result is the newly created Group as the server described
                            // it, not an object built from the arguments.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        task2.execute();
    }

    /**
     * 更新组
     *
     * @param groupId 组 id
     * @param categoryId 类别 id
     * @param name 名称
     * @param title 标题
     * @param desc 描述
     * @param imageUrl 图片 url
     * @param callback 回调
     * @param tokenProvider token 提供者
     */
    public static void updateGroup(final String groupId,
                                    final String categoryId,
                                    final String name,
                                    final String title,
                                    final String desc,
                                    final String imageUrl,
                                    final UpdateGroupCallback callback,
                                    final TokenProvider tokenProvider) {
        // Group-typed task for editing an existing group; the response is parsed as the updated
        // Group.
        final AsyncTask2<ApiResult<Group>, Void> task2 =
                new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Group>, Void>() {
                    @Override
                    public void run(final AsyncTask2.Emitter<ApiResult<Group>> emitter,
                                    final Void... voids) {
                        String token = null;
                        if (tokenProvider != null) {
                            token = tokenProvider.token();
                        }
                        // Arguments go to requestUpdateGroup in this method's own order;
                        // requestUpdateGroup is where they are rearranged for ServerApi.
                        final ApiResult<Group> result =
                                requestUpdateGroup(groupId, categoryId, name, title, desc, imageUrl, token);
                        emitter.emit(result);
                    }
                }, new AsyncTask2.Callback<ApiResult<Group>>() {
                    @Override
                    public void onComplete(final ApiResult<Group> result) {
                        if (callback != null) {
                            // On success result reflects the server's copy of the group after the
                            // update.
                            callback.onResult(result.success, result.data, result.error);
                        }
                    }
                });
        // Starts the task; updateGroup returns at once and reports only through the callback.
        task2.execute();
    }

    /**
     * Synchronous worker behind indexGroups, called from the task body. useFirebase holds the
     * token read from the TokenProvider; a null value ends the call before any network use.
     */
    private static ApiResult<PagedList<Group>> requestGroupIndex(
            final FilterQuery filterQuery,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            // A missing token fails at once with a local error and never reaches ServerApi. The
            // callback still fires, with success false and a null result.
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // 准备请求
        FilterQuery usedFilterQuery = filterQuery;
        // A null filter is replaced, because usedFilterQuery.toString() below would otherwise
        // throw NullPointerException.
        if (usedFilterQuery == null) {
            final FilterQuery.Builder builder = new FilterQuery.Builder();
            // A new builder on each call, so no FilterQuery instance is shared between requests.
            usedFilterQuery = builder.build();
        }
        // ServerApi receives the token and the filter's string form and returns the raw response
        // body wrapped in an ApiResult of String.
        final ApiResult<String> apiResult = ServerApi.queryGroups(
                useFirebase,
                usedFilterQuery.toString());
        // 验证结果
        if (!apiResult.success) {
            // Logs the whole apiResult through string concatenation, prefixed with the public
            // method name and the label index_groups, before passing the server's error on.
            Logger.log(TAG, "indexGroups() - index_groups: " + apiResult);
            // The failure result carries apiResult.error itself; any response data is not passed
            // on.
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        // Only JSONException and ParseException are caught; any other exception from PagedList or
        // Group leaves this method and the task body.
        try {
            // PagedList is given the raw body plus an ItemParser, and the parser turns each item
            // string PagedList hands it into a Group.
            final PagedList<Group> list = new PagedList<>(apiResult.data, new PagedList
                    .ItemParser<Group>() {
                @Override
                public Group parse(final String s) throws ParseException, JSONException {
                    // new Group(s) may throw either caught exception; once one escapes PagedList's
                    // constructor, the whole page becomes the parse failure below.
                    return new Group(s);
                }
            });
            // Success path: list is non-null and error is null.
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException | ParseException err) {
            // Builds the local message from joined constants, giving exactly "Groups index_groups
            // api result can not be parsed."
            final ApiResult<PagedList<Group>> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "index_groups" + " api result can not be " +
                            "parsed."));
            // Unlike the server-failure log, this call also passes err, so Logger receives the
            // parse exception next to the failed result.
            Logger.log(TAG, "indexGroups() - index_groups: " + result, err);
            // The caller's callback gets success false, a null list and this local ApiError
            // instead of the server's.
            return result;
        }
    }

    /**
     * Worker behind updateSettings. It takes no filter and converts the nullable Boolean into the
     * Integer form that ServerApi.updateGroupSettings accepts.
     */
    private static ApiResult<JsonResult> requestUpdateSettings(
            final String groupId,
            final Boolean silenced,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // Stays null when silenced is null, so ServerApi receives null rather than 0 for an unset
        // flag.
        Integer usedSilenced = null;
        if (silenced != null) {
            // Worked values: Boolean.TRUE gives 1 and Boolean.FALSE gives 0. The ternary unboxes
            // silenced, so the null check must come first, since unboxing null throws
            // NullPointerException.
            usedSilenced = silenced ? 1 : 0;
        }
        // Sends token, groupId and the converted flag; groupId is not checked for null.
        final ApiResult<String> apiResult = ServerApi.updateGroupSettings(
                useFirebase,
                groupId,
                usedSilenced);
        // 验证结果
        if (!apiResult.success) {
            // The log prefix reads "updateSettings() - update_group_settings: " followed by the
            // string form of apiResult.
            Logger.log(TAG, "updateSettings() - " +
                    "update_group_settings" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        // The catch below names only JSONException, unlike the Group-based workers, which also
        // catch ParseException.
        try {
            // The local is named list but holds one JsonResult for the whole response body.
            final JsonResult list = new JsonResult(apiResult.data);
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException err) {
            // Message text: "Groups update_group_settings api result can not be parsed."
            final ApiResult<JsonResult> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "update_group_settings" + " api result can not be parsed" + ".")
            );
            Logger.log(TAG, "updateSettings() - " +
                    "update_group_settings" +
                    ": " +
                    result, err);
            // Returns the local failure; the server's reply was successful but its body could not
            // be read as JSON.
            return result;
        }
    }

    /**
     * Worker behind updateUser. It sends the change through ServerApi.addGroupUserWithRole, while
     * its logs and error message use the label update_group_user.
     */
    private static ApiResult<JsonResult> requestUpdateUser(
            final String groupId,
            final String userId,
            final String role,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // Argument order is token, groupId, userId, role, matching this method's parameters with
        // the token moved to the front.
        final ApiResult<String> apiResult = ServerApi.addGroupUserWithRole(
                useFirebase,
                groupId,
                userId,
                role);
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "updateUser() - update_group_user: " followed by the failed apiResult.
            Logger.log(TAG, "updateUser() - " +
                    "update_group_user" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // Any JSON body the server returns is accepted and wrapped whole; no field is checked
            // to confirm the role change.
            final JsonResult list = new JsonResult(apiResult.data);
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException err) {
            // Message text: "Groups update_group_user api result can not be parsed."
            final ApiResult<JsonResult> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "update_group_user" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "updateUser() - " +
                    "update_group_user" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind addUser: the same shape as requestUpdateUser without a role, calling
     * ServerApi.addGroupUser.
     */
    private static ApiResult<JsonResult> requestAddUser(
            final String groupId,
            final String userId,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // Token first, then groupId and userId, both forwarded unchecked.
        final ApiResult<String> apiResult = ServerApi.addGroupUser(
                useFirebase,
                groupId,
                userId);
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "addUser() - add_group_user: " followed by the failed apiResult.
            Logger.log(TAG, "addUser() - " +
                    "add_group_user" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // The response is wrapped as a JsonResult; a body that is not JSON ends in the catch
            // below.
            final JsonResult list = new JsonResult(apiResult.data);
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException err) {
            // Message text: "Groups add_group_user api result can not be parsed."
            final ApiResult<JsonResult> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "add_group_user" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "addUser() - " +
                    "add_group_user" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind createGroup. There is no group id yet; the response body is parsed as the
     * Group the server created.
     */
    private static ApiResult<Group> requestCreateGroup(
            final String categoryId,
            final String name,
            final String title,
            final String desc,
            final String imageUrl,
            final String resCode,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // ServerApi.createGroup takes the fields in the same order this method receives them, with
        // the token placed first.
        final ApiResult<String> apiResult = ServerApi.createGroup(
                useFirebase,
                categoryId,
                name,
                title,
                desc,
                imageUrl,
                resCode);
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "createGroup() - create_group: " followed by the failed apiResult.
            Logger.log(TAG, "createGroup() - " +
                    "create_group" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // new Group can throw JSONException or ParseException, so both are caught, as in
            // requestGroup and requestUpdateGroup.
            final Group group = new Group(apiResult.data);
            return new ApiResult<>(true,
                    group,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups create_group api result can not be parsed."
            final ApiResult<Group> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "create_group" + " api result can not be parsed" + ".")
            );
            Logger.log(TAG, "createGroup() - " +
                    "create_group" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind deleteUser; the same pipeline as requestAddUser, but through
     * ServerApi.deleteGroupUser.
     */
    private static ApiResult<JsonResult> requestDeleteUser(
            final String groupId,
            final String userId,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // Token first, then groupId and userId; neither id is checked for null or empty.
        final ApiResult<String> apiResult = ServerApi.deleteGroupUser(
                useFirebase,
                groupId,
                userId);
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "deleteUser() - delete_group_user: " followed by the failed apiResult.
            Logger.log(TAG, "deleteUser() - " +
                    "delete_group_user" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // Even a removal must return a JSON body, or the call is reported as a parse failure.
            final JsonResult list = new JsonResult(apiResult.data);
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException err) {
            // Message text: "Groups delete_group_user api result can not be parsed."
            final ApiResult<JsonResult> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "delete_group_user" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "deleteUser() - " +
                    "delete_group_user" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind updateGroup; it parses the server's reply as the updated Group.
     */
    private static ApiResult<Group> requestUpdateGroup(
            final String groupId,
            final String categoryId,
            final String name,
            final String title,
            final String desc,
            final String imageUrl,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // ServerApi argument order is token, groupId, name, title, imageUrl, desc, categoryId,
        // unlike this method's order (categoryId second, desc before imageUrl); a change to either
        // signature must keep each value matched by name, since all are Strings and the compiler
        // cannot tell them apart.
        final ApiResult<String> apiResult = ServerApi.updateGroup(
                useFirebase,
                groupId,
                name,
                title,
                imageUrl,
                desc,
                categoryId);
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "updateGroup() - update_group: " followed by the failed apiResult.
            Logger.log(TAG, "updateGroup() - " +
                    "update_group" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // The Group is built from the server's reply, not from the arguments sent.
            final Group group = new Group(apiResult.data);
            return new ApiResult<>(true,
                    group,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups update_group api result can not be parsed."
            final ApiResult<Group> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "update_group" + " api result can not be parsed" + ".")
            );
            Logger.log(TAG, "updateGroup() - " +
                    "update_group" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind getGroup: the only single-object read here that also takes a filter.
     */
    private static ApiResult<Group> requestGroup(
            final String groupId,
            final FilterQuery filterQuery,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // 准备请求
        FilterQuery usedFilterQuery = filterQuery;
        // Null filter is replaced for the same reason as in requestGroupIndex: toString() is
        // called on it below.
        if (usedFilterQuery == null) {
            final FilterQuery.Builder builder = new FilterQuery.Builder();
            usedFilterQuery = builder.build();
        }
        // Sends token, groupId and the filter string, and receives the raw body of one group.
        final ApiResult<String> apiResult = ServerApi.queryGroup(
                useFirebase,
                groupId,
                usedFilterQuery.toString());
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "getGroup() - get_group: " followed by the failed apiResult.
            Logger.log(TAG, "getGroup() - " +
                    "get_group" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // The whole body is parsed as one Group, not as a PagedList.
            final Group group = new Group(apiResult.data);
            return new ApiResult<>(true,
                    group,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups get_group api result can not be parsed."
            final ApiResult<Group> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "get_group" + " api result can not be parsed" + ".")
            );
            Logger.log(TAG, "getGroup() - " +
                    "get_group" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind listDrawings; the same pipeline as requestGroupIndex, scoped to one groupId.
     */
    private static ApiResult<PagedList<Drawing>> requestDrawings(
            final String groupId,
            final FilterQuery filterQuery,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // 准备请求
        FilterQuery usedFilterQuery = filterQuery;
        // Without this default, a null filter would make toString() below throw
        // NullPointerException inside the task body.
        if (usedFilterQuery == null) {
            final FilterQuery.Builder builder = new FilterQuery.Builder();
            usedFilterQuery = builder.build();
        }
        // Sends token, groupId and the filter string to ServerApi.queryGroupDrawings.
        final ApiResult<String> apiResult = ServerApi.queryGroupDrawings(
                useFirebase,
                groupId,
                usedFilterQuery.toString());
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "listDrawings() - list_group_drawings: " followed by the failed
            // apiResult.
            Logger.log(TAG, "listDrawings() - " +
                    "list_group_drawings" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // The page body and an ItemParser go to PagedList; the parser builds one Drawing per
            // item string.
            final PagedList<Drawing> list = new PagedList<>(apiResult.data, new PagedList
                    .ItemParser<Drawing>() {
                @Override
                public Drawing parse(final String s) throws ParseException, JSONException {
                    // Either exception thrown here that escapes PagedList makes the whole page a
                    // failure.
                    return new Drawing(s);
                }
            });
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups list_group_drawings api result can not be parsed."
            final ApiResult<PagedList<Drawing>> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "list_group_drawings" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "listDrawings() - " +
                    "list_group_drawings" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind listMessages; it yields a page of Notification2 items for one group.
     */
    private static ApiResult<PagedList<Notification2>> requestMessages(
            final String groupId,
            final FilterQuery filterQuery,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // 准备请求
        FilterQuery usedFilterQuery = filterQuery;
        // The default FilterQuery comes from a fresh Builder, so each call that passes null gets
        // its own instance.
        if (usedFilterQuery == null) {
            final FilterQuery.Builder builder = new FilterQuery.Builder();
            usedFilterQuery = builder.build();
        }
        // Sends token, groupId and the filter string to ServerApi.queryGroupMessages.
        final ApiResult<String> apiResult = ServerApi.queryGroupMessages(
                useFirebase,
                groupId,
                usedFilterQuery.toString());
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "listMessages() - list_group_messages: " followed by the failed
            // apiResult.
            Logger.log(TAG, "listMessages() - " +
                    "list_group_messages" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // Items are parsed as Notification2 by the anonymous ItemParser below.
            final PagedList<Notification2> list = new PagedList<>(apiResult.data,
                    new PagedList.ItemParser<Notification2>() {
                @Override
                public Notification2 parse(final String s) throws ParseException, JSONException {
                    // Each item string is given whole to the Notification2 constructor, which may
                    // throw ParseException or JSONException.
                    return new Notification2(s);
                }
            });
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups list_group_messages api result can not be parsed."
            final ApiResult<PagedList<Notification2>> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "list_group_messages" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "listMessages() - " +
                    "list_group_messages" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind listPoints; it yields a page of Point2 items for one group.
     */
    private static ApiResult<PagedList<Point2>> requestPoints(
            final String groupId,
            final FilterQuery filterQuery,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // 准备请求
        FilterQuery usedFilterQuery = filterQuery;
        // Null filter replaced with a built one so the toString() call below has an object to work
        // on.
        if (usedFilterQuery == null) {
            final FilterQuery.Builder builder = new FilterQuery.Builder();
            usedFilterQuery = builder.build();
        }
        // Sends token, groupId and the filter string to ServerApi.queryGroupPoints.
        final ApiResult<String> apiResult = ServerApi.queryGroupPoints(
                useFirebase,
                groupId,
                usedFilterQuery.toString());
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "listPoints() - list_group_points: " followed by the failed apiResult.
            Logger.log(TAG, "listPoints() - " +
                    "list_group_points" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // The body becomes a PagedList whose items are built by new Point2(s).
            final PagedList<Point2> list = new PagedList<>(apiResult.data, new PagedList
                    .ItemParser<Point2>() {
                @Override
                public Point2 parse(final String s) throws ParseException, JSONException {
                    return new Point2(s);
                }
            });
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups list_group_points api result can not be parsed."
            final ApiResult<PagedList<Point2>> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "list_group_points" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "listPoints() - " +
                    "list_group_points" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind listPosts; it yields a page of Post items for one group.
     */
    private static ApiResult<PagedList<Post>> requestPosts(
            final String groupId,
            final FilterQuery filterQuery,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // 准备请求
        FilterQuery usedFilterQuery = filterQuery;
        // Same null-filter default as the other list workers.
        if (usedFilterQuery == null) {
            final FilterQuery.Builder builder = new FilterQuery.Builder();
            usedFilterQuery = builder.build();
        }
        // Sends token, groupId and the filter string to ServerApi.queryGroupPosts.
        final ApiResult<String> apiResult = ServerApi.queryGroupPosts(
                useFirebase,
                groupId,
                usedFilterQuery.toString());
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "listPosts() - list_group_posts: " followed by the failed apiResult.
            Logger.log(TAG, "listPosts() - " +
                    "list_group_posts" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // The body becomes a PagedList whose items are built by new Post(s).
            final PagedList<Post> list = new PagedList<>(apiResult.data, new PagedList
                    .ItemParser<Post>() {
                @Override
                public Post parse(final String s) throws ParseException, JSONException {
                    return new Post(s);
                }
            });
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups list_group_posts api result can not be parsed."
            final ApiResult<PagedList<Post>> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "list_group_posts" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "listPosts() - " +
                    "list_group_posts" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind listRoutes; it yields a page of Route items for one group.
     */
    private static ApiResult<PagedList<Route>> requestRoutes(
            final String groupId,
            final FilterQuery filterQuery,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // 准备请求
        FilterQuery usedFilterQuery = filterQuery;
        // Same null-filter default as the other list workers.
        if (usedFilterQuery == null) {
            final FilterQuery.Builder builder = new FilterQuery.Builder();
            usedFilterQuery = builder.build();
        }
        // Sends token, groupId and the filter string to ServerApi.queryGroupRoutes.
        final ApiResult<String> apiResult = ServerApi.queryGroupRoutes(
                useFirebase,
                groupId,
                usedFilterQuery.toString());
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "listRoutes() - list_group_routes: " followed by the failed apiResult.
            Logger.log(TAG, "listRoutes() - " +
                    "list_group_routes" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // The body becomes a PagedList whose items are built by new Route(s).
            final PagedList<Route> list = new PagedList<>(apiResult.data, new PagedList
                    .ItemParser<Route>() {
                @Override
                public Route parse(final String s) throws ParseException, JSONException {
                    return new Route(s);
                }
            });
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups list_group_routes api result can not be parsed."
            final ApiResult<PagedList<Route>> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "list_group_routes" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "listRoutes() - " +
                    "list_group_routes" +
                    ": " +
                    result, err);
            return result;
        }
    }

    /**
     * Worker behind listUsers; it yields a page of User items for one group.
     */
    private static ApiResult<PagedList<User>> requestUsers(
            final String groupId,
            final FilterQuery filterQuery,
            final String useFirebase) {
        // 验证授权 token
        if (useFirebase == null) {
            return new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("token == null"));
        }
        // 准备请求
        FilterQuery usedFilterQuery = filterQuery;
        // Same null-filter default as the other list workers.
        if (usedFilterQuery == null) {
            final FilterQuery.Builder builder = new FilterQuery.Builder();
            usedFilterQuery = builder.build();
        }
        // Sends token, groupId and the filter string to ServerApi.queryGroupUsers.
        final ApiResult<String> apiResult = ServerApi.queryGroupUsers(
                useFirebase,
                groupId,
                usedFilterQuery.toString());
        // 验证结果
        if (!apiResult.success) {
            // Log prefix "listUsers() - list_group_users: " followed by the failed apiResult.
            Logger.log(TAG, "listUsers() - " +
                    "list_group_users" +
                    ": " +
                    apiResult);
            return new ApiResult<>(false,
                    null,
                    apiResult.error);
        }
        try {
            // The body becomes a PagedList whose items are built by new User(s).
            final PagedList<User> list = new PagedList<>(apiResult.data, new PagedList
                    .ItemParser<User>() {
                @Override
                public User parse(final String s) throws ParseException, JSONException {
                    return new User(s);
                }
            });
            return new ApiResult<>(true,
                    list,
                    null);
        } catch (final JSONException | ParseException err) {
            // Message text: "Groups list_group_users api result can not be parsed."
            final ApiResult<PagedList<User>> result = new ApiResult<>(false,
                    null,
                    ApiError.ofMessage("Groups " + "list_group_users" + " api result can not be " +
                            "parsed."));
            Logger.log(TAG, "listUsers() - " +
                    "list_group_users" +
                    ": " +
                    result, err);
            // Returned to listUsers' task body, which emits it so the callback gets success false
            // and a null list.
            return result;
        }
    }

    // 接口回调

    public interface IndexGroupsCallback {

        /**
         * Called at most once per indexGroups call, and not at all when the callback passed in is
         * null; success true comes with a non-null list and a null error.
         */
        void onResult(boolean success, PagedList<Group> result, ApiError error);
    }

    public interface CreateGroupCallback {

        /**
         * result is the Group parsed from the create response, or null when success is false.
         */
        void onResult(boolean success, Group result, ApiError error);
    }

    public interface UpdateGroupCallback {

        /**
         * result is the Group parsed from the update response, or null when success is false.
         */
        void onResult(boolean success, Group result, ApiError error);
    }

    public interface GetGroupCallback {

        /**
         * result is the single Group returned by getGroup, or null on any failure.
         */
        void onResult(boolean success, Group result, ApiError error);
    }

    public interface ListMessagesCallback {

        /**
         * result pages Notification2 items; null whenever success is false.
         */
        void onResult(boolean success, PagedList<Notification2> result, ApiError error);
    }

    public interface ListPointsCallback {

        /**
         * result pages Point2 items; null whenever success is false.
         */
        void onResult(boolean success, PagedList<Point2> result, ApiError error);
    }

    public interface ListPostsCallback {

        /**
         * result pages Post items; null whenever success is false.
         */
        void onResult(boolean success, PagedList<Post> result, ApiError error);
    }

    public interface ListRoutesCallback {

        /**
         * result pages Route items; null whenever success is false.
         */
        void onResult(boolean success, PagedList<Route> result, ApiError error);
    }

    public interface ListUsersCallback {

        /**
         * result pages User items; null whenever success is false.
         */
        void onResult(boolean success, PagedList<User> result, ApiError error);
    }

    public interface UpdateSettingsCallback {

        /**
         * result is the raw JSON reply to the settings update; error is either "token == null",
         * the server's error or the parse message.
         */
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    public interface AddUserCallback {

        /**
         * result is the raw JSON reply to adding a user; null on failure.
         */
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    public interface DeleteUserCallback {

        /**
         * result is the raw JSON reply to removing a user; null on failure.
         */
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    public interface UpdateUserCallback {

        /**
         * result is the raw JSON reply to the role change sent through addGroupUserWithRole; null
         * on failure.
         */
        void onResult(boolean success, JsonResult result, ApiError error);
    }

    public interface ListDrawingsCallback {

        /**
         * result pages Drawing items; null whenever success is false.
         */
        void onResult(boolean success, PagedList<Drawing> result, ApiError error);
    }
}
