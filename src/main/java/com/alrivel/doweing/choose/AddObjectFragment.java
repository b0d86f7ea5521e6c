/*
 * Presents a screen that asks whether to pick an existing pin, route or drawing or to create a new
 * one, and passes the choice on to the matching screen. The static show method builds the
 * fragment, fills its fields, and stores the object type in the arguments so that onCreate can
 * read it back if the instance is recreated. onCreateView locks the screen to portrait, closes the
 * drawer, sets up the action bar and fills two option panels with text for the object type. A
 * single click listener then routes taps by view id. For pins, the create option first attaches a
 * popup of pin kinds to the bottom of the root layout, and popupView records whether that popup is
 * attached.
 */
package com.alrivel.doweing.choose;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.drawing.CreateDrawingFragment;
import com.alrivel.doweing.fragment.drawing.CreateRouteFragment;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class AddObjectFragment extends BaseFragment {

    /**
     * Selects the titles, hint texts and follow-up screens; every switch and if-chain below has a
     * branch for each of the three values.
     */
    public enum ObjectType {
        PIN,
        ROUTE,
        DRAWING
    }

    // layouts
    private RelativeLayout rootLayout;
    /**
     * The two option panels; clickListener matches their ids to decide between choosing and
     * creating.
     */
    private LinearLayout chooseObjectLayout;
    private LinearLayout createObjectLayout;

    /**
     * Filled with text for the object type in onCreateView, before the view tree is scaled.
     */
    private TextView chooseTitle;
    private TextView chooseHint;
    private TextView createTitle;
    private TextView createHint;

    /**
     * Non-null only while the pin popup is attached to rootLayout; showPinPopup sets it and
     * dismissPopup clears it.
     */
    private View popupView;

    /**
     * Bundle key under which show stores the object type for onCreate to read back.
     */
    private static final String ARG_OBJECT_TYPE = "objectType";

    /**
     * Set directly by show; an instance rebuilt from its arguments gets it back in onCreate.
     */
    private ObjectType objectType;
    private UserItem user;
    private GroupLocation group;
    /**
     * Passed on unchanged to every screen opened from here.
     */
    private BaseFragment parentFragment;

    // Helper
    private ResponsiveScaler layoutHelper;

    /**
     * Assigns the fields on the new instance before it is shown, so onCreate finds objectType
     * already set and skips the argument lookup.
     */
    public static void show(UserItem user, GroupLocation group, ObjectType objectType, BaseFragment parent) {
        AddObjectFragment fragment = new AddObjectFragment();
        fragment.user = user;
        fragment.group = group;
        fragment.objectType = objectType;
        fragment.parentFragment = parent;
        Bundle args = new Bundle();
        args.putSerializable(ARG_OBJECT_TYPE, objectType);
        fragment.setArguments(args);
        FragmentNavigator.getInstance().showFragment(fragment, false, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance created through show already has objectType. One rebuilt by the system
        // starts with null fields and falls back to the value saved in the arguments.
        if (objectType == null && getArguments() != null) {
            objectType = (ObjectType) getArguments().getSerializable(ARG_OBJECT_TYPE);
        }
        // Built here because onCreateView and showPinPopup both scale views with it, and onCreate
        // runs before either of them.
        layoutHelper = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // The orientation is requested only when it differs, so an activity that is already
            // portrait is not asked again.
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Disable drawer layout
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Actionbar
        FNActionBar actionBar = getActionBar();
        // Clears whatever a previous screen set before this screen's close button and title are
        // applied.
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        // The close button is the only path in this class that calls finish; picking an option
        // opens another screen and leaves this fragment in place.
        actionBar.setStartImage(R.drawable.ic_basic_close_normal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                finish();
            }
        });

        // objectType is set by show(), or read back from the arguments after a recreation.
        switch (objectType) {
            case PIN:
                actionBar.setTitleDefaultColor(getString(R.string.title_add_point), Gravity.CENTER, null);
                break;
            case ROUTE:
                actionBar.setTitleDefaultColor(getString(R.string.title_add_route), Gravity.CENTER, null);
                break;
            case DRAWING:
                actionBar.setTitleDefaultColor(getString(R.string.title_add_drawing), Gravity.CENTER, null);
                break;
        }

        // Show actionbar
        actionBar.show();

        // Layout
        View view = inflater.inflate(R.layout.fragment_add_object, container, false);
        rootLayout = view.findViewById(R.id.main_layout);
        chooseObjectLayout = view.findViewById(R.id.ll_choose_object);
        createObjectLayout = view.findViewById(R.id.ll_create_object);
        chooseTitle = view.findViewById(R.id.tv_choose_object);
        chooseHint = view.findViewById(R.id.tv_choose_object_hint);
        createTitle = view.findViewById(R.id.tv_create_object);
        createHint = view.findViewById(R.id.tv_create_object_hint);

        switch (objectType) {
            case PIN:
                chooseTitle.setText(R.string.title_choose_points);
                chooseHint.setText(R.string.msg_choose_points);
                createTitle.setText(R.string.title_create_new_point);
                createHint.setText(R.string.msg_create_new_point);
                break;
            case ROUTE:
                chooseTitle.setText(R.string.title_choose_routes);
                chooseHint.setText(R.string.msg_choose_routes);
                createTitle.setText(R.string.title_create_new_route);
                createHint.setText(R.string.msg_create_new_route);
                break;
            case DRAWING:
                chooseTitle.setText(R.string.title_choose_drawings);
                chooseHint.setText(R.string.msg_choose_drawings);
                createTitle.setText(R.string.title_create_new_drawing);
                createHint.setText(R.string.msg_create_new_drawing);
                break;
        }

        // The root layout gets the same listener, so a tap outside the panels reaches the
        // main_layout case and closes the pin popup.
        rootLayout.setOnClickListener(clickListener);
        chooseObjectLayout.setOnClickListener(clickListener);
        createObjectLayout.setOnClickListener(clickListener);

        // Scaling runs last, after every text is set, and covers the whole inflated tree.
        layoutHelper.scaleTree(view);

        return view;
    }

    private void showPinPopup() {
        // Returns early while a popup is attached, so repeated taps on the create panel do not
        // stack copies.
        if (popupView != null) return;

        // Inflated without a parent; its size and position come from the layout params supplied
        // when it is added below.
        popupView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_select_pin_grid, null);

        // Make it semi-transparent
        popupView.setAlpha(0.9f);

        // Scale layout
        layoutHelper.scaleTree(popupView);

        // Find views
        View contentView = popupView.findViewById(R.id.main_layout);
        LinearLayout normalPointLayout = popupView.findViewById(R.id.ll_normal_point);
        LinearLayout checkInPointLayout = popupView.findViewById(R.id.ll_check_in_point);
        LinearLayout audioGuideLayout = popupView.findViewById(R.id.ll_audio_guide);
        LinearLayout speedCamLayout = popupView.findViewById(R.id.ll_speed_cam);
        LinearLayout drawingLayout = popupView.findViewById(R.id.ll_drawing);
        LinearLayout routeLayout = popupView.findViewById(R.id.ll_route);
        LinearLayout postLayout = popupView.findViewById(R.id.ll_post);

        contentView.setBackgroundResource(R.color.dw_white);
        // The shared grid also offers drawing, route and post entries; hiding them leaves only the
        // four pin kinds that are wired below.
        drawingLayout.setVisibility(View.GONE);
        routeLayout.setVisibility(View.GONE);
        postLayout.setVisibility(View.GONE);

        int screenHeight = requireContext().getResources().getDisplayMetrics().heightPixels;
        // The height is a quarter of the screen: a screen 1920 px tall gives 480 px. The width
        // fills the root, and the rule anchors the popup to the bottom.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight / 4);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Added as the last child of rootLayout, so it is drawn above the two panels.
        rootLayout.addView(popupView, layoutParams);

        // Each entry closes the popup and opens CreatePinFragment for its PoiType, with the same
        // group, null, parentFragment and 5. The audio guide entry runs these two steps in the
        // opposite order.
        normalPointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dismissPopup();
                CreatePinFragment.openForResult(group, null, PoiType.NORMAL, parentFragment, 5);
            }
        });

        checkInPointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dismissPopup();
                CreatePinFragment.openForResult(group, null, PoiType.CHECK_IN, parentFragment, 5);
            }
        });

        audioGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                CreatePinFragment.openForResult(group, null, PoiType.AUDIO_GUIDE, parentFragment, 5);
                dismissPopup();
            }
        });

        speedCamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dismissPopup();
                CreatePinFragment.openForResult(group, null, PoiType.SPEED_CAM, parentFragment, 5);
            }
        });
    }

    /**
     * Does nothing when no popup is attached. Clearing the field lets the next showPinPopup call
     * build a fresh popup, and the field is cleared even when rootLayout is null and no removal
     * happens.
     */
    private void dismissPopup() {
        if (popupView != null) {
            if (rootLayout != null)
                rootLayout.removeView(popupView);
            popupView = null;
        }
    }

    /**
     * Created along with the instance, so it already exists when onCreateView attaches it to the
     * three views.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_choose_object:
                    if (objectType == ObjectType.PIN) {
                        ChooseObjectFragment.show(user, group, parentFragment, 4, objectType);
                    } else if (objectType == ObjectType.ROUTE) {
                        ChooseObjectFragment.show(user, group, parentFragment, 7, objectType);
                    } else if (objectType == ObjectType.DRAWING) {
                        ChooseObjectFragment.show(user, group, parentFragment, 10, objectType);
                    }
                    break;
                case R.id.ll_create_object:
                    // Only pins go through the popup first; routes and drawings open their create
                    // screen straight away.
                    if (objectType == ObjectType.PIN) {
                        showPinPopup();
                    } else if (objectType == ObjectType.ROUTE) {
                        CreateRouteFragment.open(user, group, null, parentFragment, 8);
                    } else if (objectType == ObjectType.DRAWING) {
                        CreateDrawingFragment.open(user, group, parentFragment, 11);
                    }
                    break;
                // A tap on the background closes the pin popup if one is shown, and does nothing
                // otherwise.
                case R.id.main_layout:
                    dismissPopup();
                    break;
            }
        }
    };
}
