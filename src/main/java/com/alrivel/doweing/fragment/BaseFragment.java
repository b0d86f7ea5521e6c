package com.alrivel.doweing.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.widget.FNActionBar;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collection;

/**
 * Base for the navigator-managed fragments. It holds back an activity result until the fragment
 * starts or resumes when it is not resumed.
 */
public class BaseFragment extends Fragment {

    private int requestCode;
    private int resultCode;
    private Intent resultData;

    /**
     * Only one held-back result is kept; a newer one overwrites an older one.
     */
    private boolean pendingResult = false;

    /**
     * Override this method to handle a result delivered by dispatchActivityResult
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPushMessage(RemoteMessage message) {}

    public void runOnMain(Runnable runnable) {
        MyApplication.runOnUiThread(runnable);
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        MyApplication.runDelayed(runnable, delayMillis);
    }

    /**
     * Check if fragment with given class is inside fragment stack
     * @param cla target fragment class
     * @return if the fragment is in the stack
     */
    public boolean hasFragment(Class<? extends BaseFragment> cla) {
        return FragmentNavigator.getInstance().hasFragment(cla);
    }

    /**
     * Find the fragment that is inside fragment stack
     * @param cla target fragment class
     * @return the fragment with given class, if it is in the stack
     */
    public BaseFragment findFragment(Class<? extends BaseFragment> cla) {
        return FragmentNavigator.getInstance().findFragment(cla);
    }

    /**
     * Dispatch activity result to this fragment and its children; if this fragment
     * is not resumed, the result is delivered when it starts or resumes
     * @param requestCode the request code
     * @param resultCode result code from the other activity
     * @param data result data
     */
    public void dispatchActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // While resumed, the result is handled on the main thread; otherwise it is stored for
        // onStart or onResume.
        if (isResumed()) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    handleActivityResult(requestCode, resultCode, data);
                }
            });
        } else {
            pendingResult = true;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            resultData = data;
        }

        // Find children
        Collection<Fragment> childFragments = getChildFragmentManager().getFragments();
        // Children get the same result and apply the same resumed-or-held-back rule each.
        for (Fragment f : childFragments) {
            if (f instanceof BaseFragment) {
                ((BaseFragment) f).dispatchActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Pop all fragment above target fragment class
     * @param cla class; if it is null or not in the stack, nothing is popped
     */
    public void popTo(Class<? extends BaseFragment> cla) {
        FragmentNavigator.getInstance().popTo(cla);
    }

    /**
     * Hide keyboard
     */
    public void hideKeyboard() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Only the currently focused view's window can be asked to hide the keyboard.
            View focusedView = requireActivity().getCurrentFocus();
            if (focusedView != null) {
                IBinder windowToken = focusedView.getWindowToken();
                if (windowToken != null) {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        }
    }

    /**
     * Get ActionBar
     * @return FNActionBar
     */
    public FNActionBar getActionBar() {
        return FragmentNavigator.getInstance().getActionBar();
    }

    /**
     * Get DrawerLayout
     * @return DrawerLayout
     */
    public DrawerLayout getDrawerLayout() {
        return FragmentNavigator.getInstance().getDrawerLayout();
    }

    /**
     * Get fragment content view
     * @return content view
     */
    public View getContentView() {
        return FragmentNavigator.getInstance().getContentView();
    }

    public void finish() {
        FragmentNavigator.getInstance().goBack();
    }

    @Override
    public void onStart() {
        // The flag is cleared before handling, so a result that causes another dispatch is not
        // delivered twice. Delivery happens before super.onStart.
        if (pendingResult) {
            pendingResult = false;
            handleActivityResult(requestCode, resultCode, resultData);
            // Released so the Intent is not kept after delivery.
            resultData = null;
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A result held back after onStart already ran is delivered here.
        if (pendingResult) {
            pendingResult = false;
            handleActivityResult(requestCode, resultCode, resultData);
            resultData = null;
        }
    }
}
