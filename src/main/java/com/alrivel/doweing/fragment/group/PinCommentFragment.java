/*
 * Shows a given list of comment entries in a vertical RecyclerView under an action bar with a back
 * arrow and the title "Comments". It forces portrait orientation and keeps the navigation drawer
 * locked closed while it is shown. show() places the list on a new instance before navigation, and
 * onCreate wraps that same list in the adapter. The list must therefore be set before the fragment
 * is created.
 */
package com.alrivel.doweing.fragment.group;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.group.adapter.CommentEntry;
import com.alrivel.doweing.fragment.group.adapter.PinCommentAdapter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class PinCommentFragment extends BaseFragment {
    private ResponsiveScaler scaler;
    private RecyclerView recyclerView;

    private ArrayList<CommentEntry> comments;
    private PinCommentAdapter adapter;

    /**
     * The list is kept in a field, not in the fragment's arguments, so it exists only on the
     * instance built here.
     */
    public static void show(ArrayList<CommentEntry> comments, boolean addStack) {
        PinCommentFragment fragment = new PinCommentFragment();
        fragment.comments = comments;
        FragmentNavigator.getInstance().showFragment(fragment, addStack, 1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 1);
        // Built once per fragment instance and reused if the view is recreated, so scroll data
        // survives view teardown.
        adapter = new PinCommentAdapter(scaler, comments);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Asks for portrait only when another orientation is requested, so an activity that is
        // already portrait is not asked again.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Keeps the drawer from being swiped open while this screen is visible.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        FNActionBar actionBar = this.getActionBar();
        // Clears whatever the previous screen put on the shared action bar before this screen sets
        // its own start button and title.
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);

        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                // The back arrow closes only this fragment.
                finish();
            }
        });
        actionBar.setTitleDefaultColor("Comments", Gravity.CENTER, null);
        actionBar.show();

        View root = inflater.inflate(R.layout.fragment_group_pin_comment, container, false);
        // Scales the inflated tree before any child is looked up, so every view gets its size for
        // the 1080x1920 design grid.
        scaler.scaleTree(root);

        recyclerView = root.findViewById(R.id.rv_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
