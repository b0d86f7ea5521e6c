/*
 * Worker-thread task that turns the panel's collections into MapObject rows for the category in
 * currentFilter and hands them, wrapped in an ItemsApplier, to post. Each element is built only
 * while its loadId still matches the panel's, and on a mismatch the task returns without posting
 * anything. Each row's owner is looked up among the supplied user locations and then through
 * UserItem.findById. When sortEnabled is set, pins, drawings, routes and posts are ordered newest
 * first by creation time and media by size, largest first.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.util.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import com.alrivel.doweing.enums.PoiType;

class ItemsLoader extends RealmThreadTask {
    final GroupMediaSlidingUpPanel panel;
    final Collection<PointModel> pins;
    /**
     * Generation captured when loadItems started this task.
     */
    final int loadId;
    final Collection<UserLocation> users;
    final Collection<DrawingItem> drawings;
    final Collection<PullRouteModel> routes;
    final Collection<Post> posts;
    final boolean scrollToSelected;
    /**
     * Handed to ItemsApplier, which runs it only when no selected row was scrolled to.
     */
    final Runnable onDone;

    ItemsLoader(GroupMediaSlidingUpPanel panel, Collection<PointModel> pins, int loadId, Collection<UserLocation> users, Collection<DrawingItem> drawings, Collection<Post> posts, Collection<PullRouteModel> routes, boolean scrollToSelected, Runnable onDone) {
        this.panel = panel;
        this.pins = pins;
        this.loadId = loadId;
        this.users = users;
        this.drawings = drawings;
        this.posts = posts;
        this.routes = routes;
        this.scrollToSelected = scrollToSelected;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        // Timing event recorded only when the task finishes without being superseded.
        Tracker.Event event = Tracker.newEvent();
        ArrayList<MapObject> items = new ArrayList<>();

        // The category is read when the task runs; a change made since then also bumped loadId, so
        // this result would be discarded.
        switch (panel.currentFilter) {
            case 8:

                // A null collection leaves items empty, which ItemsApplier treats as a layout-only
                // reload.
                if (pins != null) {
                    for (PointModel pin : pins) {
                        // a newer load has started
                        if (loadId != panel.loadId)
                            return;

                        // The owner is the first location with the same user id, otherwise
                        // UserItem.findById; when users is null no lookup is made and the row gets
                        // a null owner.
                        UserItem user = null;

                        if (users != null) {
                            for (UserLocation item : users) {
                                if (pin.getUserId() == item.getUserId()) {
                                    user = item;
                                    break;
                                }
                            }

                            if (user == null)
                                user = UserItem.findById(pin.getUserId());
                        }

                        MapObject obj;

                        // Each pin type has its own row factory. Check-in rows also get a count
                        // from SpeedCamManager.countMatchingPins, speed-cam rows get no photo, and
                        // the others get their first photo or null when the pin has none.
                        if (pin.getType() == PoiType.CHECK_IN) {
                            ArrayList<Picture> ps = pin.getPhotos();
                            Picture photo = ps.size() > 0 ? ps.get(0) : null;
                            obj = MapObject.ofCheckInPin(pin, photo, user, SpeedCamManager.countMatchingPins(users, pin));
                        } else if (pin.getType() == PoiType.AUDIO_GUIDE) {
                            ArrayList<Picture> ps = pin.getPhotos();
                            Picture photo = ps.size() > 0 ? ps.get(0) : null;
                            obj = MapObject.ofAudioGuidePin(pin, photo, user);
                        } else if (pin.getType() == PoiType.SPEED_CAM) {
                            obj = MapObject.ofSpeedCamPin(pin, user);
                        } else {
                            ArrayList<Picture> ps = pin.getPhotos();
                            Picture photo = ps.size() > 0 ? ps.get(0) : null;
                            obj = MapObject.ofNormalPin(pin, photo, user);
                        }

                        items.add(obj);
                    }

                    // Newest first: a pin created at time 200 is placed before one created at time
                    // 100.
                    if (panel.sortEnabled) {
                        Collections.sort(items, new Comparator<MapObject>() {
                            @Override
                            public int compare(MapObject o1, MapObject o2) {
                                return Long.compare(o2.pin.getCreatedTime(), o1.pin.getCreatedTime());
                            }
                        });
                    }
                }
                break;
            case 2:

                if (pins != null) {
                    for (PointModel pin : pins) {
                        if (loadId != panel.loadId)
                            return;

                        UserItem user = null;

                        if (users != null) {
                            for (UserLocation item : users) {
                                if (pin.getUserId() == item.getUserId()) {
                                    user = item;
                                    break;
                                }
                            }

                            if (user == null)
                                user = UserItem.findById(pin.getUserId());
                        }

                        // One row per video and then one per photo, each carrying its pin and
                        // owner. Example: a pin with one video and two photos yields three rows
                        // before sorting.
                        for (VideoItem video : pin.getVideos()) {
                            items.add(MapObject.ofMedia(video, pin, user));
                        }

                        for (Picture photo : pin.getPhotos()) {
                            items.add(MapObject.ofMedia(photo, pin, user));
                        }
                    }

                    if (panel.sortEnabled) {
                        Collections.sort(items, new Comparator<MapObject>() {
                            @Override
                            public int compare(MapObject o1, MapObject o2) {
                                // Largest media first, regardless of which pin it belongs to.
                                return Long.compare(o2.media.getSize(), o1.media.getSize());
                            }
                        });
                    }
                }

                break;
            case 4:

                if (drawings != null) {
                    for (DrawingItem drawing : drawings) {
                        if (loadId != panel.loadId)
                            return;

                        UserItem user = null;

                        if (users != null) {
                            for (UserLocation item : users) {
                                if (drawing.getUserId() == item.getUserId()) {
                                    user = item;
                                    break;
                                }
                            }

                            if (user == null)
                                user = UserItem.findById(drawing.getUserId());
                        }

                        items.add(MapObject.ofDrawing(drawing, user));
                    }

                    if (panel.sortEnabled) {
                        Collections.sort(items, new Comparator<MapObject>() {
                            @Override
                            public int compare(MapObject o1, MapObject o2) {
                                return Long.compare(o2.drawing.getCreatedTime(), o1.drawing.getCreatedTime());
                            }
                        });
                    }
                }
                break;
            case 32:

                if (routes != null) {
                    for (PullRouteModel item : routes) {
                        if (loadId != panel.loadId)
                            return;

                        UserItem user = null;

                        if (users != null) {
                            for (UserLocation location : users) {
                                if (item.getUserId() == location.getUserId()) {
                                    user = location;
                                    break;
                                }
                            }

                            if (user == null)
                                user = UserItem.findById(item.getUserId());
                        }

                        items.add(MapObject.ofRoute(item, user));
                    }

                    if (panel.sortEnabled) {
                        Collections.sort(items, new Comparator<MapObject>() {
                            @Override
                            public int compare(MapObject o1, MapObject o2) {
                                return Long.compare(o2.route.getCreatedTime(), o1.route.getCreatedTime());
                            }
                        });
                    }
                }

                break;
            case 16:

                if (posts != null) {
                    for (Post post : posts) {
                        if (loadId != panel.loadId)
                            return;

                        UserItem user = null;

                        if (users != null) {
                            for (UserLocation item : users) {
                                if (post.getUserId() == item.getUserId()) {
                                    user = item;
                                    break;
                                }
                            }

                            if (user == null)
                                user = UserItem.findById(post.getUserId());
                        }

                        items.add(MapObject.ofPost(post, user));
                    }

                    if (panel.sortEnabled) {
                        Collections.sort(items, new Comparator<MapObject>() {
                            @Override
                            public int compare(MapObject o1, MapObject o2) {
                                return Long.compare(o2.post.getCreatedTime(), o1.post.getCreatedTime());
                            }
                        });
                    }
                }

                break;
        }

        // A superseded task never reaches this point, so only the newest load posts an applier.
        post(new ItemsApplier(this, items));

        event.record(GroupMediaSlidingUpPanel.TAG, "refresh");
    }
}
