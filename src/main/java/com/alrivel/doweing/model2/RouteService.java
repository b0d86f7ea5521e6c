/*
 * Runs route calls against RouteApi and mirrors the server's answer into local Realm data. Each
 * public method checks its arguments and fires the request with the token supplier from
 * AuthTokenHolder. On failure it reports an ApiError built from the response straight to the
 * listener. On success it starts a RealmWorkerThread that updates, creates or deletes the local
 * PullRouteModel, then posts a Runnable that records a Tracker event and hands the result to the
 * listener. Listeners therefore get either an error with a null result, or a null error with the
 * route.
 */
package com.alrivel.doweing.model2;

import app.api.RouteApi;
import app.api.RouteApi.RouteDeleteCallback;
import app.api.RouteApi.RouteGetCallback;
import app.api.RouteApi.RouteShareCallback;
import app.api.RouteApi.RouteUpdateCallback;
import app.api.model.JsonResult;
import app.api.model.Route;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.EventConsumer;
import com.alrivel.doweing.data.callback.EventDispatcher;
import com.alrivel.doweing.data.callback.EventNotifier;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.util.Tracker;

public class RouteService extends AuthTokenHolder {

    static final String TAG = "f0";

    /**
     * Fetches one route by id and either refreshes the matching local model or creates a new one.
     * The listener receives that model.
     */
    public static void pullRoute(long routeId, final EventNotifier listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        RouteApi.getRoute(String.valueOf(routeId), null, new RouteGetCallback() {
            @Override
            public void onResult(boolean result, final Route route, app.api.model.ApiError error) {
                if (!result) {
                    // Failure is reported without starting a worker thread, with a null route.
                    listener.onDataReady(ApiError.fromResponse(error), null);
                    return;
                }
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        Tracker.Event event = Tracker.newEvent();
                        // The local lookup uses the requested id, not the id in the response.
                        PullRouteModel route1 = PullRouteModel.findById(routeId);
                        if (route1 != null) {
                            // With null user and group, updateFromRoute resolves owner and origin
                            // from the route's own userId and groupId.
                            route1.updateFromRoute(route, null, null);
                        }
                        else {
                            route1 = PullRouteModel.createFromRoute(route, null, null);
                        }
                        final PullRouteModel newRoute = route1;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The Tracker event is created on the worker before the update,
                                // and recorded only in the posted Runnable.
                                event.record(TAG, "pullRoute: route: " + newRoute);
                                listener.onDataReady(null, newRoute);
                            }
                        });
                    }
                }).start();
            }
        }, AuthTokenHolder.getTokenSupplier());
    }

    /**
     * Shares the route with the group on the server, then stores the returned route linked to that
     * group. The group goes back to the listener on both success and failure.
     */
    public static <T extends Group> void shareRoute(PullRouteModel route, final T group, final ModelEventConsumer<T> listener) {
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        final long routeId = route.getId();
        final long groupId = group.getId();
        RouteApi.shareRoute(String.valueOf(routeId), String.valueOf(groupId), new RouteShareCallback() {
            @Override
            public void onResult(boolean result, final Route route, app.api.model.ApiError error) {
                if (!result) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                    return;
                }
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        Tracker.Event event = Tracker.newEvent();
                        // Here the lookup uses the id carried in the response route.
                        PullRouteModel pullRouteModel = PullRouteModel.findById(route.id);
                        if (pullRouteModel != null) {
                            // Passing the group links the stored route to it without a
                            // Group.findById lookup.
                            pullRouteModel.updateFromRoute(route, null, group);
                        }
                        else {
                            pullRouteModel = PullRouteModel.createFromRoute(route, null, group);
                        }
                        final PullRouteModel newRoute = pullRouteModel;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                event.record(TAG, "shareRoute: routeId: " + routeId + ", groupId: " + groupId + ", newRoute: " + newRoute);
                                listener.onDataReady(null, group, newRoute);
                            }
                        });
                    }
                }).start();
            }
        }, AuthTokenHolder.getTokenSupplier());
    }

    /**
     * Deletes on the server first. The local record is removed only after the server reports
     * success, so a failed request leaves it in place.
     */
    public static void deleteRoute(final PullRouteModel route, final EventDispatcher listener) {
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        RouteApi.deleteRoute(String.valueOf(route.getId()), new RouteDeleteCallback() {
            @Override
            public void onResult(boolean result, JsonResult data, app.api.model.ApiError error) {
                if (!result) {
                    listener.onDataReady(ApiError.fromResponse(error), null);
                    return;
                }
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        Tracker.Event event = Tracker.newEvent();
                        // route.delete hands off the transaction that removes the Vehicle record.
                        // The same model object is then given to the listener.
                        route.delete();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                event.record(TAG, "deleteRoute: route: " + route);
                                listener.onDataReady(null, route);
                            }
                        });
                    }
                }).start();
            }
        }, AuthTokenHolder.getTokenSupplier());
    }

    /**
     * A null polyline sends null coordinates. Otherwise each point maps to one LatLng2.
     */
    public static void pushRoute(final PullRouteModel route, final String title, final String description, final Integer trackingDuration, final String color, LatLng2[] polyline, final EventConsumer listener) {
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        final long routeId = route.getId();
        app.api.model.LatLng2[] coordinates = null;
        if (polyline != null) {
            // Example: two points in polyline become two API points with the same latitudes and
            // longitudes, in the same order.
            coordinates = new app.api.model.LatLng2[polyline.length];
            for (int i = 0; i < polyline.length; i++) {
                LatLng2 m = polyline[i];
                coordinates[i] = new app.api.model.LatLng2(m.latitude, m.longitude);
            }
        }
        // Title, description, tracking duration and color are forwarded as given, nulls included.
        RouteApi.updateRoute(String.valueOf(routeId), title, description, trackingDuration, color, coordinates, new RouteUpdateCallback() {
            @Override
            public void onResult(boolean result, final Route r, app.api.model.ApiError error) {
                if (!result) {
                    listener.onDataReady(ApiError.fromResponse(error), null);
                    return;
                }
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        Tracker.Event event = Tracker.newEvent();
                        // updateFromRoute writes the route the server returned into the local
                        // record, not the arguments sent.
                        route.updateFromRoute(r, null, null);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                event.record(TAG, "pushRoute: route: " + route);
                                listener.onDataReady(null, route);
                            }
                        });
                    }
                }).start();
            }
        }, AuthTokenHolder.getTokenSupplier());
    }
}
