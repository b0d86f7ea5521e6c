/*
 * Static entry points that move groups, categories and users between the cloud API and the local
 * Realm store held by SocialEnvironment. queryPublicGroups, queryCategories and querySearchedUsers
 * only read the store on a RealmWorkerThread and post the result to the listener. The pull and
 * search methods first call the remote API with a limit of 100, repeat once with the server's
 * total when the page falls short, then on a worker thread store the page and post the result. API
 * failures reach the listener straight from the API callback as an ApiError with null data, and
 * every remote call is authorised through getTokenSupplier from AuthTokenHolder.
 */
package com.alrivel.doweing.model2;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ListItemCallback;
import com.alrivel.doweing.data.callback.ModelsListConsumer;
import com.alrivel.doweing.data.callback.NodeEventDispatcher;
import com.alrivel.doweing.data.callback.NodeListConsumer;
import com.alrivel.doweing.data.callback.NodeNotifier;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.util.Tracker;

import app.api.CategoryApi;
import app.api.GroupApi2;
import app.api.SocialKit;
import app.api.UserApi;
import app.api.model.Category;
import app.api.model.PagedList;
import app.api.model.User;
import app.query.FilterQuery;

import java.util.ArrayList;

public class CloudApi extends AuthTokenHolder {

    private static final String TAG = "j0";

    /**
     * Reads groups matching query from the local store with no network call; the listener gets a
     * null error and the loaded list. A null listener throws at once, before any thread starts.
     */
    public static void queryPublicGroups(final ContentQuery query, final ModelsListConsumer listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                // The event is started on the worker thread before loading and recorded inside the
                // posted runnable, after the load has finished.
                final Tracker.Event event = Tracker.newEvent();
                final ArrayList<Group> groups = SocialEnvironment.getInstance()
                        .loadGroups(query);

                post(new Runnable() { @Override public void run() {
                    event.record(TAG, "queryPublicGroups: groupsSize: " + groups.size());
                    listener.onDataReady(null, groups);
                }});
            }
        }).start();
    }

    /** This method pulls public groups from cloud */
    public static void pullPublicGroups(final ContentQuery query, final ModelsListConsumer listener) {
        // Starts with a page size of 100; the result callback may raise it to the reported total.
        pullPublicGroupsWithLimit(query, 100, listener);
    }

    private static void pullPublicGroupsWithLimit(final ContentQuery query,
                                                  final int limit,
                                                  final ModelsListConsumer listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        FilterQuery.Builder builder = new FilterQuery.Builder();
        builder.limit(limit);
        // The remote fetch comes first; Realm is touched only after a successful page, on a new
        // worker thread.
        GroupApi2.indexGroups(builder.build(),
                new GroupApi2.IndexGroupsCallback() {
                    @Override
                    public void onResult(boolean success,
                                         final PagedList<app.api.model.Group> page, app.api.model.ApiError error) {
                        if (success) {
                            // Fetch again with the full total when the page is incomplete
                            final int total = page.total;
                            // A mismatch between total and count refetches once with limit = total.
                            // Example: total 250, count 100 gives a second call with limit 250. If
                            // the server still returns a count below total, that page is used as
                            // is.
                            if (total != page.count && limit < total) {
                                pullPublicGroupsWithLimit(query, total, listener);
                                return;
                            }

                            new RealmWorkerThread(new RealmThreadTask() {
                                @Override
                                public void run() {
                                    final Tracker.Event event = Tracker.newEvent();
                                    SocialEnvironment manager = SocialEnvironment.getInstance();
                                    // Merges the fetched page, syncs, then reloads through the
                                    // same query, so the listener receives the stored groups
                                    // filtered by query rather than the raw page.
                                    manager.mergeGroups(page);
                                    syncImmediately();
                                    final ArrayList<Group> groups = manager.loadGroups(query);

                                    post(new Runnable() { @Override public void run() {
                                        event.record(TAG, "pullPublicGroups: groupsSize: " +
                                                groups.size());
                                        listener.onDataReady(null, groups);
                                    }});
                                }
                            }).start();
                        } else {
                            // On failure the listener gets the converted error and null groups,
                            // called directly from the API callback with no worker thread or post.
                            listener.onDataReady(ApiError.fromResponse(error), null);
                        }
                    }
                }, getTokenSupplier());
    }

    /**
     * Categories are read from the store through getDrawings; no filter is taken and no network
     * call is made.
     */
    public static void queryCategories(final ListItemCallback listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                final Tracker.Event event = Tracker.newEvent();
                final ArrayList<AudioCategory> categories = SocialEnvironment.getInstance()
                        .getDrawings();

                post(new Runnable() { @Override public void run() {
                    event.record(TAG, "queryCategories: categoriesSize: " + categories.size());
                    listener.onDataReady(null, categories);
                }});
            }
        }).start();
    }

    /** This method pulls categories from cloud */
    public static void pullCategories(final ListItemCallback listener) {
        pullCategoriesWithLimit(100, listener);
    }

    private static void pullCategoriesWithLimit(final int limit,
                                                final ListItemCallback listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        FilterQuery.Builder builder = new FilterQuery.Builder();
        builder.limit(limit);
        CategoryApi.indexCategories(builder.build(),
                new CategoryApi.IndexCategoriesCallback() {
                    @Override
                    public void onResult(boolean success,
                                         final PagedList<Category> page, app.api.model.ApiError error) {
                        if (success) {
                            // Fetch again with the full total when the page is incomplete
                            final int total = page.total;
                            // Same single refetch rule as the group pull: total 150 with count 100
                            // under limit 100 retries with limit 150, and the retry stops there
                            // because limit now equals total, unless the server's total has grown
                            // again in between.
                            if (total != page.count && limit < total) {
                                pullCategoriesWithLimit(total, listener);
                                return;
                            }

                            new RealmWorkerThread(new RealmThreadTask() {
                                @Override
                                public void run() {
                                    final Tracker.Event event = Tracker.newEvent();
                                    SocialEnvironment manager = SocialEnvironment.getInstance();
                                    // Categories are merged as drawings and the listener gets what
                                    // getDrawings returns after the sync, not the fetched page
                                    // itself.
                                    manager.mergeDrawings(page);
                                    syncImmediately();
                                    final ArrayList<AudioCategory> categories =
                                            manager.getDrawings();

                                    post(new Runnable() { @Override public void run() {
                                        event.record(TAG, "pullCategories: categoriesSize: " +
                                                categories.size());
                                        listener.onDataReady(null, categories);
                                    }});
                                }
                            }).start();
                        } else {
                            // Failure path mirrors the group pull: converted error, null list, no
                            // worker thread.
                            listener.onDataReady(ApiError.fromResponse(error), null);
                        }
                    }
                }, getTokenSupplier());
    }

    /**
     * Fetches the signed-in account through the "me" id and saves it locally as the owner before
     * notifying.
     */
    public static void pullLoggedInUser(final NodeNotifier notifier) {
        if (notifier == null)
            throw new IllegalArgumentException("listener == null");

        String userId = "me";
        UserApi.getUser(userId, null, new UserApi.UserGetCallback() {
            @Override
            public void onResult(boolean success, final User user, app.api.model.ApiError error) {
                if (success) {
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            final Tracker.Event event = Tracker.newEvent();
                            // Looks up an existing user by id with a null group and updates it in
                            // place, otherwise creates one, so a repeated pull works on the found
                            // item instead of building a second one.
                            UserItem userItem = UserItem.findByIdWithGroup(user.id, null);
                            if (userItem != null) {
                                // The two flags are passed as true, false here and as false, true
                                // in searchUsers, so the owner and search results are saved with
                                // opposite settings.
                                userItem.updateFromSocial(user, null, true, false);
                            } else {
                                userItem = UserItem.fromSocialUser(user, null, true, false);
                            }

                            final UserItem loggedIn = userItem;

                            SocialEnvironment manager = SocialEnvironment.getInstance();
                            // The owner is set before syncImmediately and refresh is called after
                            // it, so the posted item is refreshed once the change has been synced.
                            manager.updateOwner(loggedIn);
                            syncImmediately();
                            loggedIn.refresh();

                            post(new Runnable() { @Override public void run() {
                                event.record(TAG, "pullLoggedInUser: user: " + loggedIn);
                                notifier.onDataReady(null, loggedIn);
                            }});
                        }
                    }).start();
                } else {
                    notifier.onDataReady(ApiError.fromResponse(error), null);
                }
            }
        }, getTokenSupplier());
    }

    /**
     * Returns what getSearchedEnvironments holds locally; searchUsers does not use this, it builds
     * its own list from the fetched page.
     */
    public static void querySearchedUsers(final NodeListConsumer listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                final Tracker.Event event = Tracker.newEvent();
                final ArrayList<UserItem> users =
                        SocialEnvironment.getInstance().getSearchedEnvironments();

                post(new Runnable() { @Override public void run() {
                    event.record(TAG, "querySearchedUsers: usersSize: " + users.size());
                    listener.onDataReady(null, users);
                }});
            }
        }).start();
    }

    public static void searchUsers(final String[] usernames,
                                   final String[] emails,
                                   final String[] facebookIds,
                                   final String[] phones,
                                   final NodeListConsumer listener) {
        // Each array is optional and the page size starts at 100.
        searchUsersWithLimit(usernames, emails, facebookIds, phones, 100, listener);
    }

    private static void searchUsersWithLimit(final String[] usernames,
                                             final String[] emails,
                                             final String[] facebookIds,
                                             final String[] phones,
                                             final int limit,
                                             final NodeListConsumer listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        FilterQuery.Builder builder = new FilterQuery.Builder();
        // Every value of each non-null array is added with one builder call, and null arrays are
        // skipped, so all-null or empty arrays leave a query carrying only the limit.
        if (usernames != null) {
            for (String username : usernames) {
                builder.username(username);
            }
        }
        if (emails != null) {
            for (String email : emails) {
                builder.email(email);
            }
        }
        if (facebookIds != null) {
            for (String facebookId : facebookIds) {
                builder.facebookId(facebookId);
            }
        }
        if (phones != null) {
            for (String phone : phones) {
                builder.phone(phone);
            }
        }
        builder.limit(limit);
        UserApi.searchUsers(builder.build(),
                new UserApi.UserSearchCallback() {
                    @Override
                    public void onResult(boolean success,
                                         final PagedList<User> page, app.api.model.ApiError error) {
                        if (success) {
                            // Fetch again with the full total when the page is incomplete
                            final int total = page.total;
                            // A short page repeats the search once with the same filters and
                            // limit = total.
                            if (total != page.count && limit < total) {
                                searchUsersWithLimit(usernames, emails,
                                        facebookIds, phones, total, listener);
                                return;
                            }

                            new RealmWorkerThread(new RealmThreadTask() {
                                @Override
                                public void run() {
                                    final Tracker.Event event = Tracker.newEvent();
                                    // Each fetched user is matched by id and updated, or created
                                    // when absent, and the list keeps the order of page.items;
                                    // unlike the other pulls, nothing is merged into
                                    // SocialEnvironment and syncImmediately is not called.
                                    final ArrayList<UserItem> users = new ArrayList<>();
                                    for (User user : page.items) {
                                        UserItem userItem = UserItem.findByIdWithGroup(user.id, null);
                                        if (userItem != null) {
                                            userItem.updateFromSocial(user, null, false, true);
                                        } else {
                                            userItem = UserItem.fromSocialUser(user,
                                                    null, false, true);
                                        }
                                        users.add(userItem);
                                    }

                                    post(new Runnable() { @Override public void run() {
                                        event.record(TAG, "searchUsers: usersSize: " +
                                                users.size());
                                        listener.onDataReady(null, users);
                                    }});
                                }
                            }).start();
                        } else {
                            listener.onDataReady(ApiError.fromResponse(error), null);
                        }
                    }
                }, getTokenSupplier());
    }

    /**
     * Logs out remotely and then clears the local owner whatever the logout result, since success
     * and error are never checked.
     */
    public static void clearLoggedInUser(final NodeEventDispatcher dispatcher) {
        if (dispatcher == null)
            throw new IllegalArgumentException("listener == null");

        SocialKit.getInstance().logout(
                new SocialKit.LogoutCallback() {
                    @Override
                    public void onResult(boolean success, app.api.model.ApiError error) {
                        new RealmWorkerThread(new RealmThreadTask() {
                            @Override
                            public void run() {
                                final Tracker.Event event = Tracker.newEvent();
                                SocialEnvironment env = SocialEnvironment.getInstance();
                                // Captures the current owner before clearing it so the dispatcher
                                // still receives that user; when no one is signed in nothing is
                                // changed and the dispatcher gets null.
                                final UserItem userItem = env.getEnvironment();
                                if (userItem != null) {
                                    env.updateOwner(null);
                                    syncImmediately();
                                    userItem.refresh();
                                }

                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        event.record(TAG, "clearLoggedInUser: user: " + userItem);
                                        dispatcher.onDataReady(null, userItem);
                                    }
                                });
                            }
                        }).start();
                    }
                }, getTokenSupplier());
    }

    /**
     * Client group pull with the same refetch rule, but the page is merged with
     * mergeGroupsByStatus and read back with findGroups instead of loadGroups.
     */
    private static void pullClientGroupsWithLimit(final long clientId,
                                                  final ContentQuery query,
                                                  final int limit,
                                                  final ModelsListConsumer listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");

        FilterQuery.Builder builder = new FilterQuery.Builder();
        builder.limit(limit);
        // The numeric client id is sent as its decimal string.
        app.api.GroupApi.listGroups(String.valueOf(clientId), builder.build(),
                new app.api.GroupApi.ListGroupsCallback() {
                    @Override
                    public void onResult(boolean success,
                                         final PagedList<app.api.model.Group> page, app.api.model.ApiError error) {
                        if (success) {
                            // Fetch again with the full total when the page is incomplete
                            final int total = page.total;
                            if (total != page.count && limit < total) {
                                pullClientGroupsWithLimit(clientId, query, total, listener);
                                return;
                            }

                            new RealmWorkerThread(new RealmThreadTask() {
                                @Override
                                public void run() {
                                    final Tracker.Event event = Tracker.newEvent();
                                    SocialEnvironment manager = SocialEnvironment.getInstance();
                                    manager.mergeGroupsByStatus(page);
                                    syncImmediately();
                                    final ArrayList<Group> groups = manager.findGroups(query);

                                    post(new Runnable() { @Override public void run() {
                                        event.record(TAG, "pullClientGroups: groupsSize: " +
                                                groups.size());
                                        listener.onDataReady(null, groups);
                                    }});
                                }
                            }).start();
                        } else {
                            listener.onDataReady(ApiError.fromResponse(error), null);
                        }
                    }
                }, getTokenSupplier());
    }

    /**
     * Goes to the network rather than only reading the store: reads the client id from a string
     * resource, parses it and pulls that client's groups with a page size of 100.
     */
    public static void queryClientGroups(final ContentQuery query,
                                         final ModelsListConsumer listener) {
        final String clientId = MyApplication.getAppContext()
                .getString(R.string.zenlavik_doweing_client_id);
        try {
            final long id = Long.parseLong(clientId);
            CloudApi.pullClientGroupsWithLimit(id, query, 100, listener);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("clientId: " + clientId + ", must be a number");
        }
    }

    /**
     * Sends the stored push token for the current owner; with no owner it returns without a call,
     * and a missing token is passed as null. No callback is given, so the outcome is not reported.
     */
    public static void registerPushToken() {
        final String token = PreferenceStore.getStringPref("fcm_push_token", null);
        final UserItem owner = SocialEnvironment.getInstance().getEnvironment();
        if (owner == null)
            return;

        SocialKit.getInstance().updateDeviceInfoAsync(
                String.valueOf(owner.getUserId()), token, null, getTokenSupplier());
    }
}
