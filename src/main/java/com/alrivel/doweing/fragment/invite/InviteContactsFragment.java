/*
 * Builds an invite list from the device address book. Once read-contacts access is granted, it
 * reads phone numbers and email addresses and sends them in batches to a user search. Matching
 * registered users are listed first, followed by the remaining contacts. Tapping a registered user
 * opens InviteMemberFragment, while tapping a plain contact starts an SMS or email invite carrying
 * a download message. displayItems holds everything given to the adapter, contactItems holds
 * address-book entries, and emails and phoneNumbers are the search keys, all filled by
 * refreshContacts and loadContacts. A search field narrows what is shown by name without altering
 * displayItems.
 */
package com.alrivel.doweing.fragment.invite;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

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
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InviteContactsFragment extends BaseFragment {
	private static final String TAG = InviteContactsFragment.class.getSimpleName();
	private ResponsiveScaler screenHelper;
	// search
	private EditText searchField;
	// list of users
	private RecyclerView contactList;
	private LoadingDialog loadingDialog;
	/**
	 * Set by open() before the fragment is shown, and passed on to InviteMemberFragment when a
	 * registered user is tapped.
	 */
	private GroupLocation user;
	private InviteMemberAdapter adapter;
	/**
	 * Once every search has returned, holds in order: the registered-users label, matched users,
	 * the contacts label, then the leftover contacts.
	 */
	private ArrayList<ListItem> displayItems = new ArrayList<>();
	/**
	 * One entry per phone row and one per email row, so a person with both a number and an address
	 * appears twice unless matched away.
	 */
	private ArrayList<ListItem> contactItems = new ArrayList<>();
	/**
	 * Search keys gathered by loadContacts; refreshContacts clears both before each load and
	 * slices them into batches of 100.
	 */
	private ArrayList<String> emails = new ArrayList<>();
	private ArrayList<String> phoneNumbers = new ArrayList<>();
	/**
	 * Row click handling; the more action does nothing on this screen.
	 */
	private InviteMemberAdapter.Listener itemClickListener = new InviteMemberAdapter.Listener() {
		@Override
		public void onMoreClick() {
		}

		// Checks in a set order: a linked registered user comes first, then a phone number in
		// primarySubtitle for an SMS, then an address in secondarySubtitle for an email. An item
		// with none of these, such as a label, does nothing. The ${URL} placeholder in the message
		// text is replaced before sending.
		@Override
		public void onMemberClick(int index, ListItem item) {
			if (item.person != null) {
				InviteMemberFragment.open(InviteContactsFragment.this, 0, user, item.person);
			} else if (item.primarySubtitle != null) {
				sendSms(getString(R.string.msg_invite_download_app).replace("${URL}", "https://invite.example"),
						item.primarySubtitle);
			} else if (item.secondarySubtitle != null) {
				sendEmail(getString(R.string.title_invite_friend), getString(R.string.msg_invite_download_app)
						.replace("${URL}", "https://invite.example"), item.secondarySubtitle);
			}
		}
	};

	/**
	 * Opens a messaging app addressed to the number through an sms: URI, with the text in the
	 * sms_body extra. When no app accepts the intent, a short toast is shown instead of a crash.
	 */
	private void sendSms(String msg, String number) {
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + number));
		smsIntent.putExtra("sms_body", msg);
		try {
			startActivity(smsIntent);
		} catch (ActivityNotFoundException e) {
			ToastHelper.showToast(getContext().getApplicationContext(), "There is no messaging app installed.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Offers apps that handle a plain-text send through a chooser, with the address passed in
	 * EXTRA_EMAIL as a one-element array; as in sendSms, a missing handler ends in a toast.
	 */
	private void sendEmail(String subject, String msg, String email) {
		// send email via any available application
		String[] recipients = { email };
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setData(Uri.parse("mailto:"));
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		try {
			startActivity(Intent.createChooser(sendIntent, getString(R.string.title_report)));
		} catch (ActivityNotFoundException e) {
			ToastHelper.showToast(getContext().getApplicationContext(), "There is no email client installed.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Creates the fragment, stores the group location in its field before display, and hands the
	 * fragment to the shared navigator with the transition flag unchanged.
	 */
	public static void open(boolean transition, GroupLocation user) {
		InviteContactsFragment fragment = new InviteContactsFragment();

		fragment.user = user;

		FragmentNavigator.getInstance().show(fragment, transition);
	}

	/**
	 * Method for checking missing permissions, send back list of missing permissions.
	 * If the list is empty, which means we have all the permissions we need
	 *
	 * @param context Context
	 * @return String[]
	 */
	private String[] getMissingPermissions(Context context) {
		// Only READ_CONTACTS is checked, so the result has length zero or one.
		ArrayList<String> missingPermissions = new ArrayList<>();
		if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			missingPermissions.add(Manifest.permission.READ_CONTACTS);
		}

		return missingPermissions.toArray(new String[0]);
	}

	/**
	 * Reads the phone table first and the email table second. Each row with a non-null value adds
	 * that value to the matching search list and a contact item to contactItems; rows with a null
	 * value are skipped. Each cursor is closed after its own loop, and the whole list is sorted at
	 * the end.
	 */
	private void loadContacts() {
		ContentResolver cr = requireContext().getContentResolver();
		String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI };
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null, null);
		while (phones.moveToNext()) {
			String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			String photo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
			if (phoneNumber != null) {
				// Numbers go to the search as they are (the search query encodes them), and the list
				// item keeps the same raw number.
				phoneNumbers.add(phoneNumber);
				contactItems.add(ListItem.createMemberWithPhoto(name, null, phoneNumber, photo, null));
			}
		}
		phones.close();

		String[] projection2 = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI };
		Cursor emailAddresses = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection2, null, null, null, null);
		while (emailAddresses.moveToNext()) {
			String email = emailAddresses.getString(emailAddresses.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
			String name = emailAddresses.getString(emailAddresses.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String photo = emailAddresses.getString(emailAddresses.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI));
			if (email != null) {
				emails.add(email);
				contactItems.add(ListItem.createMemberWithPhoto(name, email, null, photo, null));
			}
		}
		emailAddresses.close();
		// Sorts by name; contacts without a name are placed after all named ones.
		Collections.sort(contactItems, new Comparator<ListItem>() {
			@Override
			public int compare(ListItem a, ListItem b) {
				if (a.name == null) {
					return b.name == null ? 0 : 1;
				}
				if (b.name == null) {
					return -1;
				}
				return a.name.compareTo(b.name);
			}
		});
	}

	/**
	 * Refresh the list of contacts.
	 */
	private void refreshContacts() {
		Tracker.Event event = Tracker.newEvent();

		// clear list before refresh
		displayItems.clear();
		// add label
		displayItems.add(ListItem.createLabel(getString(R.string.title_already_registered_contacts)));
		// load contacts and refresh the display list
		emails.clear();
		phoneNumbers.clear();
		loadContacts();

		// Takes the longer of the two key lists, so every email and every number falls into some
		// batch.
		int size = emails.size() > phoneNumbers.size() ? emails.size() : phoneNumbers.size();
		// number of search requests still pending, one per batch of 100
		final int[] ongoing = { (size + 99) / 100 };
		// Batches share an index range. With 250 emails and 120 numbers, ongoing starts at (250 +
		// 99) / 100 = 3. The batches then send emails 0-99 with numbers 0-99, emails 100-199 with
		// numbers 100-119, and emails 200-249 with no numbers. A list already used up sends null
		// for that batch, and with no keys at all the loop does not run and no search is made.
		for (int i = 0; i < size; i += 100) {
			String[] emailList = null;
			if (i < emails.size()) {
				int nextIndex = (i + 100) > emails.size() ? emails.size() : i + 100;
				emailList = emails.subList(i, nextIndex).toArray(new String[0]);
			}
			String[] phoneList = null;
			if (i < phoneNumbers.size()) {
				int nextIndex = (i + 100) > phoneNumbers.size() ? phoneNumbers.size() : i + 100;
				phoneList = phoneNumbers.subList(i, nextIndex).toArray(new String[0]);
			}
			// Called per batch, but showLoading keeps a single dialog, so only the first call
			// opens one.
			showLoading();
			CloudApi.searchUsers(null, emailList, null, phoneList, new NodeListConsumer() {
				@Override
				public void onDataReady(ApiError error, ArrayList<UserItem> resultList) {
					// Counted down on success and on error alike, so a failed batch does not block
					// the final merge. Only the callback that brings the count to zero passes the
					// early return and builds the list.
					ongoing[0]--;
					if (error == null) {
						// display invitee
						for (UserItem invitee : resultList) {
							// Registered users carry the user object, which the sort, the
							// duplicate check and the click handler all rely on.
							displayItems.add(ListItem.createMemberWithPhoto(invitee.getDisplayName(), null, null, invitee.getPicture() != null ? invitee.getPicture().getRemoteUrl() : null, invitee));
						}
					}
					if (ongoing[0] > 0) {
						return;
					}
					// Items with a person are ordered by name; the leading label, having
					// none, stays first.
					Collections.sort(displayItems, new Comparator<ListItem>() {
						@Override
						public int compare(ListItem a, ListItem b) {
							if (a.person == null) {
								return b.person == null ? 0 : -1;
							}
							if (b.person == null) {
								return 1;
							}
							return a.person.getDisplayName().compareTo(b.person.getDisplayName());
						}
					});
					// filter duplicated contacts
					displayItems.add(ListItem.createLabel(getString(R.string.title_my_contacts)));
					// Removes from contactItems any contact whose email or number matches a
					// shown user's, so a person appears once; the break stops the loop right
					// after the removal so iteration over the changed list does not continue.
					for (ListItem contact : displayItems) {
						for (ListItem registered : contactItems) {
							if (contact.person != null && ((registered.secondarySubtitle != null && registered.secondarySubtitle
									.equals(contact.person.getEmail())) || (registered.primarySubtitle != null && registered.primarySubtitle
									.equals(contact.person.getPhone())))) {
								contactItems.remove(registered);
								break;
							}
						}
					}
					// add contact items after filtering, these are users want to invite
					displayItems.addAll(contactItems);
					// refresh adapter after all member prepared
					adapter.notifyDataSetChanged();
					hideLoading();
				}
			});
		}

		// The size is read as soon as the loop ends, so results a callback delivers later are not
		// counted.
		event.record(TAG, "refreshListView: mediaSize(): " + displayItems.size());
	}

	/**
	 * A null loadingDialog means none is open. Repeated calls reuse the open dialog, and
	 * hideLoading resets the field so the next call opens a new one.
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
	public void hideKeyboard() {
		super.hideKeyboard();

	}

	@Override
	public void finish() {
		super.finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter is built before any load because every search callback notifies it. Contacts
		// load at once when access is already granted; otherwise access is requested with request
		// code 0, which onRequestPermissionsResult handles.
		super.onCreate(savedInstanceState);

		screenHelper = new ResponsiveScaler(requireContext(), 1080, 1920, 0);

		// Initialize adapter
		adapter = new InviteMemberAdapter(requireContext(), displayItems, screenHelper, itemClickListener);

		if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			refreshContacts();
		} else {
			String[] missingPermissions = getMissingPermissions(requireContext());
			if (missingPermissions.length != 0) {
				androidx.core.app.ActivityCompat.requestPermissions(requireActivity(), missingPermissions,
						0);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Forces portrait and keeps the drawer closed while this screen is shown.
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
		// The back arrow closes this fragment through finish.
		actionBar.setStartImage(R.drawable.btn_nav_arrow_left_75, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.start();
				finish();
			}
		});
		actionBar.show();

		View rootView = inflater.inflate(R.layout.fragment_group_invite_contacts_list, container, false);
		screenHelper.scaleTree(rootView);

		// Find views
		rootView.findViewById(R.id.rl_search);

		searchField = (EditText) rootView.findViewById(R.id.et_search);
		contactList = (RecyclerView) rootView.findViewById(R.id.rv_info);

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps every label and each member whose name contains the text, using a
				// case-sensitive match; an empty query keeps every item. The filtered copy goes to
				// the adapter while displayItems is left untouched, so clearing the field restores
				// the full list.
				String strSearch = searchField.getText().toString();
				ArrayList<ListItem> filterList = new ArrayList<>();
				for (ListItem item : displayItems) {
					if (item.type.equals(ListItem.ItemType.TYPE_LABEL) || (item.type
							.equals(ListItem.ItemType.TYPE_MEMBER) && item.name
							.contains(strSearch))) {
						filterList.add(item);
					}
				}
				adapter.setItems(filterList);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// One column with span 1 at every position, so items lay out as a single vertical list.
		final GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 1);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return 1;
			}
		});
		contactList.setLayoutManager(layoutManager);
		contactList.setAdapter(adapter);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		// Matches request code 0 used in onCreate and in the retry dialog below.
		case 0:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// now we have all the permissions we need to start the app
				refreshContacts();
			} else {
				String[] missingPermissions = getMissingPermissions(requireContext());
				if (missingPermissions.length != 0) {
					FNAlertDialog dialog = new FNAlertDialog(requireContext());
					dialog.setTitleText(getString(R.string.dialog_title_permission_denied));
					dialog.setContentText(getString(R.string.dialog_msg_permission_denied));
					// Back and outside taps do not dismiss the dialog, so the user must either
					// retry or exit.
					dialog.setCancelable(false);
					dialog.setConfirmText(getString(R.string.confirm_confirm));
					dialog.setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(FNAlertDialog sDialog) {
							sDialog.dismiss();
							// ask for permissions again
							androidx.core.app.ActivityCompat.requestPermissions(requireActivity(),
									missingPermissions, 0);
							// Loads only when access is already granted; otherwise the result callback loads.
							if (getMissingPermissions(requireContext()).length == 0) {
								refreshContacts();
							}
						}
					});
					dialog.setCancelText(getString(R.string.btn_exit));
					dialog.setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(FNAlertDialog dialog) {
							dialog.dismiss();
							// Exit closes the whole activity, not only this fragment.
							requireActivity().finish();
						}
					});
					dialog.show();
				}
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
