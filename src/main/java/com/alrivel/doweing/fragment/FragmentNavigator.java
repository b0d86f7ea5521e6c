package com.alrivel.doweing.fragment;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.DetailedException;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.widget.FNActionBar;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

/**
 * Process-wide singleton that drives fragment navigation in one activity. init must run first;
 * most calls throw DetailedException or return early without it.
 */
public class FragmentNavigator {

    private static FragmentNavigator instance;
    private FragmentManager fragmentManager;
    private FragmentActivity activity;

    private FNActionBar actionBar;
    private DrawerLayout drawerLayout;
    private View contentView;

    private FragmentNavigator() {
    }

    // 0: no animation, 1: enter/exit animations, 2: enter/exit and pop animations
    private void applyTransition(FragmentTransaction transaction, int type) {
        switch (type) {
            case 0:
                break;

            case 1:
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                break;

            case 2:
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                break;
        }
    }
    /**
     * Get instance of singleton
     *
     * @return the singleton instance
     */
    public static FragmentNavigator getInstance() {
        // Only creation is synchronized; later reads go through the field directly.
        synchronized (FragmentNavigator.class) {
            if (instance == null) {
                instance = new FragmentNavigator();
            }
        }
        return instance;
    }

    /**
     * Dispatch permission result to all fragments
     *
     * @param requestCode  request code
     * @param permissions  permissions
     * @param grantResults result permission results
     */
    public void dispatchRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (fragmentManager == null) {
            return;
        }
        MyApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only added fragments receive permission results.
                for (Fragment f : fragmentManager.getFragments()) {
                    if (f != null && f.isAdded())
                        f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        });
    }

    public void init(FragmentActivity activity, FNActionBar actionBar, DrawerLayout drawerLayout, View contentView) {
        this.activity = activity;
        this.actionBar = actionBar;
        this.drawerLayout = drawerLayout;
        this.contentView = contentView;
        fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * Show fragment without transition animation
     *
     * @param fragment a fragment
     * @param isRoot   true to clear the back stack first, false to add to back stack
     */
    public void show(BaseFragment fragment, boolean isRoot) {
        if (fragmentManager == null) {
            throw new DetailedException("FNFragmentManager", "please call FNFragmentManager.init() first");
        }
        showFragment(fragment, isRoot, 0);
    }

    /**
     * Show fragment
     *
     * @param fragment       a fragment
     * @param isRoot         true to clear the back stack first, false to add to back stack
     * @param transitionType transition type, see applyTransition
     */
    public void showFragment(final BaseFragment fragment, final boolean isRoot, final int transitionType) {
        if (fragmentManager == null) {
            throw new DetailedException("FNFragmentManager", "please call FNFragmentManager.init() first");
        }
        MyApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRoot) {
                    // remove back stack
                    int count = fragmentManager.getBackStackEntryCount();
                    for (int i = 0; i < count; i++) {
                        int id = fragmentManager.getBackStackEntryAt(i).getId();
                        fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }

                // Marks the state as not saved so that commit does not fail with state loss during
                // a resume.
                activity.onStateNotSaved();

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                applyTransition(transaction, transitionType);
                // Replaces the fl_main container; the simple class name is the tag that
                // findFragment looks up.
                transaction.replace(R.id.fl_main, fragment, fragment.getClass().getSimpleName());
                if (!isRoot) {
                    // Entries are named by the full class name, which hasFragment and popTo match
                    // on. Root fragments get no entry, so back from a root finishes the activity.
                    transaction.addToBackStack(fragment.getClass().getName());
                }
                transaction.commit();
            }
        });
    }

    /**
     * Dispatch push message to all fragments, only resumed fragments can receive the message
     *
     * @param message push message
     */
    public void dispatchPushMessage(RemoteMessage message) {
        if (fragmentManager == null) {
            return;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment f : fragments) {
            if (f instanceof BaseFragment && f.isResumed()) {
                BaseFragment ff = (BaseFragment) f;
                ff.onPushMessage(message);
            }
        }
    }

    /**
     * Simulate back press to current focused fragment
     *
     * @return true if processed by a fragment, false if not
     */
    public boolean handleBackPress() {
        if (fragmentManager == null) {
            return false;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment f : fragments) {
            // Only the first resumed BaseFragment handles back, by calling finish.
            if (f instanceof BaseFragment && f.isResumed()) {
                BaseFragment ff = (BaseFragment) f;
                ff.finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Check if fragment with given class is inside fragment stack
     *
     * @param cla target fragment class
     * @return if the fragment is in the stack
     */
    public boolean hasFragment(Class<? extends BaseFragment> cla) {
        if (fragmentManager == null) {
            throw new DetailedException("FNFragmentManager", "please call FNFragmentManager.init() first");
        }
        if (cla != null) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                // Back stack entry names can be null, for example for root shows, so they are
                // checked first.
                String name = fragmentManager.getBackStackEntryAt(i).getName();
                if (name != null) {
                    if (name.equals(cla.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Find the fragment that is inside fragment stack
     *
     * @param cla target fragment class
     * @return the fragment with given class, if it is in the stack
     */
    public BaseFragment findFragment(Class<? extends BaseFragment> cla) {
        if (fragmentManager == null) {
            throw new DetailedException("FNFragmentManager", "please call FNFragmentManager.init() first");
        }
        if (cla != null) {
            // Looks up by tag, so it finds the fragment currently attached in the container, not
            // an older back stack entry.
            Fragment fragment = fragmentManager.findFragmentByTag(cla.getSimpleName());
            if (fragment instanceof BaseFragment) {
                return (BaseFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Dispatch hide keyboard action to all fragments
     */
    public void dispatchHideKeyboard() {
        if (fragmentManager == null) {
            return;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment f : fragments) {
            if (f instanceof BaseFragment && f.isResumed()) {
                BaseFragment ff = (BaseFragment) f;
                ff.hideKeyboard();
            }
        }
    }

    /**
     * Get ActionBar object
     *
     * @return ActionBar
     */
    public FNActionBar getActionBar() {
        return actionBar;
    }

    /**
     * Pop all fragment above target fragment class
     *
     * @param cla class; if it is null or not in the stack, nothing is popped
     */
    public void popTo(final Class<? extends BaseFragment> cla) {
        if (fragmentManager == null) {
            throw new DetailedException("FNFragmentManager", "please call FNFragmentManager.init() first");
        }

        MyApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int clsIdx = -1;
                if (cla != null) {
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                        String name = fragmentManager.getBackStackEntryAt(i).getName();
                        if (name.equals(cla.getName())) {
                            clsIdx = i;
                        }
                        if (clsIdx > i) {
                            fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                }
                if (clsIdx > -1) {
                    // Flag 0 pops down to the matching entry without popping that entry itself.
                    fragmentManager.popBackStack(cla.getName(), 0);
                }
            }
        });
    }

    /**
     * Get DrawerLayout
     *
     * @return DrawerLayout
     */
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Get fragment content view
     *
     * @return content view
     */
    public View getContentView() {
        return contentView;
    }

    /**
     * Pop the back stack, or finish the activity when the back stack is empty
     */
    public void goBack() {
        if (fragmentManager == null) {
            throw new DetailedException("FNFragmentManager", "please call FNFragmentManager.init() first");
        }
        // If the back stack is empty there is nothing to pop, so the whole activity is finished.
        if (fragmentManager.getBackStackEntryCount() < 1) {
            activity.supportFinishAfterTransition();
        } else {
            fragmentManager.popBackStack();
        }
    }
}
