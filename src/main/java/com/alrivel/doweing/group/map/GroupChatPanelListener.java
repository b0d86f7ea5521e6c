/*
 * Carries the group chat bottom panel's callbacks into a GroupMapFragment, reading and changing
 * that fragment's package-visible fields and calling its methods. Panel open and close requests
 * drive the chat panel, the compass button and the action bar. Menu picks open pin, route or post
 * editors, and post, route and drawing events go to the fragment's update methods. Record toggles
 * start or stop voice recording through the map data manager, and two callbacks hand a message to
 * a task started on a new RealmWorkerThread. The only state is the fragment reference, so every
 * call needs that fragment's views and fields to be in place.
 */
package com.alrivel.doweing.group.map;

import android.view.View;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.choose.CreatePostFragment;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.io.File;

class GroupChatPanelListener implements GroupBottomChatPanel.GroupPanelListener {

    final GroupMapFragment fragment;


    GroupChatPanelListener(GroupMapFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * When the panel is showing it is reset; otherwise it is expanded, the new-message indicator
     * is cleared and the compass button is hidden.
     */
    @Override
    public void togglePanel() {
        if (fragment.chatPanel.isPanelVisible()) {
            fragment.chatPanel.resetPanel();
        } else {
            fragment.chatPanel.expandPanel();
            fragment.chatPanel.setNewMsgIndicator(false);
            fragment.compassButton2.setVisibility(View.GONE);
        }
    }


    /**
     * Ids 0 to 3 open the pin editor with the matching POI type, passing the map's camera state
     * when a map exists and null otherwise; for example, id 2 without a map calls
     * openPinEditor(currentUser, null, AUDIO_GUIDE). Ids 4, 5, 6 and 9 start route creation, route
     * editing, post creation and pin creation. Any other id, such as 7, does nothing.
     */
    @Override
    public void onMenuItemSelected(int menuId) {
        switch (menuId) {
            case 0:
                if (fragment.map != null) {
                    CreatePinFragment.openPinEditor(fragment.currentUser, fragment.map.getCameraState(), PoiType.NORMAL);
                } else {
                    CreatePinFragment.openPinEditor(fragment.currentUser, null, PoiType.NORMAL);
                }
                break;

            case 1:
                if (fragment.map != null) {
                    CreatePinFragment.openPinEditor(fragment.currentUser, fragment.map.getCameraState(), PoiType.CHECK_IN);
                } else {
                    CreatePinFragment.openPinEditor(fragment.currentUser, null, PoiType.CHECK_IN);
                }
                break;

            case 2:
                if (fragment.map != null) {
                    CreatePinFragment.openPinEditor(fragment.currentUser, fragment.map.getCameraState(), PoiType.AUDIO_GUIDE);
                } else {
                    CreatePinFragment.openPinEditor(fragment.currentUser, null, PoiType.AUDIO_GUIDE);
                }
                break;

            case 3:
                if (fragment.map != null) {
                    CreatePinFragment.openPinEditor(fragment.currentUser, fragment.map.getCameraState(), PoiType.SPEED_CAM);
                } else {
                    CreatePinFragment.openPinEditor(fragment.currentUser, null, PoiType.SPEED_CAM);
                }
                break;

            case 4:
                fragment.startCreateRoute();
                break;

            case 5:
                fragment.startEditRoute();
                break;

            case 6:
                CreatePostFragment.openCreate(fragment.currentGroup, fragment.currentUser);
                break;

            case 9:
                fragment.startCreatePin();
                break;
        }
    }


    /**
     * Each of these three callbacks forwards one item to the fragment's matching update method.
     */
    @Override
    public void onRecordEvent(Post post) {
        fragment.updatePost(post);
    }


    @Override
    public void onSystemEvent(PullRouteModel route) {
        fragment.updateRoute(route);
    }


    @Override
    public void onStatusEvent(DrawingItem drawing) {
        fragment.updateDrawing(drawing);
    }


    /**
     * Sends from the current user's id to the recipient's id; both currentUser and to must be
     * non-null.
     */
    @Override
    public void sendMessage(UserLocation to, String text) {
        Tracker.start();
        fragment.sendMemberMessage(fragment.currentUser.getUserId(), to.getUserId(), text);
    }


    /**
     * Passes this listener and the message to a LocalDeleteTask and starts it on a new
     * RealmWorkerThread instead of running it here.
     */
    @Override
    public void loadMembersInBackground(Message2 message2) {
        new RealmWorkerThread(new LocalDeleteTask(this, message2)).start();
    }


    /**
     * Ignores markers that have no entry in clusterMarkers. If the looked-up item equals the
     * current selection, the member's panel opens in place of the media, cluster and post panels.
     * Otherwise the member marker is selected, the selection field is cleared, and the camera
     * moves only when the member is off screen.
     */
    @Override
    public void onMemberSelected(PointModel marker) {
        Tracker.start();

        GroupMapItem memberItem = fragment.clusterMarkers.get(marker.getId());
        if (memberItem != null) {
            if (fragment.selectedMarker != null && fragment.selectedMarker.equals(memberItem)) {
                // Remember which panels were open before showing the member's panel
                if (!fragment.mediaPanel.isHidden()) {
                    // Both flags are only ever set to true here; this method never clears them.
                    fragment.bulletinPending = true;
                }
                if (!fragment.clusterPanel.isHidden()) {
                    fragment.bulletinVisible = true;
                }
                // Shows the tapped marker with all known members before the other panels are
                // hidden.
                fragment.pinPanel.show(marker, fragment.memberMap.values());
                fragment.mediaPanel.hide();
                fragment.clusterPanel.hide();
                fragment.postPanel.hide();

            } else {
                fragment.selectMemberMarker(memberItem);
                fragment.setSelectedMarker(null);
                LatLng2 location = memberItem.getLatLng();
                if (fragment.isOffScreen(location)) {
                    fragment.moveCameraTo(location, false);
                }
            }
        }
    }


    /**
     * Expanded hides the action bar, dragging leaves it as it is, and every other state shows it
     * again.
     */
    @Override
    public void onPanelStateChanged(SlidingUpPanel.PanelState state) {
        switch (state) {
            case EXPANDED:
                fragment.getActionBar().hide();
                break;

            case DRAGGING:
                break;

            default:
                fragment.getActionBar().show();
                break;
        }
    }


    /**
     * Starting records into the application's cache directory and reports to the fragment's
     * voiceRecordListener. Stopping acts only when the map adapter says a recording is running,
     * and it clears pendingStop first; a stop with nothing recording is ignored.
     */
    @Override
    public void onRecordToggled(boolean isStart) {
        if (isStart) {
            File cacheDir = new File(MyApplication.cacheDirPath);
            fragment.mapDataManager.startRecording(cacheDir.getAbsolutePath(), fragment.voiceRecordListener);
        } else {
            if (fragment.mapAdapter.recording) {
                fragment.mapAdapter.pendingStop = false;
                fragment.mapDataManager.stopRecording();
            }
        }
    }


    /**
     * Opens the gallery in grid layout with the map fragment as its host.
     */
    @Override
    public void showBottomPanel() {
        Tracker.start();
        GalleryFragment.startWithLimit(fragment, 2, 82, GalleryFragment.LayoutType.GRID, 9);
    }


    /**
     * Hands removeChat every chat held in chatsById together with the removed message.
     */
    @Override
    public void onItemRemoved(Message2 message2) {
        fragment.removeChat(fragment.chatsById.values(), message2);
    }


    /**
     * Does nothing when the panel is already visible; otherwise it expands the panel exactly as
     * the second branch of togglePanel does.
     */
    @Override
    public void hidePanel() {
        if (!fragment.chatPanel.isPanelVisible()) {
            fragment.chatPanel.expandPanel();
            fragment.chatPanel.setNewMsgIndicator(false);
            fragment.compassButton2.setVisibility(View.GONE);
        }
    }


    /**
     * Same pattern as loadMembersInBackground, but with an UploadTask.
     */
    @Override
    public void reloadItemInBackground(Message2 message2) {
        new RealmWorkerThread(new UploadTask(this, message2)).start();
    }

}
