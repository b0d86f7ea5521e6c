/*
 * Arranges up to four live camera views and an optional map panel inside one RelativeLayout,
 * sizing them for the device orientation and the chosen map mode. A FrameLayout tagged "tag_map"
 * holds the map and its scale, clear and follow buttons. It is added first, and camera views are
 * inserted ahead of it, so it stays the last child and draws over them. Adding or removing a
 * camera, swapping the map view or mode, and each change in laid-out size all end in updateLayout,
 * which rewrites every child's size and margins from the current width and height. Camera taps
 * become index-based callbacks, and map button taps go to a MapModeListener.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.camera.StatusLayout;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraView;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.map.widget.impl.MapViewListener;

import app.pose.MotionInput.PlayerEvent;

import java.util.ArrayList;

public class LiveGroupLayout extends RelativeLayout {
    /**
     * Last measured width seen by onMeasure; together with lastHeight it decides whether a
     * relayout gets posted.
     */
    private int lastWidth;

    /**
     * HALF shares the screen with the cameras (bottom half in portrait, right half in landscape),
     * FULL covers the whole layout, MINI floats a half-transparent box at the right edge, and HIDE
     * sets the map GONE.
     */
    public static enum MapMode {
	MAP_HALF, MAP_FULL, MAP_MINI, MAP_HIDE;
    };

    private int lastHeight;
    /**
     * Size that updateLayout last ran with; the posted runnable compares against it so a relayout
     * only follows a real change in laid-out size.
     */
    private int laidOutWidth, laidOutHeight;

    /**
     * Starts hidden; updateLayout reads it on every pass and setMapViewMode is the only method
     * that writes it.
     */
    private MapMode mapMode = MapMode.MAP_HIDE;
    /**
     * The one child every layout loop skips, recognised by its "tag_map" tag; it holds the map
     * view at index 0 with the three buttons drawn above it.
     */
    private FrameLayout mapContainer;
    /**
     * Map currently inside mapContainer, or null; replaced through setMapView.
     */
    private MapView2 mapView;
    /**
     * All three stay GONE until a non-null MapModeListener is set.
     */
    private ImageView scaleButton, clearButton, followButton;

    /**
     * Current camera callback; the anonymous handlers read this field when an event fires instead
     * of capturing a value.
     */
    private CameraViewClickListener cameraViewClickListener;

    /**
     * Values handed to MapView2.setMyLocationType by the follow button cycle and by the drag
     * handler below.
     */
    private int locationTypeNone = 0, locationTypeFollow = 1,
		locationTypeCompass = 2;

    /**
     * Receives mode, dashboard and clear callbacks; whether it is null also decides if the map
     * buttons are shown.
     */
    private MapModeListener mapModeListener;

    /**
     * Registered on the map while the follow button is in s1 or s2. A drag forces the button to
     * s3, sets location type none and unregisters this listener, so later drags are ignored until
     * the button is tapped again.
     */
    private MapViewListener mapViewListener = new MapViewListener() {
	@Override
	public void onMapDragged() {
	    followButton.setImageResource(DrawableIds.mc_map_btn_follow_s3);
	    followButton.setTag(DrawableIds.mc_map_btn_follow_s3);
	    if (mapView != null) {
		mapView.setMyLocationType(locationTypeNone);
		mapView.setOnMapViewListener(null);
	    }
	}

	// Taps on the map itself are ignored.
	@Override
	public void onMapClicked() {
	}
    };

    /**
     * Every constructor builds the map container at once, so it is child 0 before any camera view
     * arrives.
     */
    public LiveGroupLayout(Context context) {
	super(context);
	initViews();
    }

    public LiveGroupLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
	initViews();
    }

    public LiveGroupLayout(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initViews();
    }

    /**
     * The follow button's state lives in its tag as a drawable id; this unboxes it for comparison
     * with the DrawableIds constants.
     */
    private int getButtonTag(ImageView imageView) {
	return (Integer) imageView.getTag();
    }

    /**
     * Builds the map container with three 120-pixel buttons: scale at the top end, follow at the
     * top start, and clear at the start 140 px down. Follow's 5 px top margin plus its 120 px
     * height ends at 125, so clear sits 15 px below it. The map view is added later by setMapView.
     */
    private void initViews() {
	mapContainer = new FrameLayout(getContext());

	// intiialize scale button on the top right of map //
	scaleButton = new ImageView(getContext());
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 120);
	params.gravity = Gravity.END;
	params.setMargins(5, 5, 5, 5);
	scaleButton.setLayoutParams(params);
	scaleButton.setImageResource(DrawableIds.mc_map_btn_scale);
	scaleButton.setVisibility(View.GONE);

	mapContainer.addView(scaleButton);
	// End of initialize scale button //

	// intiialize Clear button //
	clearButton = new ImageView(getContext());
	params = new FrameLayout.LayoutParams(120, 120);
	params.gravity = Gravity.START;
	params.setMargins(5, 140, 5, 5);
	clearButton.setLayoutParams(params);
	clearButton.setImageResource(DrawableIds.mc_map_but_clear);
	clearButton.setVisibility(View.GONE);

	mapContainer.addView(clearButton);
	// End intiialize Clear button //

	// intiialize follow button //
	followButton = new ImageView(getContext());
	params = new FrameLayout.LayoutParams(120, 120);
	params.gravity = Gravity.START;
	params.setMargins(5, 5, 5, 5);
	followButton.setLayoutParams(params);
	followButton.setImageResource(DrawableIds.mc_map_btn_follow_s1);
	followButton.setTag(DrawableIds.mc_map_btn_follow_s1);
	followButton.setVisibility(View.GONE);
	followButton.setTag(DrawableIds.mc_map_btn_follow_s1);
	mapContainer.addView(followButton);
	// End intiialize follow button //

	mapContainer.setTag("tag_map");
	// Added without params, so it gets RelativeLayout's default params, which updateLayout later
	// casts and edits in place.
	addView(mapContainer);
    }

    /**
     * Sizes the map container and every camera child from getWidth and getHeight. These are 0
     * before the first layout, so a call that early yields zero-sized cells until the pass posted
     * from onMeasure repeats it with the real size. Cameras are placed only through topMargin and
     * leftMargin from the top-left corner. Their cell pattern depends on orientation, mapMode and
     * the camera count.
     */
    private void updateLayout() {
	// Any orientation other than portrait, including square or undefined, takes the landscape
	// branch.
	int deviceOrientation = getResources().getConfiguration().orientation;

	if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
	    // The dashboard callback is reported to mapModeListener whenever one is set.
	    setLocationAndSpeedDashboardVisibility(mapMode);

	    // Map fills the bottom half. Clearing RIGHT and CENTER_VERTICAL undoes rules an earlier
	    // MINI pass may have left, since the same params object is reused between modes.
	    if (mapMode == MapMode.MAP_HALF) {
		RelativeLayout.LayoutParams mapLayoutParams = (LayoutParams) mapContainer.getLayoutParams();
		mapLayoutParams.addRule(ALIGN_PARENT_RIGHT, 0);
		mapLayoutParams.addRule(CENTER_VERTICAL, 0);
		mapLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		mapLayoutParams.width = LayoutParams.MATCH_PARENT;
		mapLayoutParams.height = getHeight() / 2;
		mapContainer.setLayoutParams(mapLayoutParams);
		mapContainer.setAlpha(1f);
		mapContainer.setVisibility(View.VISIBLE);

		// count is the camera's position among non-map children; cameraViewIndex is the camera
		// total, which holds only while there is exactly one map child.
		int count = 0;

		int cameraViewIndex = getChildCount() - 1;

		for (int i = 0; i < getChildCount(); i++) {
		    View view = getChildAt(i);
		    Object object = view.getTag();

		    // Ignore map //
		    if (object == null || !object.equals("tag_map")) {} else {
			continue;
		    }
		    // End of Ignore map //

		    RelativeLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

		    // Cameras share the top half. On 1080x1920 with three cameras, camera 0 is 1080x480 at
		    // top 0, cameras 1 and 2 are 540x480 at top 480 with left 0 and 540, and the map
		    // starts at 960.
		    if (cameraViewIndex == 1) {
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = getHeight() / 2;
		    } else if (cameraViewIndex == 2) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = LayoutParams.MATCH_PARENT;
			    // Integer division truncates: a height of 1921 gives 480-pixel rows, leaving one
			    // pixel unused.
			    layoutParams.height = getHeight() / 4;
			} else if (count == 1) {
			    layoutParams.topMargin = getHeight() / 4;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = LayoutParams.MATCH_PARENT;
			    layoutParams.height = getHeight() / 4;
			}
		    } else if (cameraViewIndex == 3) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = LayoutParams.MATCH_PARENT;
			    layoutParams.height = getHeight() / 4;
			} else if (count == 1) {
			    layoutParams.topMargin = getHeight() / 4;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 4;
			} else if (count == 2) {
			    layoutParams.topMargin = getHeight() / 4;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 4;
			}
		    } else if (cameraViewIndex == 4) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 4;
			} else if (count == 1) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 4;
			} else if (count == 2) {
			    layoutParams.topMargin = getHeight() / 4;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 4;
			} else if (count == 3) {
			    layoutParams.topMargin = getHeight() / 4;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 4;
			}
		    }

		    // Reassigning the params requests a new layout. With more than four cameras no branch
		    // matches and the child keeps its previous geometry.
		    view.setLayoutParams(layoutParams);
		    count++;
		}
	    } else {
		// Outside HALF the cameras take the whole area, and a visible map sits on top of them
		// because it is the last child.
		if (mapMode == MapMode.MAP_HIDE) {
		    mapContainer.setVisibility(View.GONE);
		} else if (mapMode == MapMode.MAP_FULL) {
		    RelativeLayout.LayoutParams mapLayoutParams = (LayoutParams) mapContainer.getLayoutParams();
		    mapLayoutParams.width = LayoutParams.MATCH_PARENT;
		    mapLayoutParams.height = LayoutParams.MATCH_PARENT;
		    mapContainer.setLayoutParams(mapLayoutParams);
		    mapContainer.setAlpha(1f);
		    mapContainer.setVisibility(View.VISIBLE);
		} else if (mapMode == MapMode.MAP_MINI) {
		    RelativeLayout.LayoutParams mapLayoutParams = (LayoutParams) mapContainer.getLayoutParams();
		    mapLayoutParams.addRule(ALIGN_PARENT_BOTTOM, 0);
		    mapLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		    mapLayoutParams.addRule(CENTER_VERTICAL);
		    mapLayoutParams.width = 2 * getWidth() / 3;
		    mapLayoutParams.height = mapLayoutParams.width * 3 / 4;
		    mapContainer.setLayoutParams(mapLayoutParams);
		    mapContainer.setAlpha(0.5f);
		    mapContainer.setVisibility(View.VISIBLE);
		}

		int count = 0;

		int cameraViewIndex = getChildCount() - 1;

		for (int i = 0; i < getChildCount(); i++) {
		    View view = getChildAt(i);
		    Object object = view.getTag();

		    // Ignore map //
		    if (object == null || !object.equals("tag_map")) {} else {
			continue;
		    }
		    // End of Ignore map //

		    RelativeLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

		    // With nothing sharing the space, one camera fills everything, two stack as halves,
		    // three put one full-width row over two halves, and four form a 2x2 grid.
		    if (cameraViewIndex == 1) {
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.MATCH_PARENT;
		    } else if (cameraViewIndex == 2) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = LayoutParams.MATCH_PARENT;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 1) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = LayoutParams.MATCH_PARENT;
			    layoutParams.height = getHeight() / 2;
			}
		    } else if (cameraViewIndex == 3) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = LayoutParams.MATCH_PARENT;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 1) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 2) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			}
		    } else if (cameraViewIndex == 4) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 1) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 2) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 3) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			}
		    }

		    view.setLayoutParams(layoutParams);
		    count++;
		}
	    }
	} else {
	    // Map takes the right half and the cameras pack into the left half, so cell widths become
	    // quarters of the full width. Unlike portrait, this branch sends no dashboard visibility
	    // callback.
	    if (mapMode == MapMode.MAP_HALF) {
		RelativeLayout.LayoutParams mapLayoutParams = (LayoutParams) mapContainer.getLayoutParams();
		// Clears the portrait HALF and MINI vertical rules before pinning the map to the right
		// edge.
		mapLayoutParams.addRule(CENTER_VERTICAL, 0);
		mapLayoutParams.addRule(ALIGN_PARENT_BOTTOM, 0);
		mapLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		mapLayoutParams.width = getWidth() / 2;
		mapLayoutParams.height = LayoutParams.MATCH_PARENT;
		mapContainer.setLayoutParams(mapLayoutParams);
		mapContainer.setAlpha(1f);
		mapContainer.setVisibility(View.VISIBLE);

		int count = 0;

		int cameraViewIndex = getChildCount() - 1;

		for (int i = 0; i < getChildCount(); i++) {
		    View view = getChildAt(i);
		    Object object = view.getTag();

		    // Ignore map //
		    if (object == null || !object.equals("tag_map")) {} else {
			continue;
		    }
		    // End of Ignore map //

		    RelativeLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

		    // On 1920x1080 with four cameras each cell is 480x540 inside x 0 to 960, while the map
		    // covers 960 to 1920.
		    if (cameraViewIndex == 1) {
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			layoutParams.width = getWidth() / 2;
			layoutParams.height = LayoutParams.MATCH_PARENT;
		    } else if (cameraViewIndex == 2) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 1) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			}
		    } else if (cameraViewIndex == 3) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 1) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 4;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 2) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = getWidth() / 4;
			    layoutParams.width = getWidth() / 4;
			    layoutParams.height = getHeight() / 2;
			}
		    } else if (cameraViewIndex == 4) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 4;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 1) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = getWidth() / 4;
			    layoutParams.width = getWidth() / 4;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 2) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 4;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 3) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = getWidth() / 4;
			    layoutParams.width = getWidth() / 4;
			    layoutParams.height = getHeight() / 2;
			}
		    }

		    view.setLayoutParams(layoutParams);
		    count++;
		}
	    } else {
		if (mapMode == MapMode.MAP_HIDE) {
		    mapContainer.setVisibility(View.GONE);
		} else if (mapMode == MapMode.MAP_FULL) {
		    RelativeLayout.LayoutParams mapLayoutParams = (LayoutParams) mapContainer.getLayoutParams();
		    mapLayoutParams.width = LayoutParams.MATCH_PARENT;
		    mapLayoutParams.height = LayoutParams.MATCH_PARENT;
		    mapContainer.setLayoutParams(mapLayoutParams);
		    mapContainer.setAlpha(1f);
		    mapContainer.setVisibility(View.VISIBLE);
		} else if (mapMode == MapMode.MAP_MINI) {
		    RelativeLayout.LayoutParams mapLayoutParams = (LayoutParams) mapContainer.getLayoutParams();
		    mapLayoutParams.addRule(ALIGN_PARENT_BOTTOM, 0);
		    mapLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		    mapLayoutParams.addRule(CENTER_VERTICAL);
		    // Narrower than in portrait at two fifths of the width: 1920 wide gives a 768x576 box.
		    mapLayoutParams.width = 2 * getWidth() / 5;
		    mapLayoutParams.height = mapLayoutParams.width * 3 / 4;
		    mapContainer.setLayoutParams(mapLayoutParams);
		    mapContainer.setAlpha(0.5f);
		    mapContainer.setVisibility(View.VISIBLE);
		}

		int count = 0;

		int cameraViewIndex = getChildCount() - 1;

		for (int i = 0; i < getChildCount(); i++) {
		    View view = getChildAt(i);
		    Object object = view.getTag();

		    // Ignore map //
		    if (object == null || !object.equals("tag_map")) {} else {
			continue;
		    }
		    // End of Ignore map //

		    RelativeLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

		    // Same grid as the portrait full-area case except that two cameras sit side by side
		    // instead of stacked.
		    if (cameraViewIndex == 1) {
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.MATCH_PARENT;
		    } else if (cameraViewIndex == 2) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = LayoutParams.MATCH_PARENT;
			} else if (count == 1) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = LayoutParams.MATCH_PARENT;
			}
		    } else if (cameraViewIndex == 3) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = LayoutParams.MATCH_PARENT;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 1) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 2) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			}
		    } else if (cameraViewIndex == 4) {
			if (count == 0) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 1) {
			    layoutParams.topMargin = 0;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 2) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = 0;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			} else if (count == 3) {
			    layoutParams.topMargin = getHeight() / 2;
			    layoutParams.leftMargin = getWidth() / 2;
			    layoutParams.width = getWidth() / 2;
			    layoutParams.height = getHeight() / 2;
			}
		    }

		    view.setLayoutParams(layoutParams);
		    count++;
		}
	    }
	}
    }

    /**
     * Reports the dashboard as visible in every mode but MAP_FULL; does nothing while no listener
     * is set.
     */
    private void setLocationAndSpeedDashboardVisibility(MapMode mapMode) {
	if (mapModeListener != null) {
	    mapModeListener.onDashboardVisibilityChanged(mapMode == MapMode.MAP_FULL ? false : true);
	}
    }

    /**
     * Inserts a camera ahead of the map container, up to four cameras: with four already present
     * it returns and the view is not added. A position past the camera range is clamped to the
     * map's index, so with two cameras (three children) position 7 becomes 2. Insertion shifts
     * indices, so every camera's handler is rebound when a listener exists.
     */
    public void addCameraView(int position, final StatusLayout statusLayout) {
	int cameraViewIndex = getChildCount() - 1;
	if (cameraViewIndex > 3) {return;}

	addView(statusLayout, position > getChildCount() - 1 ? getChildCount() - 1 : position);
	if (cameraViewClickListener != null) {
	    for (int i = 0; i < getChildCount(); i++) {
		View view = getChildAt(i);

		Object object = view.getTag();

		// Ignore map //
		if (object == null || !object.equals("tag_map")) {} else {
		    continue;
		}
		// End of Ignore map //

		final int x = i;
		// 360 live players get a PlayerEvent instead of a click listener; each motion event they
		// report is passed on as a camera click with that index.
		if (view instanceof RemoteCameraView
			&& ((RemoteCameraView) view).getPlayerType() == FNPlayerView.PlayerType.PLAYER_360_LIVE) {
		    final View player = view;
		    ((RemoteCameraView) view).setOptions(new PlayerEvent() {
			@Override
			public void onMotionEvent(MotionEvent event) {
			    cameraViewClickListener.onCameraViewClick(player, x);
			}
		    });
		    continue;
		}
		view.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View view) {
			cameraViewClickListener.onCameraViewClick(view, x);
		    }
		});
	    }
	}

	// Re-grids all cameras for the new count.
	updateLayout();
    }

    /**
     * Appends after the existing cameras, just before the map container.
     */
    public void addCameraView(StatusLayout statusLayout) {
	addCameraView(getChildCount() - 1, statusLayout);
    }

    /**
     * Swaps the map inside the container, putting the new one at index 0 so the buttons stay drawn
     * above it, and hooks the drag listener. It then applies the given mode and relays out.
     * Passing null only removes the current map.
     */
    public void setMapView(MapView2 mapView, MapMode mapMode) {
	if (this.mapView != null) {
	    mapContainer.removeView(this.mapView);
	}
	this.mapView = mapView;

	// set on map view listener - when dragged, both follow location and compass icon should reset. //
	if (mapView != null) {
	    mapContainer.addView(mapView, 0);
	    mapView.setOnMapViewListener(mapViewListener);
	}
	setMapViewMode(mapMode);
    }

    /**
     * Rebinding after removal renumbers the remaining cameras, so reported positions run
     * contiguously from 0 again.
     */
    public void removeCameraView(StatusLayout statusLayout) {
	removeView(statusLayout);
	if (cameraViewClickListener != null) {
	    setOnCameraViewClickListener(cameraViewClickListener);
	}
	updateLayout();
    }

    /**
     * Collects only StatusLayout children in child order, which leaves the map container out; a
     * new list is built on each call.
     */
    public ArrayList<StatusLayout> getCameraViewList() {
	ArrayList<StatusLayout> statusLayouts = new ArrayList<StatusLayout>();

	for (int i = 0; i < getChildCount(); i++) {
	    View view = getChildAt(i);
	    if (view instanceof StatusLayout) {
		statusLayouts.add((StatusLayout) view);
	    }
	}

	return statusLayouts;
    }

    public MapMode getMapViewMode() {
	return mapMode;
    }

    /**
     * Only a change in measured size schedules work, and the work runs after the layout pass, once
     * getWidth and getHeight hold the final size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	int newWidth = getMeasuredWidth();
	int newHeight = getMeasuredHeight();

	if (lastWidth != newWidth || lastHeight != newHeight) {
	    lastWidth = newWidth;
	    lastHeight = newHeight;

	    // run final measured (updated) width and height //
	    Runnable runnable = new Runnable() {
		@Override
		public void run() {
		    // Runs once per change of the laid-out size: a RelativeLayout parent measures this view
		    // twice a pass at two heights, and updateLayout's own relayout must not start the
		    // next round.
		    if (getWidth() != laidOutWidth || getHeight() != laidOutHeight) {
			laidOutWidth = getWidth();
			laidOutHeight = getHeight();
			updateLayout();
		    }
		}
	    };

	    // Posting moves updateLayout, which edits child params, out of the measure pass into a
	    // later message.
	    post(runnable);
	}
    }

    /**
     * Stores the mode and relays out at once. It does not call onMapModeChanged, though a portrait
     * pass still reports dashboard visibility.
     */
    public void setMapViewMode(MapMode mapMode) {
	this.mapMode = mapMode;

	updateLayout();
    }

    /**
     * Rebinds every camera with its current child index; null clears both the click listeners and
     * the 360 player options. The handlers read the field assigned at the end rather than the
     * parameter, so an event goes to whichever listener was set last.
     */
    public void setOnCameraViewClickListener(final CameraViewClickListener cameraViewClickListener) {
	for (int i = 0; i < getChildCount(); i++) {
	    final View view = getChildAt(i);

	    Object object = view.getTag();

	    // Ignore map //
	    if (object == null || !object.equals("tag_map")) {} else {
		continue;
	    }
	    // End of Ignore map //

	    if (view instanceof RemoteCameraView) {
		final RemoteCameraView remoteCameraView = (RemoteCameraView) view;

		// Only 360 live players get options; other RemoteCameraViews fall through to an ordinary
		// click listener.
		if (remoteCameraView.getPlayerType() == FNPlayerView.PlayerType.PLAYER_360_LIVE) {
		    final int x = i;

		    remoteCameraView.setOptions(cameraViewClickListener == null ? null : new PlayerEvent() {
			@Override
			public void onMotionEvent(MotionEvent event) {
			    LiveGroupLayout.this.cameraViewClickListener.onCameraViewClick(view, x);
			}
		    });

		    continue;
		}
	    }

	    final int x = i;

	    view.setOnClickListener(cameraViewClickListener == null ? null : new OnClickListener() {
		@Override
		public void onClick(View view) {
		    LiveGroupLayout.this.cameraViewClickListener.onCameraViewClick(view, x);
		}
	    });
	}

	this.cameraViewClickListener = cameraViewClickListener;
    }

    /**
     * Wires the scale, clear and follow buttons to the listener and shows them only when it is
     * non-null. The scale button does not change mapMode itself. It reports the mode currently in
     * effect and re-sends dashboard visibility, leaving any change of mode to the callback.
     */
    public void setOnMapModeClickListener(final MapModeListener mapModeListener) {
	scaleButton.setOnClickListener(mapModeListener == null ? null : new OnClickListener() {
	    @Override
	    public void onClick(View view) {
		LiveGroupLayout.this.mapModeListener.onMapModeChanged(mapMode);

		setLocationAndSpeedDashboardVisibility(mapMode);
	    }
	});
	scaleButton.setVisibility(mapModeListener != null ? View.VISIBLE : View.GONE);

	this.mapModeListener = mapModeListener;

	// Intialize button clear //
	clearButton.setOnClickListener(mapModeListener == null ? null : new OnClickListener() {
	    @Override
	    public void onClick(View view) {
		LiveGroupLayout.this.mapModeListener.onClearClicked();
	    }
	});
	clearButton.setVisibility(mapModeListener != null ? View.VISIBLE : View.GONE);
	// End of Intialize button clear //

	followButton.setOnClickListener(mapModeListener == null ? null : new OnClickListener() {
	    @Override
	    public void onClick(View view) {
		// button state (tag) has 3 states which has image declared. s1, s2 or s3 //

		// s1 state to s2 state //
		if (getButtonTag(followButton) == DrawableIds.mc_map_btn_follow_s1) {
		    followButton.setImageResource(DrawableIds.mc_map_btn_follow_s2);
		    followButton.setTag(DrawableIds.mc_map_btn_follow_s2);
		    if (mapView == null) {return;}
		    mapView.setMyLocationType(locationTypeCompass);
		    mapView.setOnMapViewListener(mapViewListener);
		} else if (getButtonTag(followButton) == DrawableIds.mc_map_btn_follow_s2) {
		    followButton.setImageResource(DrawableIds.mc_map_btn_follow_s3);
		    followButton.setTag(DrawableIds.mc_map_btn_follow_s3);
		    if (mapView == null) {return;}
		    mapView.setMyLocationType(locationTypeNone);
		    mapView.setOnMapViewListener(null);
		} else if (getButtonTag(followButton) == DrawableIds.mc_map_btn_follow_s3) {
		    followButton.setImageResource(DrawableIds.mc_map_btn_follow_s1);
		    followButton.setTag(DrawableIds.mc_map_btn_follow_s1);
		    if (mapView == null) {return;}
		    mapView.setMyLocationType(locationTypeFollow);
		    mapView.setOnMapViewListener(mapViewListener);
		}
	    }
	});
	followButton.setVisibility(mapModeListener != null ? View.VISIBLE : View.GONE);
    }

    /**
     * position is the index of the view among this layout's children, which matches its place
     * among the cameras.
     */
    public interface CameraViewClickListener {
	void onCameraViewClick(View view, int position);
    }

    /**
     * onMapModeChanged gets the mode in effect when the scale button is tapped,
     * onDashboardVisibilityChanged gets false only for MAP_FULL, and onClearClicked fires on each
     * tap of the clear button.
     */
    public interface MapModeListener {
	void onMapModeChanged(MapMode mapMode);

	void onDashboardVisibilityChanged(boolean visible);

	void onClearClicked();
    }
}
