/*
 * Runs the user and group calls of ServerApi in the background and reports each outcome through a
 * callback interface, as a User or as a PagedList of users or groups. Each public method starts an
 * AsyncTask2 whose body reads the token from the TokenProvider and calls a private request method;
 * a Callback then unpacks the emitted ApiResult for the caller. Every request method rejects a
 * null token, supplies a default FilterQuery where one is taken, calls ServerApi, and parses the
 * JSON response, turning ServerApi failures and parse errors into failed results that are also
 * logged.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.Group;
import app.api.model.PagedList;
import app.api.model.TokenProvider;
import app.api.model.User;
import app.query.FilterQuery;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

import java.text.ParseException;

import org.json.JSONException;

public class UserApi {
    /**
     * Log tag used by every Logger.error call in this class.
     */
    private static final String TAG = "p";

    /**
     * On success page holds the parsed users and error is null; on failure page is null and error
     * explains why.
     */
    public interface UserSearchCallback{
        void onResult(boolean succeeded, PagedList<User> page, ApiError error);
    }

    /**
     * Same contract as UserSearchCallback, with the page holding Group items.
     */
    public interface GroupListCallback{
        void onResult(boolean succeeded, PagedList<Group> page, ApiError error);
    }

    /**
     * On success user holds the User parsed from the update response; on failure user is null and
     * error is set.
     */
    public interface UserUpdateCallback{
        void onResult(boolean succeeded, User user, ApiError error);
    }

    /**
     * Same contract as UserUpdateCallback, filled by requestUser.
     */
    public interface UserGetCallback{
        void onResult(boolean succeeded, User user, ApiError error);
    }

    /**
     * Runs requestSearchUsers in the background; a null filter is replaced by a default one there.
     */
    public static void searchUsers(FilterQuery filter,
                                    UserSearchCallback callback,
                                    TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<User>>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<PagedList<User>>> emitter, Void... params) {
                // The token is fetched when the task body runs; a null provider yields a null
                // token, which comes back as a failed result rather than an exception.
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestSearchUsers(filter, token));
            }
        }, new AsyncTask2.Callback<ApiResult<PagedList<User>>>(){
            @Override
            public void onComplete(ApiResult<PagedList<User>> result) {
                // Without a callback the search still runs and its result is discarded.
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Runs requestGroups for userId in the background and delivers a page of Group items.
     */
    public static void listGroups(String userId,
                                    FilterQuery filter,
                                    GroupListCallback callback,
                                    TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<PagedList<Group>>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<PagedList<Group>>> emitter, Void... params) {
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestGroups(userId, filter, token));
            }
        }, new AsyncTask2.Callback<ApiResult<PagedList<Group>>>(){
            @Override
            public void onComplete(ApiResult<PagedList<Group>> result) {
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Runs requestUser in the background for userId, using filter as the query options.
     */
    public static void getUser(String userId,
                                FilterQuery filter,
                                UserGetCallback callback,
                                TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<User>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<User>> emitter, Void... params) {
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestUser(userId, filter, token));
            }
        }, new AsyncTask2.Callback<ApiResult<User>>(){
            @Override
            public void onComplete(ApiResult<User> result) {
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Runs requestUpdateUser in the background; no user id is passed, only the token and the seven
     * field values, each forwarded unchanged, so nulls reach ServerApi.updateUser as nulls.
     */
    public static void updateUser(String username,
                                   String fullName,
                                   String birthday,
                                   String locale,
                                   String avatarUrl,
                                   String changeEmail,
                                   String changePassword,
                                   UserUpdateCallback callback,
                                   TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<User>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<User>> emitter, Void... params) {
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestUpdateUser(username, fullName, birthday, locale, avatarUrl, changeEmail, changePassword, token));
            }
        }, new AsyncTask2.Callback<ApiResult<User>>(){
            @Override
            public void onComplete(ApiResult<User> result) {
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Blocking body of searchUsers: checks the token, queries users with the filter's string form,
     * and parses the response into a PagedList of User.
     */
    private static ApiResult<PagedList<User>> requestSearchUsers(FilterQuery filter,
                                                                 String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        if (filter==null){
            // A default-built FilterQuery stands in for null so filter.toString() is always safe
            // to call.
            filter = new FilterQuery.Builder().build();
        }

        ApiResult<String> result = ServerApi.queryUsers(token, filter.toString());
        if (!result.success){
            ApiResult<PagedList<User>> fail = new ApiResult<>(false, null, result.error);
            Logger.error(TAG, "searchUsers() - search_users: "+result);
            return fail;
        }

        try{
            // PagedList reads the whole response, and the ItemParser turns each item's text into a
            // User; a JSONException or ParseException thrown while building the page fails the
            // entire search instead of skipping one item.
            PagedList<User> pl = new PagedList<User>(result.data, new PagedList.ItemParser<User>() {
                @Override
                public User parse(String value) throws ParseException, JSONException {
                    return new User(value);
                }
            });
            return new ApiResult<>(true, pl, null);
        }catch (JSONException | ParseException e) {
            // The caller gets a generic message; the underlying exception goes only to the log.
            ApiResult<PagedList<User>> fail = new ApiResult<>(false, null, ApiError.ofMessage("Users search_users api result can not be parsed."));
            Logger.error(TAG, "searchUsers() - search_users: "+fail, e);
            return fail;
        }
    }

    /**
     * Blocking body of updateUser: sends the profile fields with the token and parses the response
     * into the updated User.
     */
    private static ApiResult<User> requestUpdateUser(String username,
                                                     String fullName,
                                                     String birthday,
                                                     String locale,
                                                     String avatarUrl,
                                                     String changeEmail,
                                                     String changePassword,
                                                     String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        ApiResult<String> result = ServerApi.updateUser(token, username, fullName, birthday, locale, avatarUrl, changeEmail, changePassword);
        if (!result.success){
            ApiResult<User> fail = new ApiResult<>(false, null, result.error);
            Logger.error(TAG, "updateUser() - update_user: "+result);
            return fail;
        }

        try{
            String json = result.data;
            User user = new User(json);
            return new ApiResult<>(true, user, null);
        }catch (JSONException | ParseException e) {
            ApiResult<User> fail = new ApiResult<>(false, null, ApiError.ofMessage("Users update_user api result can not be parsed."));
            Logger.error(TAG, "updateUser() - update_user: "+fail, e);
            return fail;
        }
    }

    /**
     * Blocking body of getUser: same steps as requestSearchUsers, but queries one user by id and
     * parses a single User.
     */
    private static ApiResult<User> requestUser(String userId, FilterQuery filter, String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        if (filter==null){
            filter = new FilterQuery.Builder().build();
        }

        ApiResult<String> result = ServerApi.queryUser(token, userId, filter.toString());
        if (!result.success){
            ApiResult<User> fail = new ApiResult<>(false, null, result.error);
            Logger.error(TAG, "getUser() - get_user: "+result);
            return fail;
        }

        try{
            String json = result.data;
            User user = new User(json);
            return new ApiResult<>(true, user, null);
        }catch (JSONException | ParseException e) {
            ApiResult<User> fail = new ApiResult<>(false, null, ApiError.ofMessage("Users get_user api result can not be parsed."));
            Logger.error(TAG, "getUser() - get_user: "+fail, e);
            return fail;
        }
    }

    /**
     * Blocking body of listGroups: queries the groups of userId with the filter's string form and
     * parses the response into a PagedList of Group.
     */
    private static ApiResult<PagedList<Group>> requestGroups(String userId, FilterQuery filter, String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        if (filter==null){
            filter = new FilterQuery.Builder().build();
        }

        ApiResult<String> result = ServerApi.queryUserGroups(token, userId, filter.toString());
        if (!result.success){
            ApiResult<PagedList<Group>> fail = new ApiResult<>(false, null, result.error);
            Logger.error(TAG, "listGroups() - list_user_groups: "+result);
            return fail;
        }

        try{
            // Each item's text is parsed by the Group constructor; an exception from any item ends
            // in the catch below and fails the whole list.
            PagedList<Group> pl = new PagedList<Group>(result.data, new PagedList.ItemParser<Group>() {
                @Override
                public Group parse(String value) throws ParseException, JSONException {
                    return new Group(value);
                }
            });
            return new ApiResult<>(true, pl, null);
        }catch (JSONException | ParseException e) {
            ApiResult<PagedList<Group>> fail = new ApiResult<>(false, null, ApiError.ofMessage("Users list_user_groups api result can not be parsed."));
            Logger.error(TAG, "listGroups() - list_user_groups: "+fail, e);
            return fail;
        }
    }
}
