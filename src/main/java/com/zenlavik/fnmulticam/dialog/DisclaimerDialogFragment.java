/*
 * Shows the disclaimer layout in a styled DialogFragment over a transparent window background,
 * resizing its views with a ViewScaler. The checkbox row is hidden with INVISIBLE, so it keeps its
 * space in the layout. The accept button is the only control wired here, and it dismisses the
 * dialog.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.device.net.ViewScaler;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StyleRes;

public class DisclaimerDialogFragment extends DialogFragment {
	private Button acceptButton;
	private ViewScaler screenScaler;

	private LinearLayout checkLayout;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == IdRes.btn_accept) {
				DisclaimerDialogFragment.this.dismiss();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, StyleRes.mc_Disclaimer_Dialog);

		// Created in onCreate because onCreateView, which runs later, scales the inflated tree
		// with it.
		screenScaler = new ViewScaler(getActivity(), 1080, 1920, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 0x00000000 is fully transparent, so only the inflated layout's own background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		//inflate a new view based on a specific layout
		View view = inflater.inflate(LayoutRes.mc_fragment_disclaimer, container);
		screenScaler.scaleViewTree(view);

		checkLayout = (LinearLayout)view.findViewById(IdRes.ll_checkbox);
		acceptButton = (Button) view.findViewById(IdRes.btn_accept);

		checkLayout.setVisibility(View.INVISIBLE);

		acceptButton.setOnClickListener(clickListener);
		return view;
	}
}
