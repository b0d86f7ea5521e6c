/*
 * Runs a group's map screen: it keeps the group's members, pins, chats, drawings, routes and posts
 * in id-keyed maps and reflects them on the map, the member markers and the chat panel. launch
 * builds the fragment, fills in the group, the user, the permissions and the optional focus ids,
 * and hands it to FragmentNavigator. The pin picker grid opens creation screens with a camera
 * aimed at the tapped point. The pendingPins list drives whether the zoom button is shown, through
 * scaleInView and fadeOutView. File uploads run one after another through callbacks before
 * submitEntries is called, and bit 0x20 of mapFlags holds the north-up mode.
 */
package com.alrivel.doweing.group.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.GroundOverlayOptions;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.DrawingToolBarPopup;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.marker.MemberMarker;
import com.alrivel.doweing.fragment.group.marker.MemberMarkerController;
import com.alrivel.doweing.fragment.group.pin.PinListController;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.view.CardManager;
import com.alrivel.doweing.fragment.group.view.PinInfoDialog;
import com.alrivel.doweing.fragment.group.view.SpeedCamDialog;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.group.album.PhotoAlbumFragment;
import com.alrivel.doweing.group.album.PhotoItem;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.choose.CreatePostFragment;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.ChatMessage;
import com.alrivel.doweing.model2.DangerPoint;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.FileUploader;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.GroupManager;
import com.alrivel.doweing.model2.Member;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.Route;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.callback.UploadCallback;
import com.alrivel.doweing.model2.types.ChatType;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.model2.types.SendState;
import com.alrivel.doweing.util.AppUtils;
import com.alrivel.doweing.util.DateUtils;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ErrorDialogs;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment
{
    /**
     * Used as the label when openChatPhotosAlbum ends its trace.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * Builds photo album items from only the PICTURE_SEND messages, newest first. The index counts
     * pictures only, so it matches each item's position in the array passed to the album. For
     * example, a picture at time 30, a text at 20 and the selected picture at 10 give items 0 and
     * 1, with selectedIndex 1. selectedIndex stays -1 when the selected message is not one of the
     * pictures.
     */
    private void openChatPhotosAlbum(Collection<ChatMessage> chats, ChatMessage selected) {
        Tracker.start();
        Tracker.Trace trace = Tracker.beginTrace();
        // Sorting a new list leaves the order of the caller's collection untouched.
        ArrayList<ChatMessage> sorted = new ArrayList<>(chats);
        ArrayList<PhotoItem> items = new ArrayList<>();
        // newest first
        Collections.sort(sorted, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage first, ChatMessage second) {
                // The arguments are swapped, so larger times sort first.
                return Long.compare(second.getTime(), first.getTime());
            }
        });
        int selectedIndex = -1;
        int index = 0;
        for (ChatMessage chat : sorted) {
            if (chat.getType() == ChatType.PICTURE_SEND) {
                // The author name comes from memberMap, looked up by the message's user id.
                String name = memberMap.get(chat.getUserId()).getName();
                String time = DateUtils.format(chat.getTime(), "yyyy-MM-dd HH:mm");
                items.add(new PhotoItem(index, name, time, null, null, chat.getContent(), false));
                if (chat.equals(selected)) {
                    selectedIndex = index;
                }
                index++;
            }
        }
        PhotoAlbumFragment.open(selectedIndex, null, false, items.toArray(new PhotoItem[0]));
        trace.end(TAG, "openChatPhotosAlbum");
    }

    /**
     * Returns true unless the map exists and the pin's screen point falls inside the map view. x
     * is checked against 0 to width. y is shifted by the view's on-screen top offset: with an
     * offset of 100 and a height of 800, y = 850 gives 750, which counts as on screen.
     */
    private boolean isOffScreen (LatLng2 c_l) {
		int[] mapLocation = new int[] {0, 0};
        mapView.getLocationOnScreen(mapLocation);
		MapProvider m = map;
		boolean c_z = true;
		if(m != null){
			// If the provider cannot project the point, c_z stays true and the point is treated as
			// off screen.
			Point screenPos = m.getUiSettings().toScreenLocation(c_l);
			if (screenPos != null) {
				if (screenPos.x >= 0 && screenPos.x <= mapView.getWidth()
						&& screenPos.y + mapLocation[1] >= 0
						&& screenPos.y - mapLocation[1] <= mapView.getHeight())
					c_z = false;
			}
		}
        return c_z;
    }

    /**
     * Scans every pending sector, so the last one with a matching id is the one removed, and only
     * that single entry goes. The zoom button is faded out only when it is visible and
     * hasPendingItems reports nothing left.
     */
    private void removePendingPin(long pinId) {
    	PinSector c_sector = null;
		for(PinSector c_s : pendingPins){
			if(c_s.id == pinId)
				c_sector = c_s;
		}
		if(c_sector != null){
			pendingPins.remove(c_sector);
			if(zoomButton.getVisibility() == View.VISIBLE && !hasPendingItems())
				fadeOutView(zoomButton);
		}
	}

   
    private boolean animating = false;			// true while the scale-in animation runs
    
    /**
     * Calls made while an animation runs are ignored. The view is made visible in
     * onAnimationStart, not before, so it appears together with the scale-up. onAnimationEnd
     * clears the flag so the next call can animate again.
     */
    private void scaleInView (final View c_view) {
    	if(animating)	return;
    	Animation anim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation c_ani) {
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation c_ani) {}

			@Override
			public void onAnimationStart(Animation c_ani) {
				animating = true;
				c_view.setVisibility(View.VISIBLE);
			}
		});
		c_view.startAnimation(anim);
    }

    private View pinGridView;				// grid to pick the pin type for creation

    /**
     * Returns early while pinGridView is set, so only one grid is ever attached to bottomBarLayout
     * at a time.
     */
    private void showPinPicker (LatLng2 c_latLon) {
    	if(pinGridView != null)	return;
    	pinGridView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_select_pin_grid, null);
    	pinGridView.setAlpha(0.9f);
		colorDialogHelper.apply(pinGridView);

        LinearLayout llNormal = (LinearLayout) pinGridView.findViewById(R.id.ll_normal_point);
        LinearLayout llCheckIn = (LinearLayout) pinGridView.findViewById(R.id.ll_check_in_point);
        LinearLayout llGuide = (LinearLayout) pinGridView.findViewById(R.id.ll_audio_guide);
        LinearLayout llSpeedCam = (LinearLayout) pinGridView.findViewById(R.id.ll_speed_cam);
        LinearLayout llDrawing = (LinearLayout) pinGridView.findViewById(R.id.ll_drawing);
        LinearLayout llRoute = (LinearLayout) pinGridView.findViewById(R.id.ll_route);
        LinearLayout llPost = (LinearLayout) pinGridView.findViewById(R.id.ll_post);
        LinearLayout llTracking = (LinearLayout) pinGridView.findViewById(R.id.ll_tracking);
		// The post option is hidden, although its click listener is still set below.
		llPost.setVisibility(View.GONE);

        // The grid spans the full width and a quarter of the display height, for example 480 px on
        // a 1920 px tall screen, pinned to the bottom.
        RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                requireContext().getResources().getDisplayMetrics().heightPixels / 4);
        pinParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBarLayout.addView(pinGridView, pinParams);
    	
        MapProvider m = map;
		// Copies the current camera position but retargets it to the tapped point. It is null when
		// there is no map, and it is passed on as is.
		final CameraState c_camera = m != null ? new CameraState.CameraPositionBuilder(m.getCameraPosition()).target(c_latLon).build() : null;
		
        // Each option calls Tracker.start and clearSelectedMember before opening its flow. Only
        // the audio guide option clears the selection after opening.
        llNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View c_view) {
            	Tracker.start();
            	clearSelectedMember();
                CreatePinFragment.openCreate(currentUser, c_camera, PoiType.NORMAL);
            }
        });

        llCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View c_view) {
            	Tracker.start();
            	clearSelectedMember();
                CreatePinFragment.openCreate(currentUser, c_camera, PoiType.CHECK_IN);
            }
        });
        
        llGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View c_view) {
            	Tracker.start();
                CreatePinFragment.openCreate(currentUser, c_camera, PoiType.AUDIO_GUIDE);
            	clearSelectedMember();
            }
        });

        llSpeedCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View c_view) {
            	Tracker.start();
            	clearSelectedMember();
            	CreatePinFragment.openCreate(currentUser, c_camera, PoiType.SPEED_CAM);
            }
        });

        llDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View c_view) {
            	Tracker.start();
            	clearSelectedMember();
            	startCreateRoute();
            }
        });
        
        llRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View c_view) {
            	Tracker.start();
            	clearSelectedMember();
            	startEditRoute();
            }
        });

        llPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View c_view) {
            	Tracker.start();
            	clearSelectedMember();
                CreatePostFragment.openCreate(currentGroup, currentUser);
            }
        });
        
        llTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View c_view) {
            	Tracker.start();
            	clearSelectedMember();
            	startTracking();
            }
        });
    }

	/**
	 * Throws IllegalArgumentException when the sector has no pin or the pin is not a speed camera.
	 * It returns without a dialog while a panel is showing. Otherwise it shows the dialog, keeps
	 * it in pinInfoView, sends pin changes from the dialog to selectPin, and then fills in the
	 * info and makes the sector visible.
	 */
	private void showSpeedCamEditor(PinSector sector, float lastDistance) {
		Tracker.start();
		PointModel c_p = sector.pin;
		if(c_p == null)	throw new IllegalArgumentException("pin == null");
		if(c_p.getType() != PoiType.SPEED_CAM)	throw new IllegalArgumentException("pin is not speed cam");

		if (isPanelShowing())
			return;
		SpeedCamDialog dialog = new SpeedCamDialog(requireContext(), cardManager.getSoundPool(), cardManager.getSoundIds());
		dialog.setListener(new SpeedCamDialog.PointListener() {
			@Override
			public void onPointChanged (PointModel pinModel) {
				selectPin(pinModel);
			}
		});
		dialog.show();
		pinInfoView = dialog;

		showSpeedCamInfo(sector, lastDistance);
		sector.setVisible(true);
	}

	/**
	 * Pairs a cached file with a flag. uploadEntries overwrites caption with the uploaded file's
	 * URL.
	 */
	private class Entry {
    	String caption;
    	final boolean flag;
    	final CachedFile data;
    	Entry(boolean up, CachedFile cache) {
    		this.flag = up;
    		this.data = cache;
    	}
    }


	/**
	 * A static factory that writes the state straight into the new fragment's fields. The four
	 * focus ids may be null.
	 */
	public static void launch(boolean animate, UserItem group, GroupLocation user,
			boolean edit, boolean chat, Long c_pinId, Long c_routeId, Long c_drawingId, Long c_chatId) { 
		GroupMapFragment c_fragment = new GroupMapFragment();
		c_fragment.currentGroup = group;
		c_fragment.currentUser = user;
		c_fragment.canEdit = edit;
		c_fragment.canChat = chat;
		c_fragment.focusPinId = c_pinId;
		c_fragment.focusRouteId = c_routeId;
		c_fragment.focusDrawingId = c_drawingId;
		c_fragment.focusChatId = c_chatId;
		FragmentNavigator.getInstance().show(c_fragment, animate);
	}

    /**
     * A post with the same id replaces the earlier one.
     */
    private void putPost(Post post) {
        Tracker.start();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        postMap.put(post.getId(), post);
    }

    /**
     * Needs both the map and the marker controller. The route updates the marker of its owner's
     * user id, and routes whose owner has no marker are ignored.
     */
    private void updateRouteMarker(Route route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map != null && memberMarkerController != null) {
            MemberMarker marker = memberMarkers.get(route.getUserId());
            if (marker != null) {
                memberMarkerController.updateRoute(marker, route);
            }
        }
    }

    /**
     * Follows the same rules as updateRouteMarker, but for drawings.
     */
    private void updateDrawingMarker(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map != null && memberMarkerController != null) {
            MemberMarker marker = memberMarkers.get(drawing.getUserId());
            if (marker != null) {
                memberMarkerController.updateDrawing(marker, drawing);
            }
        }
    }

    /**
     * Drops the member from memberMap first, then removes the view, passing the update flag
     * through.
     */
    private void removeMember(Member member, boolean update) {
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        memberMap.remove(Long.valueOf(member.getId()));
        removeMemberView(member, update);
    }

    /**
     * Unlike the route and drawing updates, this checks only the controller and not the map.
     */
    private void updateChatMarker(ChatMessage chat) {
        Tracker.start();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        if (memberMarkerController == null) {
            return;
        }
        MemberMarker marker = memberMarkers.get(chat.getUserId());
        if (marker != null) {
            memberMarkerController.updateChat(marker, chat);
        }
    }

    /**
     * When online, it sends the message text as TEXT through GroupApi, and ChatSendCallback
     * receives the fragment and the message. When offline, it marks the message FAIL on a Realm
     * worker thread and then redraws the chat panel from all the maps on the UI thread.
     */
    private void sendChat(final ChatMessage chat, boolean online) {
        if (online) {
            GroupApi.sendChat(currentUser, Boolean.valueOf(false), ChatType.TEXT, chat.getText(), null, new ChatSendCallback(this, chat));
        } else {
            // mark the message as failed and refresh the chat panel
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    chat.setState(SendState.FAIL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatPanel.update(memberMap.values(), chatMap.values(), pinMap, drawingMap,
                                    routeMap, postMap);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Paints a 500x500 bitmap: a translucent sector for speed cameras, and a full circle for
     * danger and audio guide points. It then places the bitmap as a ground overlay centered on the
     * pin. The overlay's width and height are twice the range, so the bitmap spans the diameter; a
     * range of 150 gives 300.
     */
    private void drawPinRange(PointModel pin) {
        if (map != null && pin != null && pin.getLatLng() != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.dw_primary));
            Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            boolean isSpeedCam = pin instanceof SpeedCamPoint;
            int range = 0;
            if (isSpeedCam) {
                SpeedCamPoint speedCam = (SpeedCamPoint) pin;
                range = speedCam.getRange();
                float[] arc = SpeedCamPoint.getArcAngles(speedCam.getDirection());
                // shift by 90 degrees so the arc starts from north
                float startAngle = arc[0] - 90.0F < 0.0F ? arc[0] + 270.0F : arc[0] - 90.0F;
                float sweepAngle = arc[1];
                // Alpha 102 is about 40% of 255. The circles below use 51, about 20%.
                paint.setAlpha(102);
                // Moving the origin to the bitmap center lets the arc's rectangle span -250 to 250
                // and fill the bitmap.
                canvas.translate(250.0F, 250.0F);
                canvas.drawArc(new RectF(-250.0F, -250.0F, 250.0F, 250.0F), startAngle, sweepAngle, true, paint);
            } else if (pin instanceof DangerPoint) {
                range = ((DangerPoint) pin).getRadius();
                paint.setAlpha(51);
                canvas.drawCircle(250.0F, 250.0F, 250.0F, paint);
            } else if (pin instanceof AudioGuidePoint) {
                range = ((AudioGuidePoint) pin).getRadius();
                paint.setAlpha(51);
                canvas.drawCircle(250.0F, 250.0F, 250.0F, paint);
            }
            // Other pin types, and zero or negative sizes, recycle the bitmap and leave any
            // existing overlay in place.
            if (range <= 0) {
                bitmap.recycle();
                return;
            }
            // Clears the previous overlay first, so mapOverlay2 refers to the only range overlay.
            removeRangeOverlay();
            MapProvider m = map;
            GroundOverlayOptions options = new GroundOverlayOptions();
            options.anchor(0.5F, 0.5F);
            LatLng2 position = pin.getLatLng();
            float size = range * 2;
            options.position(position, size, size);
            options.image(BitmapDescriptorFactory.fromBitmap(bitmap));
            mapOverlay2 = m.addGroundOverlay(options);
        }
    }

    /**
     * Removes the pin from pinMap, the map view, the detail display and the pin list, in that
     * order.
     */
    private void removePin(PointModel pin, boolean update) {
        Tracker.start();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        pinMap.remove(Long.valueOf(pin.getId()));
        removePinView(pin, update);
        hidePinDetail(pin);
        pinListController.remove(pin);
    }

    /**
     * New sectors go to the front of the list. The zoom button scales in only when it is not
     * already visible and hasPendingItems reports something pending.
     */
    private void addPendingPins(ArrayList<PinSector> sectors) {
        pendingPins.addAll(0, sectors);
        if (zoomButton.getVisibility() != View.VISIBLE && hasPendingItems()) {
            scaleInView(zoomButton);
        }
    }

    /**
     * Uploads entries one at a time, each completion starting the next. Progress is (progressBase
     * + percent) * 90 / total, with progressBase growing by 100 per finished file. With three
     * files and total 300, the second file at 50% gives (100 + 50) * 90 / 300 = 45. The last tenth
     * is left for submission.
     */
    private void uploadEntries(final ArrayList<Entry> entries, final int index, final int progressBase, final int total) {
        Tracker.start();
        // An empty list skips uploading and goes straight to submitEntries.
        if (entries.size() == 0) {
            submitEntries(entries, 0, 0, entries.size());
            return;
        }
        final Entry entry = entries.get(index);
        FileUploader.upload(requireContext(), entry.data.getPath(), new UploadCallback() {
            @Override
            public void onProgress(int percent) {
                Tracker.start();
                updateProgress((progressBase + percent) * 90 / total);
            }

            @Override
            public void onComplete(ApiError error, File file, CachedFile uploaded) {
                Tracker.start();
                // Results that arrive after the fragment is detached are dropped and end the
                // chain.
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    entry.caption = uploaded.getUrl();
                    if (index < entries.size() - 1) {
                        uploadEntries(entries, index + 1, progressBase + 100, total);
                    } else {
                        submitEntries(entries, 0, 0, entries.size());
                    }
                } else {
                    // Any failure stops the chain, so later entries are not uploaded, and the
                    // loading dialog gives way to an error dialog.
                    dismissLoading();
                    ErrorDialogs.show(requireContext(),
                            getString(R.string.msg_edit_group_pin_failed), error);
                }
            }
        });
    }

    /**
     * Sets or clears bit 0x20 in mapFlags, for example 1 becomes 0x21 and back again, without
     * touching the other bits. It then tells the map, when there is one, and swaps the location
     * button icon according to isNorthUp.
     */
    private void setNorthUp(boolean northUp) {
        Tracker.start();
        int flags = mapFlags;
        mapFlags = northUp ? flags | 0x20 : flags & ~0x20;
        MapProvider m = map;
        if (m != null) {
            m.setNorthUp(northUp);
        }
        locationButton.setImageResource(isNorthUp() ? R.drawable.icon_img_north_niddie
                : R.drawable.icon_img_my_position);
    }

	/**
	 * Set by launch before the fragment is shown.
	 */
	UserItem currentGroup;
    GroupLocation currentUser;
    private boolean canEdit;
    private boolean canChat;
    /**
     * May be null; the methods above check it before use.
     */
    MapProvider map;
    private PieProgressDialog loadingDialog;
    private ResponsiveScaler colorDialogHelper;
    private PinInfoDialog pinInfoView;
    private PinInfoDialog pinDialog;
	private ImageView searchButton;
	private ImageView locationButton;
	private ImageView zoomButton;
	private ImageView footerImageView;
	private ImageView overlayIcon;
	private DrawingToolBarPopup routeController;
	private MemberMarkerController memberMarkerController;
	private View headerView;
	private View footerView;
	/**
	 * The single range overlay that drawPinRange adds and that is cleared before a new one is
	 * drawn.
	 */
	private MapOverlay mapOverlay2;
	private PinListController pinListController;
	private RelativeLayout bottomBarLayout;
	private FNMapView mapView;
	GroupPinSlidingUpPanel pinPanel;
	GroupMediaSlidingUpPanel mediaPanel;
	private Member selectedMember;
	GroupBottomChatPanel chatPanel;
	private GroupManager groupManager = GroupManager.getInstance();
	private AccountManager accountManager = AccountManager.getInstance();
	private GpsManager gpsManager = GpsManager.getInstance();
	AppUtils appUtils = AppUtils.getInstance();
	private CardManager cardManager = CardManager.getInstance();
	/**
	 * Keyed by member id; it also supplies the author names in openChatPhotosAlbum.
	 */
	HashMap<Long, Member> memberMap = new HashMap<>();
	HashMap<Long, PointModel> pinMap = new HashMap<>();
	HashMap<Long, ChatMessage> chatMap = new HashMap<>();
	HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
	HashMap<Long, Route> routeMap = new HashMap<>();
	HashMap<Long, Post> postMap = new HashMap<>();
	private HashMap<Long, MemberMarker> memberMarkers = new HashMap<>();
	/**
	 * Sectors waiting to be shown, newest batch first; whether it is empty decides the zoom
	 * button's visibility.
	 */
	private ArrayList<PinSector> pendingPins = new ArrayList<>();
	/**
	 * Starts with bit 0x20 clear, so north-up is off until setNorthUp(true).
	 */
	int mapFlags = 1;
	/**
	 * A null focus id means nothing of that kind is to be focused.
	 */
	private Long focusPinId = null;
	private Long focusRouteId = null;
	private Long focusDrawingId = null;
	private Long focusChatId = null;

}
