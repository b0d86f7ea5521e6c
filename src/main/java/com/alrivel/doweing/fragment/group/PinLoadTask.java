/*
 * Builds the panel's rows on a worker thread. For each pin it finds the author and wraps the pin
 * in the kind of MapPin its type calls for. It then sorts the rows newest first and posts a
 * PinRefreshRunnable with them. As soon as the panel's loadVersion no longer matches its own, it
 * stops without posting, so only the latest load reaches the views. Rows are built only when the
 * panel's filter is 2 and pins were given; otherwise an empty list is posted.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.fragment.group.adapter.MapPin;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.util.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

class PinLoadTask extends RealmThreadTask {
    final GroupClusterSlidingUpPanel panel;
    final boolean focusSelected;
    final Runnable onLoaded;
    /**
     * Raw collections of UserLocation and PointModel; either one may be null.
     */
    final Collection members;
    final int version;
    final Collection pins;

    PinLoadTask(GroupClusterSlidingUpPanel panel, Collection pins, int loadVersion, Collection members, boolean focusSelected,
                Runnable onLoaded) {
        this.panel = panel;
        this.pins = pins;
        this.version = loadVersion;
        this.members = members;
        this.focusSelected = focusSelected;
        this.onLoaded = onLoaded;
    }

    public void run() {
        Iterator localIterator;
        Tracker.Event trackEvent = Tracker.newEvent();
        ArrayList<MapPin> mapPins = new ArrayList();

        if (panel.filterType == 2 && this.pins != null) {
            localIterator = this.pins.iterator();
            while (true) {
                if (!localIterator.hasNext()) {
                    break;
                }
                PointModel pin = (PointModel) localIterator.next();
                // Checked for each pin, so a newer loadPins call abandons this task partway
                // through the loop.
                if (this.version != panel.loadVersion) {
                    return;
                }

                UserItem user = null;
                Iterator it;
                // The author is looked up only when members were given: first a member whose user
                // id matches, then UserItem.findById. With null members, every row gets a null
                // user.
                if (this.members != null) {
                    it = this.members.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            UserLocation item = (UserLocation) it.next();
                            if (pin.getUserId().longValue() == item.getUserId()) {
                                user = item;
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    if (user == null) {
                        user = UserItem.findById(pin.getUserId().longValue());
                    }
                }

                MapPin mapPin;
                if (pin.getType() == PoiType.CHECK_IN) {
                    Picture photo = null;
                    ArrayList<Picture> photos = pin.getPhotos();
                    if (photos.size() > 0) {
                        photo = photos.get(0);
                    }

                    // Check-ins also carry a count that SpeedCamManager computes over the members.
                    mapPin = MapPin.createCheckInPin(pin, photo, user, SpeedCamManager.countMatchingPins(this.members, pin));
                } else if (pin.getType() == PoiType.AUDIO_GUIDE) {
                    Picture photo = null;
                    ArrayList<Picture> photos = pin.getPhotos();
                    if (photos.size() > 0) {
                        photo = photos.get(0);
                    }

                    mapPin = MapPin.createAudioGuidePin(pin, photo, user);
                } else if (pin.getType() == PoiType.SPEED_CAM) {
                    // Speed-camera rows take no photo.
                    mapPin = MapPin.createSpeedCamPin(pin, user);
                } else {
                    Picture photo = null;
                    ArrayList<Picture> photos = pin.getPhotos();
                    if (photos.size() > 0) {
                        photo = photos.get(0);
                    }

                    mapPin = MapPin.createNormalPin(pin, photo, user);
                }

                mapPins.add(mapPin);
            }

            // Descending by created time; for example, a pin created at 300 comes before one
            // created at 100.
            Collections.sort(mapPins, new Comparator<MapPin>() {
                @Override
                public int compare(MapPin lhs, MapPin rhs) {
                    return Long.compare(rhs.time.getCreatedTime(), lhs.time.getCreatedTime());
                }
            });
        }
        post(new PinRefreshRunnable(this, mapPins));

        trackEvent.record(GroupClusterSlidingUpPanel.TAG, "refresh");
    }
}
