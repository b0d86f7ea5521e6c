/*
 * The fragment is created and pushed through FragmentNavigator by show. In onCreate it builds a
 * scaler for a 1080 x 1920 design, and onCreateView applies that scaler to the inflated layout.
 * Tapping the start button runs startApp, which ends the tutorial and routes to the next screen.
 * Nothing here pops the tutorial itself; leaving it depends on what the next screen does with
 * navigation.
 */
package com.alrivel.doweing.ui.teach;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.channel.MainTabFragment;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.LaunchFragment;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.widget.ResponsiveScaler;

/**
 * The social tutorial MainActivity shows on a first start (pref teach_page). Its start button
 * clears the pref and opens the first real screen: the main tabs for a stored user, else sign-in.
 */
public class TeachFragment extends BaseFragment {

    /**
     * Created in onCreate and used in onCreateView, so the view cannot be built before onCreate
     * has run.
     */
    private ResponsiveScaler scaler;

    /**
     * The flag is passed straight to the navigator to choose an animated or instant transition.
     */
    public static void show(boolean animate) {
        TeachFragment fragment = new TeachFragment();
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    private void startApp() {
        // The pref is cleared before navigating, so even if the next screen fails to open, later
        // starts skip the tutorial.
        PreferenceStore.setBooleanPref("teach_page", false);
        UserItem user = SocialEnvironment.getInstance().getEnvironment();
        // A null environment means no stored user. That case, and only that case, goes to the
        // sign-in screen.
        if (user != null)
            MainTabFragment.newInstance(true, user, true);
        else
            LaunchFragment.show(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout sizes in the XML are written for a 1080 x 1920 screen, and the scaler maps them
        // to the real one.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tutorial is locked to portrait and the action bar is hidden before the layout is
        // inflated, so the view is measured for the full portrait screen.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().hide();

        View view = inflater.inflate(R.layout.fragment_teach, container, false);
        // Scaling runs over the whole inflated tree once, before the view is returned and
        // attached.
        scaler.scaleTree(view);
        view.findViewById(R.id.btn_teach_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApp();
            }
        });
        return view;
    }
}
