/*
 * Runs the start-up screen. It requests the runtime permissions the app needs, waits for location
 * access, then moves on to the tutorial or the live screen. onCreate asks for every missing
 * permission in one request. onCreateView shows only the logo while location is missing and posts
 * a check that moves on at once if both location permissions are already held.
 * onRequestPermissionsResult repeats that check and, on refusal, shows a dialog that either asks
 * again or moves on regardless; openNextScreen may first register a live stream from saved
 * preferences.
 */
package com.zenlavik.fnmulticam.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.device.net.ViewScaler;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.util.ArrayList;

/**
 * The LaunchFragment is the first screen when the app start.
 * Flow: LaunchFragment->LiveFragment
 *       LaunchFragment->TeachFragment
 */
public class LaunchFragment extends PageFragment {
	// UI
	private TextView nameText, messageText;	// Name and Message when all permission be granted
	private ImageView logoView, iconView;	// Logo and app icon

	/**
	 * Created in onCreate and used in onCreateView to scale the inflated layout.
	 */
	private ViewScaler layoutScaler;

	/* Screen Transition */
	public static void show(boolean addToBackStack) {
		FragmentNavigator.replace(new LaunchFragment(), addToBackStack);
	}

	/**
	 * Open the next screen
	 */
	private void openNextScreen() {
		// check whether the Broadcast ID and Rtmp Link are valid or not.
		String mBroadcastId = PreferenceHelper.getString("broadcast_id", null);
		// A stream is only registered when both the broadcast id and the RTMP link are saved; if
		// either is missing, the code goes straight to choosing the screen.
		String mRtmpLink = PreferenceHelper.getString("rtmp_link", null);
		if (mBroadcastId != null && mRtmpLink != null) {
			boolean live_stream_type_youtube =
					PreferenceHelper.getBoolean("live_stream_type_youtube", false);
			boolean live_stream_type_facebook =
					PreferenceHelper.getBoolean("live_stream_type_facebook", false);
			// YouTube wins when both type flags are true, and with neither flag set no stream is
			// created even though both values exist.
			if (live_stream_type_youtube) {
				LiveStreamManager.getInstance(getContext())
						.createStream(mBroadcastId, mRtmpLink, LiveStream2.StreamType.YOUTUBE_LIVE, "liveStreamTag")
						.setPublic(true);
			} else if (live_stream_type_facebook) {
				LiveStreamManager.getInstance(getContext())
						.createStream(mBroadcastId, mRtmpLink, LiveStream2.StreamType.FACEBOOK_LIVE, "liveStreamTag")
						.setPublic(true);
			}
		}

		PreferenceHelper.getBoolean("disclaimer_permanent", true);
		// first_enter defaults to true, so the tutorial shows on the first launch; the flag is
		// cleared before showing it, so later launches go to LiveFragment.
		if (PreferenceHelper.getBoolean("first_enter", true)) {
			PreferenceHelper.putBoolean("first_enter", false);

			TeachFragment.show(true);
		} else {
			LiveFragment.showLiveFragment(true);
		}
	}

	/**
	 * Permission Denied Dialog: lists the camera and location permissions,
	 * OK asks for the missing permissions again, Cancel goes on to the next screen.
	 */
	private void showPermissionDeniedDialog() {
		// The message always names both the camera and the GPS permission, whichever one is
		// actually missing.
		StringBuilder sb = new StringBuilder();
		sb.append("- ").append(getString(StringRes.fn_msg_need_camera_permission));
		sb.append("\n- ").append(getString(StringRes.fn_msg_need_gps_permission));

		MessageDialog dialog = new MessageDialog(getActivity());
		dialog.setTitle(StringRes.fn_msg_error_permission_denied)
			.setMessage(sb.toString())
			.setNegativeButton(StringRes.fn_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK rebuilds the list of missing permissions, this time including CAMERA, and
					// requests them again with code 0. The result comes back to
					// onRequestPermissionsResult, which may show this dialog again.
					ArrayList<String> permissions = new ArrayList<>();

                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }

                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }

                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
                    }

                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                    }

                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
                    }
                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
                    }

                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.INTERNET);
                    }

                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

					// When nothing is missing no request is made, so no result callback follows
					// from this button.
					if (permissions.size() != 0) {
						ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), 0);
					}
				}
			})
			.setPositiveButton(StringRes.fn_btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel moves on to the next screen even without location permission.
					openNextScreen();
				}
			})
			.setCancelable(false)
			.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Relies on logoView having been set in onCreateView, and picks the portrait or landscape
        // logo from the orientation now in effect.
        logoView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                DrawableIds.logo : DrawableIds.logo_land);
    }

    /**
	 * Activity or Fragment Living Cycle
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		layoutScaler = new ViewScaler(getActivity(), 1080, 1920, 0);

        /* Permission for running programs */
		ArrayList<String> permissions = new ArrayList<>();

        // Each permission not yet granted is collected so that one system request covers them all.
        // This list has CHANGE_WIFI_MULTICAST_STATE but not CAMERA, while the dialog's list has
        // the reverse.
        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        }

        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }

        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
        }

		// A request is only made when something is missing, and onRequestPermissionsResult does
		// not look at the request code 0.
		if (permissions.size() != 0) {
            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), 0);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The shared action bar is hidden while this screen is shown.
		getActionBar().hide();

    	View v = inflater.inflate(LayoutRes.mc_fragment_launch, null);
		/* Name and Message display when all permission granted */
		nameText = (TextView) v.findViewById(IdRes.txt_name);
		messageText = (TextView) v.findViewById(IdRes.txt_msg);
		logoView = (ImageView) v.findViewById(IdRes.img_logo);
		iconView = (ImageView) v.findViewById(IdRes.img_icon);

        /* Scale */
		layoutScaler.scaleViewTree(v);

		/* Permission for running programs */
		if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// While either location permission is missing only the logo is shown; the name, the
			// message and the icon stay hidden.
			nameText.setVisibility(View.GONE);
			messageText.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);

			BitmapFactory.Options options = new BitmapFactory.Options();

			// inJustDecodeBounds fills only outWidth and outHeight without allocating pixels. The
			// same options object is reused, so the second decode overwrites the bounds after
			// logoIsPortrait has been read.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), DrawableIds.logo, options);
			boolean logoIsPortrait = options.outHeight >= options.outWidth;

			BitmapFactory.decodeResource(getResources(), DrawableIds.logo_land, options);
			boolean logoIsLandscape = options.outHeight <= options.outWidth;

			/* Set orientation */
			if (logoIsPortrait && !logoIsLandscape) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (!logoIsPortrait && logoIsLandscape) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}

			// Shows the logo that matches the current orientation, and onConfigurationChanged
			// repeats this on rotation.
			logoView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
					DrawableIds.logo : DrawableIds.logo_land);
			logoView.setVisibility(View.VISIBLE);
		}

		/*
		 *  Open the next screen when the location permissions are already granted
		 */
		postDelayedToUi(new Runnable() {
            @Override
            public void run() {
            	// The check is posted with zero delay, so it runs after onCreateView returns; the
            	// activity test skips the work if the activity is gone or finishing by then.
            	if (getActivity() != null && !getActivity().isFinishing()) {
					// Only the two location permissions decide whether to move on, and the camera
					// refreshes below run either way.
					if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						openNextScreen();
					}

					CameraDevice.refreshLocalCamera();
					CameraDevice.refreshOtgCamera();
            	}
            }
        }, 0);

        return v;
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		/* Permission for running programs */
		if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			openNextScreen();
		} else {
			// If either location permission is still missing, the dialog is shown; its OK button
			// asks again and its Cancel button opens the next screen.
			showPermissionDeniedDialog();
		}
	}
}
