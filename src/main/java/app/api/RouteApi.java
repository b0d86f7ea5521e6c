/*
 * Runs the route calls of ServerApi in the background and reports each outcome as a Route, or as a
 * JsonResult for deletion, through small callback interfaces. Each public async method builds an
 * AsyncTask2 whose body reads the token from the TokenProvider and calls a private request method;
 * the ApiResult that method returns is emitted to a Callback, which splits it into success flag,
 * data and error for the caller's callback. Every request method follows the same order: reject a
 * null token, call ServerApi, log and pass through its error on failure, then parse the response
 * JSON into a model and turn parse errors into an ApiError. Calls share no state beyond the log
 * tag.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.JsonResult;
import app.api.model.LatLng2;
import app.api.model.Route;
import app.api.model.TokenProvider;
import app.query.FilterQuery;
import app.api2.ServerApi;
import app.device.ApiResult;
import app.util.AsyncTask2;
import app.device.net.Logger;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteApi {
    /**
     * Log tag used by every Logger.error call in the failure paths below.
     */
    private static final String TAG = "o";

    /**
     * On success succeeded is true, route holds the parsed response and error is null; on any
     * failure route is null and error holds either the ServerApi error or a locally built message.
     */
    public interface RouteCreateCallback{
        void onResult(boolean succeeded, Route route, ApiError error);
    }

    /**
     * Same contract as RouteCreateCallback, filled by requestUpdateRoute.
     */
    public interface RouteUpdateCallback{
        void onResult(boolean succeeded, Route route, ApiError error);
    }

    /**
     * Same contract as RouteCreateCallback, filled by requestShareRoute.
     */
    public interface RouteShareCallback{
        void onResult(boolean succeeded, Route route, ApiError error);
    }

    /**
     * Same contract as RouteCreateCallback, filled by requestRoute.
     */
    public interface RouteGetCallback{
        void onResult(boolean succeeded, Route route, ApiError error);
    }

    /**
     * Like the Route callbacks, but the success payload is the response wrapped as a JsonResult
     * instead of a parsed Route.
     */
    public interface RouteDeleteCallback{
        void onResult(boolean succeeded, JsonResult json, ApiError error);
    }

    /**
     * Runs requestShareRoute for routeId and groupId inside an AsyncTask2 and hands the emitted
     * ApiResult to callback.
     */
    public static void shareRoute(String routeId,
                                   String groupId,
                                   RouteShareCallback callback,
                                   TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Route>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Route>> emitter, Void... params) {
                // The token is read inside the task body, so token() runs when the task runs, not
                // when shareRoute is called; a null provider gives a null token, which the request
                // method reports as a failed result rather than throwing.
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestShareRoute(routeId, groupId, token));
            }
        }, new AsyncTask2.Callback<ApiResult<Route>>(){
            @Override
            public void onComplete(ApiResult<Route> result) {
                // With a null callback the request still runs and its result is dropped.
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Runs requestRoute in the background; filter may be null, since requestRoute then uses a
     * default FilterQuery.
     */
    public static void getRoute(String routeId,
                                 FilterQuery filter,
                                 RouteGetCallback callback,
                                 TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Route>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Route>> emitter, Void... params) {
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestRoute(routeId, filter, token));
            }
        }, new AsyncTask2.Callback<ApiResult<Route>>(){
            @Override
            public void onComplete(ApiResult<Route> result) {
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Runs requestDeleteRoute in the background and delivers a JsonResult rather than a Route.
     */
    public static void deleteRoute(String routeId,
                                    RouteDeleteCallback callback,
                                    TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<JsonResult>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<JsonResult>> emitter, Void... params) {
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestDeleteRoute(routeId, token));
            }
        }, new AsyncTask2.Callback<ApiResult<JsonResult>>(){
            @Override
            public void onComplete(ApiResult<JsonResult> result) {
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Runs requestCreateRoute in the background; latLngs and each of its elements must be non-null
     * because the request method iterates over them and reads their fields, and a null
     * trackingDuration is passed on to ServerApi.createRoute unchanged.
     */
    public static void createRoute(String groupId,
                                    String title,
                                    String description,
                                    Integer trackingDuration,
                                    String color,
                                    LatLng2[] latLngs,
                                    RouteCreateCallback callback,
                                    TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Route>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Route>> emitter, Void... params) {
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestCreateRoute(groupId, title, description, trackingDuration, color, latLngs, token));
            }
        }, new AsyncTask2.Callback<ApiResult<Route>>(){
            @Override
            public void onComplete(ApiResult<Route> result) {
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }

    /**
     * Takes the same fields as createRoute, keyed by routeId instead of groupId; the points are
     * serialized differently, as requestUpdateRoute shows.
     */
    public static void updateRoute(String routeId,
                                    String title,
                                    String description,
                                    Integer trackingDuration,
                                    String color,
                                    LatLng2[] latLngs,
                                    RouteUpdateCallback callback,
                                    TokenProvider tokenProvider){
        new AsyncTask2<>(new AsyncTask2.TaskBody<ApiResult<Route>, Void>() {
            @Override
            public void run(AsyncTask2.Emitter<ApiResult<Route>> emitter, Void... params) {
                String token = tokenProvider!=null ? tokenProvider.token() : null;
                emitter.emit(requestUpdateRoute(routeId, title, description, trackingDuration, color, latLngs, token));
            }
        }, new AsyncTask2.Callback<ApiResult<Route>>(){
            @Override
            public void onComplete(ApiResult<Route> result) {
                if (callback!=null){
                    callback.onResult(result.success, result.data, result.error);
                }
            }
        }).execute();
    }


    /**
     * Blocking body of getRoute: checks the token, queries the route with the filter's string
     * form, then parses the response into a Route.
     */
    private static ApiResult<Route> requestRoute(String routeId,
                                                 FilterQuery filter,
                                                 String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        // A null filter becomes a default-built FilterQuery, so filter.toString() below never runs
        // on null.
        if (filter==null){
            filter = new FilterQuery.Builder().build();
        }

        ApiResult<String> result = ServerApi.queryRoute(token, routeId, filter.toString());
        if (!result.success){
            ApiResult<Route> fail = new ApiResult<>(false, null, result.error);
            // Logs the ServerApi result itself, while the caller receives a new failed result
            // carrying the same error.
            Logger.error(TAG, "getRoute() - get_route: "+result);
            return fail;
        }

        try{
            String json = result.data;
            // Route parses the raw JSON text; a JSONException or ParseException becomes one
            // generic message for the caller, and the exception itself reaches only the log.
            Route route = new Route(json);
            return new ApiResult<>(true, route, null);
        }catch (JSONException | ParseException e) {
            ApiResult<Route> fail = new ApiResult<>(false, null, ApiError.ofMessage("Routes get_route api result can not be parsed."));
            Logger.error(TAG, "getRoute() - get_route: "+fail, e);
            return fail;
        }
    }

    /**
     * Blocking body of deleteRoute: sends token and routeId to ServerApi.getRoute and wraps the
     * response text in a JsonResult.
     */
    private static ApiResult<JsonResult> requestDeleteRoute(String routeId,
                                                            String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        ApiResult<String> result = ServerApi.getRoute(token, routeId);
        if (!result.success){
            ApiResult<JsonResult> fail = new ApiResult<>(false, null, result.error);
            Logger.error(TAG, "deleteRoute() - delete_route: "+result);
            return fail;
        }

        try{
            String json = result.data;
            JsonResult jr = new JsonResult(json);
            return new ApiResult<>(true, jr, null);
        }catch (JSONException e) {
            ApiResult<JsonResult> fail = new ApiResult<>(false, null, ApiError.ofMessage("Routes delete_route api result can not be parsed."));
            Logger.error(TAG, "deleteRoute() - delete_route: "+fail, e);
            return fail;
        }
    }

    /**
     * Blocking body of shareRoute: passes routeId and groupId to ServerApi.getRouteChildren and
     * parses the response as a single Route.
     */
    private static ApiResult<Route> requestShareRoute(String routeId,
                                                      String groupId,
                                                 String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        ApiResult<String> result = ServerApi.getRouteChildren(token, routeId, groupId);
        if (!result.success){
            ApiResult<Route> fail = new ApiResult<>(false, null, result.error);
            Logger.error(TAG, "shareRoute() - share_route: "+result);
            return fail;
        }

        try{
            String json = result.data;
            Route route = new Route(json);
            return new ApiResult<>(true, route, null);
        }catch (JSONException | ParseException e) {
            ApiResult<Route> fail = new ApiResult<>(false, null, ApiError.ofMessage("Routes share_route api result can not be parsed."));
            Logger.error(TAG, "shareRoute() - share_route: "+fail, e);
            return fail;
        }
    }

    /**
     * Blocking body of createRoute: serializes the points to a JSON string, sends it with the
     * other fields to ServerApi.createRoute, then parses the response into a Route.
     */
    private static ApiResult<Route> requestCreateRoute(String groupId,
                                                       String title,
                                                       String description,
                                                       Integer trackingDuration,
                                                       String color,
                                                       LatLng2[] latLngs,
                                                       String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        String latLngsStr;

        // Builds a JSON array holding one object per point, each with "lat" and "lng" keys; two
        // points give a two-element array of objects, and an empty latLngs gives "[]".
        try {
            JSONArray array = new JSONArray();
            for (LatLng2 latLng2 : latLngs){
                JSONObject j = new JSONObject();
                j.put("lat", latLng2.lat);
                j.put("lng", latLng2.lng);
                array.put(j);
            }

            latLngsStr = array.toString();
        } catch (JSONException e) {
            ApiResult<Route> fail = new ApiResult<>(false, null, ApiError.ofMessage("Generate json string fail."));
            Logger.error(TAG, "createRoute(): "+fail, e);
            return fail;
        }

        // The points travel as one serialized string argument, not as structured data.
        ApiResult<String> result = ServerApi.createRoute(token, groupId, title, description, trackingDuration, color, latLngsStr);
        if (!result.success){
            ApiResult<Route> fail = new ApiResult<>(false, null, result.error);
            Logger.error(TAG, "createRoute() - create_route: "+result);
            return fail;
        }

        try{
            String json = result.data;
            Route route = new Route(json);
            return new ApiResult<>(true, route, null);
        }catch (JSONException | ParseException e) {
            ApiResult<Route> fail = new ApiResult<>(false, null, ApiError.ofMessage("Routes create_route api result can not be parsed."));
            Logger.error(TAG, "createRoute() - create_route: "+fail, e);
            return fail;
        }
    }

    /**
     * Synchronous, unlike the methods above: it does no token check and returns whatever
     * ServerApi.getRouteUrl builds from routeId and token.
     */
    public static String getRouteUrl(String routeId, String token){
        return ServerApi.getRouteUrl(routeId, token);
    }

    /**
     * Blocking body of updateRoute; it differs from requestCreateRoute only in how it serializes
     * each point and in which ServerApi call it makes.
     */
    private static ApiResult<Route> requestUpdateRoute(String routeId,
                                                       String title,
                                                       String description,
                                                       Integer trackingDuration,
                                                       String color,
                                                       LatLng2[] latLngs,
                                                       String token){
        if (token==null){
            return new ApiResult<>(false, null, ApiError.ofMessage("token == null"));
        }

        String latLngsStr;

        try {
            JSONArray array = new JSONArray();
            for (LatLng2 latLng2 : latLngs){
                JSONObject j = new JSONObject();
                j.put("lat", latLng2.lat);
                j.put("lng", latLng2.lng);
                // each point goes into the array as its JSON text, not as an object
                array.put(j.toString());
            }

            // The result is an array of strings, each string being one encoded lat/lng object,
            // while requestCreateRoute sends an array of nested objects; both give "[]" for an
            // empty latLngs.
            latLngsStr = array.toString();
        } catch (JSONException e) {
            ApiResult<Route> fail = new ApiResult<>(false, null, ApiError.ofMessage("Generate json string fail."));
            Logger.error(TAG, "updateRoute(): "+fail, e);
            return fail;
        }

        // The serialized points go to ServerApi.updateRoute as one string, alongside routeId and
        // the other fields unchanged.
        ApiResult<String> result = ServerApi.updateRoute(token, routeId, title, description, trackingDuration, color, latLngsStr);
        if (!result.success){
            ApiResult<Route> fail = new ApiResult<>(false, null, result.error);
            Logger.error(TAG, "updateRoute() - update_route: "+result);
            return fail;
        }

        try{
            String json = result.data;
            Route route = new Route(json);
            return new ApiResult<>(true, route, null);
        }catch (JSONException | ParseException e) {
            ApiResult<Route> fail = new ApiResult<>(false, null, ApiError.ofMessage("Routes update_route api result can not be parsed."));
            Logger.error(TAG, "updateRoute() - update_route: "+fail, e);
            return fail;
        }
    }
}
