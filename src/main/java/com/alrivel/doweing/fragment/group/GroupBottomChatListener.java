/*
 * Handles the bottom chat panel's callbacks for a GroupMapFragment, changing that fragment's
 * panels, flags, camera and map state directly through its fields. Taps on post and pin links open
 * the matching panel and hide the others, while route and drawing links go to the fragment's zoom
 * and focus methods. Tool buttons route by type to pin creation, pin or route edit mode, post
 * creation or tracking. Chat, camera, album and voice actions go to the chat panel,
 * GalleryFragment and the fragment's audio player, and resending or deleting a message runs as a
 * task on a RealmWorkerThread.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.choose.CreatePostFragment;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.io.File;

class GroupBottomChatListener implements GroupBottomChatPanel.GroupPanelListener {

    /**
     * The fragment whose fields every callback reads and writes; the listener holds no other
     * state.
     */
    final GroupMapFragment mapFragment;

    GroupBottomChatListener(GroupMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onLinkClick(Post m) {
        // These checks must run before the hide calls below, because those calls change the panel
        // state the checks read.
        if (!mapFragment.mediaPanel.isPanelHidden())
            mapFragment.isTracking = true;
        if (!mapFragment.clusterPanel.isHidden())
            mapFragment.chatPanelOpened = true;

        // The post panel is anchored using the members currently held in memberMap.
        mapFragment.postPanel.showPostAnchored(m, mapFragment.memberMap.values());
        mapFragment.mediaPanel.hidePanel();
        mapFragment.clusterPanel.hidePanel();
        mapFragment.pinPanel.hidePanel();
    }

    @Override
    public void onLinkClick(PointModel m) {
        Tracker.start();
        GroupMapItem i = mapFragment.pinMarkers.get(m.getId());
        // Pins without a marker on the map are ignored.
        if (i == null)
            return;

        // check selectedItem
        if (mapFragment.selectedItem != null && mapFragment.selectedItem.equals(i)) {
            // A tap on the pin that is already selected opens its detail panel, saving the same
            // panel flags that onLinkClick(Post) saves.
            if (!mapFragment.mediaPanel.isPanelHidden())
                mapFragment.isTracking = true;
            if (!mapFragment.clusterPanel.isHidden())
                mapFragment.chatPanelOpened = true;

            mapFragment.pinPanel.showPin(m, mapFragment.memberMap.values());
            mapFragment.mediaPanel.hidePanel();
            mapFragment.clusterPanel.hidePanel();
            mapFragment.postPanel.hidePanel();
        } else {
            // The pin becomes the selected item and any selected member is cleared, as a tap on
            // the pin's marker does.
            mapFragment.setSelectedItem(i);

            mapFragment.onMemberSelected(null);

            LatLng2 nuMapObj = i.getLatLng();
            // The camera moves only when the pin lies off screen.
            if (mapFragment.isOffScreen(nuMapObj))
                mapFragment.moveCameraTo(nuMapObj, false);
        }
    }

    @Override
    public void onToolBoxClick() {
        // Only expands the panel; unlike onChatToggle, it never collapses it. Opening the panel
        // clears the new-message indicator.
        if (!mapFragment.chatPanel.isSlidingExpanded()) {
            mapFragment.chatPanel.expandPanel();
            mapFragment.chatPanel.setNewMsgIndicator(false);
        }
    }

    @Override
    public void onSendText(UserLocation m, String txt) {
        Tracker.start();
        // Sends the text with the current group's id and the user id of m.
        mapFragment.requestFromServer(mapFragment.currentGroup.getId(), m.getUserId(), txt);
    }

    /**
     * Switches the chat panel between expanded and hidden, and clears the new-message indicator
     * when it opens.
     */
    public void onChatToggle() {
        if (mapFragment.chatPanel.isSlidingExpanded()) {
            mapFragment.chatPanel.hidePanel();
        } else {
            mapFragment.chatPanel.expandPanel();
            mapFragment.chatPanel.setNewMsgIndicator(false);
        }
    }

    @Override
    public void onNvClick(int type) {
        GroupLocation m;
        // Stays null when the map is not ready, and the pin screen then gets no camera state.
        CameraState s = null;
        PoiType poiType;
        // Types 0 to 3 continue to CreatePinFragment with a POI type. Types 4, 5, 6 and 9 start
        // another action and return, and any other type does nothing. For example, type 2 with a
        // map gives CreatePinFragment.open(currentGroup, current camera position, AUDIO_GUIDE).
        switch (type) {
            case 0: {
                if (mapFragment.map != null) {
                    m = mapFragment.currentGroup;
                    s = mapFragment.map.getCameraPosition();
                } else {
                    m = mapFragment.currentGroup;
                }
                poiType = PoiType.NORMAL;
                break;
            }
            case 1: {
                if (mapFragment.map != null) {
                    m = mapFragment.currentGroup;
                    s = mapFragment.map.getCameraPosition();
                } else {
                    m = mapFragment.currentGroup;
                }
                poiType = PoiType.CHECK_IN;
                break;
            }
            case 2: {
                if (mapFragment.map != null) {
                    m = mapFragment.currentGroup;
                    s = mapFragment.map.getCameraPosition();
                } else {
                    m = mapFragment.currentGroup;
                }
                poiType = PoiType.AUDIO_GUIDE;
                break;
            }
            case 3: {
                if (mapFragment.map != null) {
                    m = mapFragment.currentGroup;
                    s = mapFragment.map.getCameraPosition();
                } else {
                    m = mapFragment.currentGroup;
                }
                poiType = PoiType.SPEED_CAM;
                break;
            }
            case 4: {
                mapFragment.startPinMode();
                return;
            }
            case 5: {
                mapFragment.startRouteEdit();
                return;
            }
            case 6: {
                CreatePostFragment.openCreate(this.mapFragment.currentUser, this.mapFragment.currentGroup);
                return;
            }
            case 9: {
                this.mapFragment.startTracking();
                return;
            }
            default: {
                return;
            }
        }
        CreatePinFragment.open(m, s, poiType);
    }

    @Override
    public void onLinkClick(PullRouteModel m) {
        this.mapFragment.zoomToRoute(m);
    }

    @Override
    public void onLinkClick(DrawingItem m) {
        this.mapFragment.focusDrawing(m);
    }

    @Override
    public void onResendMessage(Message2 message2) {
        // The Realm work runs on its own worker thread; the task gets this listener and the
        // message.
        new RealmWorkerThread(new SaveDrawingTask(this, message2)).start();
    }

    @Override
    public void onImageClick(Message2 message2) {
        // The album is built from chatMap's messages and opened at the tapped message.
        this.mapFragment.showPhotoAlbum(this.mapFragment.chatMap.values(), message2);
    }

    @Override
    public void onDeleteMessage(Message2 message2) {
        new RealmWorkerThread(new DeleteDrawingTask(this, message2)).start();
    }

    @Override
    public void onCameraClick() {
        Tracker.start();
        // Photos with the camera tile shown (0x12); pictures come back with request code 2, as from the album.
        GalleryFragment.start(this.mapFragment, 2, 0x12, GalleryFragment.LayoutType.GRID);
    }

    @Override
    public void onAlbumClick() {
        Tracker.start();
        GalleryFragment.startWithSelection(this.mapFragment, 2, 82, GalleryFragment.LayoutType.GRID, 9);
    }

    @Override
    public void onVoiceSelected(boolean start) {
        // Starting always begins recording into the application cache directory; stopping happens
        // only while the voice row is muted (a recording runs), and then the row is hidden before
        // audioPlayer stops.
        if (start) {
            File cacheDir = new File(MyApplication.cacheDirPath);
            this.mapFragment.audioPlayer.record(cacheDir.getAbsolutePath(), this.mapFragment.voiceListener);
        } else if (this.mapFragment.voiceRow.muted) {
            this.mapFragment.voiceRow.visible = false;
            this.mapFragment.audioPlayer.stopRecording();
        }
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanel.PanelState state) {
        // EXPANDED hides the action bar, DRAGGING leaves it as it is, and every other state shows
        // it.
        switch (state) {
            case EXPANDED: {
                this.mapFragment.getActionBar().hide();
                break;
            }
            case DRAGGING:
                break;
            default: {
                this.mapFragment.getActionBar().show();
            }
        }
    }
}
