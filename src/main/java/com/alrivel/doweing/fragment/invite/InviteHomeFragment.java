/*
 * Shows the invite home screen: three buttons lead onward, and a list below shows users returned
 * by the searched-users query. The contacts button opens InviteContactsFragment, while the ID and
 * QR buttons both open InviteMemberQrFragment and differ only in its last flag. Each time the view
 * is created, loadInvitees clears the item list, fetches the users, sorts them by display name and
 * notifies the adapter. Tapping a listed user opens InviteMemberFragment with the group location
 * given to open(), and the adapter's more action reloads the list.
 */
package com.alrivel.doweing.fragment.invite;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.invite.contact.InviteMemberAdapter;
import com.alrivel.doweing.fragment.invite.contact.ListItem;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.data.callback.NodeListConsumer;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InviteHomeFragment extends BaseFragment {
	private ResponsiveScaler screenHelper;
	private RecyclerView recyclerView;
	private LinearLayout inviteMemberButton;
	private LinearLayout inviteByIdButton;
	private LinearLayout qrCodeButton;
	private LoadingDialog loadingDialog;
	/**
	 * Set by open() before display and passed to every screen opened from here.
	 */
	private GroupLocation user;
	private InviteMemberAdapter adapter;
	/**
	 * Handed to the adapter in onCreate; loadInvitees empties and refills it, then notifies the
	 * adapter.
	 */
	private ArrayList<ListItem> items = new ArrayList<>();
	private InviteMemberAdapter.Listener contactClickListener = new InviteMemberAdapter.Listener() {
		// Reloads the whole list from the server rather than appending more items.
		@Override
		public void onMoreClick() {
			loadInvitees();
		}

		@Override
		public void onMemberClick(int index, ListItem item) {
			// Only items carrying a user object respond; any other item is ignored.
			if (item.person != null) {
				InviteMemberFragment.open(InviteHomeFragment.this, 0, user, item.person);
			}
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Tracker.start();
			// Dispatches on the clicked view's id; an id matching none of the three buttons does
			// nothing.
			int id = v.getId();
			if (id == R.id.ll_invite_member) {
				InviteContactsFragment.open(false, user);
			} else if (id == R.id.ll_input_doweing_id) {
				InviteMemberQrFragment.open(false, user, false);
			} else if (id == R.id.ll_qrcode) {
				InviteMemberQrFragment.open(false, user, true);
			}
		}
	};

	public static void open(boolean transition, GroupLocation user) {
		InviteHomeFragment fragment = new InviteHomeFragment();

		fragment.user = user;

		FragmentNavigator.getInstance().show(fragment, transition);
	}

	/**
	 * Clears the list before the request so old entries are not kept next to the new results. The
	 * loading dialog stays open until the callback dismisses it on either outcome.
	 */
	private void loadInvitees() {
		items.clear();
		showLoading();
		CloudApi.querySearchedUsers(new NodeListConsumer() {
			@Override
			public void onDataReady(ApiError error, ArrayList<UserItem> resultList) {
				// On error the cleared list is shown and the loading dialog is dismissed.
				if (error != null) {
					adapter.notifyDataSetChanged();
					hideLoading();
					return;
				}
				for (UserItem invitee : resultList) {
					items.add(ListItem.createMemberWithPhoto(invitee.getDisplayName(),
							null,
							null,
							invitee.getPicture() != null ? invitee.getPicture().getRemoteUrl() : null,
							invitee));
				}
				// Orders by display name when both items carry a user, which every item added here
				// does; otherwise it reports the pair as equal.
				Collections.sort(items, new Comparator<ListItem>() {
					@Override
					public int compare(ListItem a, ListItem b) {
						if (a.person != null && b.person != null) {
							return a.person.getDisplayName().compareTo(b.person.getDisplayName());
						}
						return 0;
					}
				});
				adapter.notifyDataSetChanged();
				hideLoading();
			}
		});
	}

	/**
	 * A null loadingDialog means none is open. A second call while one is showing reuses it, and
	 * hideLoading resets the field so the next call opens a new dialog.
	 */
	private void showLoading() {
		Tracker.start();
		if (loadingDialog == null) {
			LoadingDialog dialog = new LoadingDialog(requireContext());
			dialog.show();
			loadingDialog = dialog;
		}
	}

	private void hideLoading() {
		Tracker.start();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter must exist before onCreateView, which calls loadInvitees and attaches it to
		// the list.
		super.onCreate(savedInstanceState);

		screenHelper = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
		// Initialize adapter
		adapter = new InviteMemberAdapter(requireContext(), items, screenHelper, contactClickListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			requireActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		FNActionBar actionBar = getActionBar();
		actionBar.reset();
		actionBar.setCoverColor(false, getResources().getColor(R.color.dw_white));
		actionBar.setAllowIndicatorShown(false);
		actionBar.setTitle(getString(R.string.title_invite_friend), getResources().getColor(R.color.dw_gray1), Gravity.CENTER, null);
		actionBar.setStartImage(R.drawable.btn_nav_arrow_left_75, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.start();
				finish();
			}
		});
		actionBar.show();

		View rootView = inflater.inflate(R.layout.fragment_group_invite_home, container, false);

		screenHelper.scaleTree(rootView);

		// Find views
		inviteMemberButton = rootView.findViewById(R.id.ll_invite_member);
		inviteByIdButton = rootView.findViewById(R.id.ll_input_doweing_id);
		qrCodeButton = rootView.findViewById(R.id.ll_qrcode);
		recyclerView = rootView.findViewById(R.id.rv_info);
		// Set listener
		inviteMemberButton.setOnClickListener(clickListener);
		inviteByIdButton.setOnClickListener(clickListener);
		qrCodeButton.setOnClickListener(clickListener);

		final GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 1);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return 1;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// Runs on every view creation, so returning to this screen fetches the list again.
		loadInvitees();

		return rootView;
	}
}
