/*
 * Shows a help page for one live stream type, with a fixed title, numbered steps built from string
 * resources and an OK button that goes back. open stores the type on a new instance before handing
 * it to FragmentNavigator, and onCreateView reads that type to choose the steps. While the page is
 * built, the screen is forced to portrait and the action bar is hidden.
 */
package com.zenlavik.fnmulticam.livestream.teach;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.stream.LiveStream2.StreamType;

import app.device.net.ViewScaler;

public class LiveStreamTeachFragment extends PageFragment {
	/**
	 * liveType has to be set before the fragment is shown, since onCreateView reads it, and this
	 * method is the only place that sets it.
	 */
	public static void open(StreamType type, boolean replace) {
		LiveStreamTeachFragment fragment = new LiveStreamTeachFragment();

		fragment.liveType = type;

		FragmentNavigator.replace(fragment, replace);
	}

	private ViewScaler scaler;

	private TextView titleView;
	private TextView messageView;
	private Button okButton;

	private StreamType liveType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made once per fragment and applied to the inflated layout tree in onCreateView.
		scaler = new ViewScaler(getActivity(), 1080, 1920, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setLeftIcon(0, null);
		getActionBar().hideAllItems();
		getActionBar().hide();
		View layout = inflater.inflate(LayoutRes.mc_fragment_live_stream_teach, null);
		scaler.scaleViewTree(layout);

		titleView = layout.findViewById(IdRes.txt_title);
		messageView = layout.findViewById(IdRes.txt_message);
		okButton = layout.findViewById(IdRes.btn_determine);

		titleView.setText(getString(StringRes.fn_live_stream_help_title));
		titleView.setTextColor(getResources().getColor(ColorIds.mc_live_stream_teach_text));

		// YouTube gets three steps and Facebook two; for any other type the message view keeps
		// whatever the layout gives it. Each step is a numbered title line followed by its
		// message, with no newline after the last; for example Facebook yields 1.start title,
		// start message, 2.stop title and stop message on four lines.
		String message = "";
		if (liveType == StreamType.YOUTUBE_LIVE) {
			message += ("1." + getString(StringRes.fn_live_stream_help_live_hint_play_video_title)) + "\n"
					+ getString(StringRes.fn_live_stream_help_live_hint_play_video_message) + "\n";
			message += ("2." + getString(StringRes.fn_live_stream_help_live_hint_start_broadcast_title) + "\n")
					+ getString(StringRes.fn_live_stream_help_live_hint_start_broadcast_message) + "\n";
			message += ("3." + getString(StringRes.fn_live_stream_help_live_hint_stop_broadcast_title) + "\n")
					+ getString(StringRes.fn_live_stream_help_live_hint_stop_broadcast_message);
			messageView.setText(message);

		} else if (liveType == StreamType.FACEBOOK_LIVE) {
			message += ("1." + getString(StringRes.fn_live_stream_help_live_hint_start_broadcast_title) + "\n")
					+ getString(StringRes.fn_live_stream_help_live_hint_start_broadcast_message) + "\n";
			message += ("2." + getString(StringRes.fn_live_stream_help_live_hint_stop_broadcast_title) + "\n")
					+ getString(StringRes.fn_live_stream_help_live_hint_stop_broadcast_message);
			messageView.setText(message);
		}

		messageView.setTextColor(getResources().getColor(ColorIds.mc_live_stream_teach_text));

		okButton.setText(getString(StringRes.fn_live_stream_help_ok));
		okButton.setTextColor(getResources().getColor(ColorIds.mc_live_stream_teach_text));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK leaves the page through goBack, the same path as pressing back.
				goBack();
			}
		});

		return layout;
	}
}
