/*
 * Keeps static navigation state for one activity: the activity, its support FragmentManager, the
 * action bar and a list of PageFragment pages used as a back stack. init() must run first; push()
 * and replace() throw FNException when it has not, and the other methods assume it has. push() and
 * replace() add the new page into IdRes.fl_main and hide or remove the pages under it, and pop()
 * undoes one step. handleBack() routes the back key to the visible page, whose default goBack()
 * calls pop(). The broadcast methods hand each event to the added fragments on the UI thread.
 */
package com.zenlavik.fnmulticam.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlavik.fnmulticam.FNException;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import app.transfer.TransferStatus;

import java.util.ArrayList;

public class FragmentNavigator {

	/**
	 * Runs all deferred work on the UI thread, is marked not-saved before each transaction, and is
	 * finished by pop() when one page is left.
	 */
	private static FragmentActivity activity;
	private static FragmentManager fragmentManager;
	/**
	 * Pages in the order push() and replace() added them; the last entry is the shown top and the
	 * one pop() removes. push, replace and pop change it together with their own transactions.
	 */
	private static ArrayList<PageFragment> fragmentStack;
	private static FNActionBar actionBar;

	/**
	 * Safe to call from any thread: delivery happens at once on the UI thread and is queued
	 * otherwise. Null fragments and fragments that are no longer added are skipped.
	 */
	public static void broadcastEvent(final int action, final Object data) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onBroadcast(action, data);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Unlike the other broadcasts, this one reaches every added fragment, not only PageFragment
	 * instances, through the standard permission callback.
	 */
	public static void broadcastPermissionResult(final int requestCode, final String[] permissions, final int[] results) {
		runOnUi(new Runnable() {
			@Override
			public void run() {

				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment.isAdded()) {
							//only broadcast if we're still added.
							fragment.onRequestPermissionsResult(requestCode, permissions, results);
						}
					}
				}
			}
		});
	}

	/**
	 * Calling this again starts an empty stack without removing the previously tracked fragments
	 * from the manager.
	 */
	public static void init(FragmentActivity activity, FNActionBar actionBar) {
		FragmentNavigator.activity = activity;
		FragmentNavigator.actionBar = actionBar;
		FragmentNavigator.fragmentManager = activity.getSupportFragmentManager();
		fragmentStack = new ArrayList<>();
	}

	public static void broadcastItemEvent(final CameraDevice.CameraMode mode, final String tab) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onItemEvent(mode, tab);
							}
						}
					}
				}
			}
		});
	}

	public static void broadcastMediaChanged(final FileInfo file) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onMediaChanged(file);
							}
						}
					}
				}
			}
		});
	}

	public static void broadcastProgressChanged(final FileInfo file, final long offset, final long total, final TransferStatus status) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onProgressChanged(file, offset, total, status);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * When clear is given, each tracked page whose runtime class name equals clear's is removed
	 * first; subclasses of clear do not match.
	 */
	public static void push(final PageFragment fragment, final Class<? extends PageFragment> clear) {
		if (fragmentManager == null) {
			throw new FNException("FNFragmentManager", "please call FNFragmentManager.init() first");
		}
		runOnUi(new Runnable() {
			@Override
			public void run() {
				activity.onStateNotSaved();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (clear != null) {
					// The i-- after a removal re-checks the index the next element shifted into.
					// Example: with stack [A, B, B] and clear set to B's class, i=1 removes B, i
					// drops to 0 and then returns to 1, which now holds the second B, so both are
					// removed.
					for (int i = 0; i < fragmentStack.size(); ++i) {
						PageFragment old = fragmentStack.get(i);
						if (old.getClass().getName().equals(clear.getName())) {
							transaction.remove(old);//remove old instance of fragment.
							fragmentStack.remove(i);
							i--;
						}
					}
				}
				if (fragmentStack.size() > 0) {
					transaction.hide(fragmentStack.get(fragmentStack.size() - 1));
				}
				fragmentStack.add(fragment);
				transaction.add(IdRes.fl_main, fragment);
				transaction.commit();
			}
		});
	}

	/**
	 * With clearOldStack the new page becomes the only entry, so a later pop() finishes the
	 * activity. Without it, this behaves like push() with no class to clear.
	 */
	public static void replace(final PageFragment fragment, final boolean clearOldStack) {
		if (fragmentManager == null) {
			throw new FNException("FNFragmentManager", "please call FNFragmentManager.init() first");
		}
		runOnUi(new Runnable() {
			@Override
			public void run() {
				activity.onStateNotSaved();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (clearOldStack) {
					for (PageFragment old : fragmentStack) {
						transaction.remove(old);//remove old instance of fragment.
					}
					fragmentStack.clear();
				} else {
					if (fragmentStack.size() > 0) {
						transaction.hide(fragmentStack.get(fragmentStack.size() - 1));
					}
				}
				fragmentStack.add(fragment);
				transaction.add(IdRes.fl_main, fragment);
				transaction.commit();
			}
		});
	}

	private static void runOnUi(Runnable action) {
		activity.runOnUiThread(action);
	}

	/**
	 * Each page gets the caller's list reference, so changes made to it before the posted runnable
	 * runs are what the pages see.
	 */
	public static void broadcastClipsChanged(final ArrayList<CameraDevice> clips) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onClipsChanged(clips);
							}
						}
					}
				}
			}
		});
	}

	public static void broadcastListsChanged(final ArrayList<FileInfo> mediaSources, final ArrayList<FileInfo> clips) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onListsChanged(mediaSources, clips);
							}
						}
					}
				}
			}
		});
	}

	public static void broadcastSelectionChanged(final boolean isEditing, final ArrayList<FileInfo> selections) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onSelectionChanged(isEditing, selections);
							}
						}
					}
				}
			}
		});
	}

	public static void broadcastEffectsChanged(final SettingItem... items) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onSettingsChanged(items);
							}
						}
					}
				}
			}
		});
	}

	public static void broadcastMediaRemoved(final FileInfo file) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						if (fragment instanceof PageFragment) {
							if (fragment.isAdded()) {
								//only broadcast if we're still added.
								((PageFragment) fragment).onMediaRemoved(file);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The shown resumed PageFragment (the top; push and replace hide the pages below it) gets the
	 * back press. Returns false when none is resumed.
	 */
	public static boolean handleBack() {
		// Scans the manager's list, not fragmentStack; the first match wins and later ones are not
		// asked.
		for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragment != null) {
				if (fragment instanceof PageFragment) {
					if (fragment.isResumed() && !fragment.isHidden()) {
						//the resumed page handles the back press
						((PageFragment) fragment).goBack();
						return true;
					}
				}
			}
		}
		return false;
	}

	public static FNActionBar getActionBar() {
		return actionBar;
	}

	/**
	 * Runs on the calling thread, unlike push() and replace(). With one page left, it finishes the
	 * activity instead of leaving fl_main empty. Otherwise it removes the top and shows the page
	 * beneath, so a stack of [A, B] becomes [A] with A shown.
	 */
	public static void pop() {
		if (fragmentStack.size() == 1) {
			activity.supportFinishAfterTransition();
		} else {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fragmentStack.remove(fragmentStack.size() - 1));
			if (fragmentStack.size() > 0) {
				transaction.show(fragmentStack.get(fragmentStack.size() - 1));
				transaction.commit();
			}
		}
	}
}
