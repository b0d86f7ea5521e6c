/*
 * Lets the user pick bulletins of a group and delete them in one batch. onCreate sorts the
 * bulletins newest first, drops empty ones and, for members who are not administrators, keeps only
 * the session user's own, remapping the preselected index; the result fills items, the list the
 * adapter built in onCreateView works on. refreshSelection applies that preselection once and then
 * keeps the counter, delete button and select-all checkbox in step with the adapter after every
 * change. Deleting passes through a confirmation dialog, sends one request per selected row, shows
 * percentage progress and finishes the screen when every reply has come in. Search text goes to
 * the adapter's filter.
 */
package com.alrivel.doweing.bulletin;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.bulletin.adapter.SelectItem;
import com.alrivel.doweing.bulletin.adapter.SelectListAdapter;
import com.alrivel.doweing.data.callback.ItemConsumer;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.MessageActions;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class BulletinSelectFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    /**
     * Rows built once in onCreate and handed to the adapter; refreshSelection and the select-all
     * toggle compare its size with the selected count.
     */
    private ArrayList<SelectItem> items = new ArrayList<>();
    private GroupLocation settings;
    /**
     * Bulletins keyed by id, supplied by show and read in onCreate.
     */
    private HashMap<Long, Message2> bulletins;

    private FNActionBar actionBar;

    private SearchView searchView;
    private RecyclerView recyclerView;
    private TextView deleteText;
    private TextView topButton;

    private RelativeLayout topLayout;
    private RelativeLayout selectAllLayout;
    private RelativeLayout deleteLayout;

    private ImageView deleteIcon;
    private ImageView selectAllIcon;

    private SelectListAdapter adapter;
    private ResponsiveScaler scaler;

    private PieProgressDialog loadingDialog;

    /**
     * scrollPosition, scrollOffset and scrollPadding are consumed once by refreshSelection, which
     * then resets them.
     */
    private int scrollPosition;
    private int scrollOffset;
    private int scrollPadding;
    /**
     * deleteCount is the number of delete requests sent; deletedCount counts the replies received
     * so far.
     */
    private int deleteCount;
    private int deletedCount;

    private UserItem session;

    /**
     * Messages with empty content are dropped here.
     */
    private ArrayList<SelectItem> toItems(ArrayList<Message2> bulletins) {
        ArrayList<SelectItem> items = new ArrayList<>();

        for (Message2 bulletin : bulletins) {
            if (bulletin.getContent().length() == 0) {
                continue;
            }

            // Each message is wrapped in an Announcement inside a SelectItem, keeping the input
            // order.
            items.add(new SelectItem(new Announcement(bulletin)));
        }

        return items;
    }

    /**
     * The fields are set directly on the instance instead of through arguments, so they are not
     * restored if the fragment is recreated. scrollPosition is an index into the bulletins sorted
     * newest first, without those of empty content, as the board lists them. Pass -1 to preselect nothing. scrollOffset of -1 means scroll to the selected
     * row itself.
     */
    public static void show(UserItem session, GroupLocation settings, HashMap<Long, Message2> bulletins, boolean animated, int scrollPosition, int scrollOffset, int scrollPadding) {
        BulletinSelectFragment fragment = new BulletinSelectFragment();
        fragment.session = session;
        fragment.settings = settings;
        fragment.bulletins = bulletins;
        fragment.scrollPosition = scrollPosition;
        fragment.scrollOffset = scrollOffset;
        fragment.scrollPadding = scrollPadding;

        FragmentNavigator navigator = FragmentNavigator.getInstance();
        navigator.show(fragment, animated);
    }

    /**
     * Does nothing when no loading dialog is held.
     */
    private void updateProgress(int percentage) {
        Tracker.start();

        if (loadingDialog != null) {
            loadingDialog.setPercentage(percentage);
        }
    }

    /**
     * Sends one delete request per selected item without waiting for each to finish, then counts
     * replies in the callback. confirmDelete returns early on an empty selection, so the exception
     * guards only other callers.
     */
    private void deleteSelected() {
        Tracker.start();

        deleteCount = adapter.countSelected();

        if (deleteCount == 0) throw new IllegalArgumentException("delete bulletin count == 0");

        deletedCount = 0;

        showLoading();

        for (SelectItem item : items) {
            if (!item.isSelected()) {
                continue;
            }

            MessageActions.deleteMessage(item.getBulletin().getSource(), new ItemConsumer() {
                @Override
                public void onDataReady(ApiError apiError, Message2 item) {
                    Tracker.start();

                    if (!isAdded()) {
                        return;
                    }

                    // Every reply counts whether or not apiError is set, so the screen closes once
                    // all requests have answered. With 4 selected, progress shows 25, 50 and 75,
                    // and the fourth reply finishes; integer division gives 42 after 3 of 7.
                    deletedCount++;

                    if (deletedCount == deleteCount) {
                        hideLoading();
                        finish();
                    } else {
                        updateProgress(deletedCount * 100 / deleteCount);
                    }
                }
            });
        }
    }

    /**
     * Applies the one-time preselection, then syncs the count label, the delete button's dimming
     * and the select-all checkbox with the adapter's selection. Runs after the view is built and
     * after every selection change.
     */
    private void refreshSelection() {
        // Pre-select the initially chosen bulletin once and scroll to it
        if (scrollPosition > -1 && scrollPosition < items.size()) {
            adapter.toggleItem(scrollPosition);
            // When scrollOffset is set it is passed as the row position to scroll to, with
            // scrollPadding as the pixel offset from the top; otherwise the selected row itself is
            // placed at the top.
            if (scrollOffset > -1) {
                LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
                manager.scrollToPositionWithOffset(scrollOffset, scrollPadding);
            } else {
                LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
                manager.scrollToPositionWithOffset(scrollPosition, 0);
            }
            // Resetting to -1 keeps later calls from toggling the row again, which would unselect
            // it.
            scrollPosition = -1;
            scrollOffset = 0;
            scrollPadding = 0;
        }

        int selectCount = adapter.countSelected();

        actionBar.setStartText(getString(R.string.bulletin_select_count)
                .replace("${BULLETIN_COUNT}", String.valueOf(selectCount)), getResources().getColor(R.color.dw_white), null);

        int selectAllResId = R.drawable.icon_checkbox_empty;

        // An alpha of 102 out of 255 is about 40%, matching the 0.4 text alpha of the dimmed
        // delete button.
        if (selectCount == 0) {
            deleteIcon.getDrawable().setAlpha(102);
            deleteText.setTextColor(getResources().getColor(R.color.dw_white));
            deleteText.setAlpha(0.4f);
        } else {
            // Only a non-empty, fully selected list shows the solid checkbox; an empty list takes
            // the zero branch first.
            if (selectCount == items.size()) {
                selectAllResId = R.drawable.icon_checkbox_solid_gray;
            }
            deleteIcon.getDrawable().setAlpha(255);
            deleteText.setTextColor(getResources().getColor(R.color.dw_white));
            deleteText.setAlpha(1);
        }

        selectAllIcon.setImageResource(selectAllResId);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Scrolling down hides the top bar; scrolling up, or a zero dy, shows it again.
            topLayout.setVisibility(dy > 0 ? View.GONE : View.VISIBLE);
        }
    };

    private RecyclerGestureListener.ItemClickListener itemClickListener = new RecyclerGestureListener.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The tapped position is toggled in the adapter, then the labels and icons are
            // refreshed.
            adapter.toggleItem(position);
            refreshSelection();
        }

        @Override
        public void onItemLongClick(View view, int i) {

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_top:
                    recyclerView.scrollToPosition(0);
                    break;
                case R.id.rl_select_all:
                    // Select-all works as a toggle: if every row is already selected it clears
                    // them all, otherwise it selects all.
                    if (adapter.countSelected() == items.size()) {
                        adapter.selectAll(false);
                    } else {
                        adapter.selectAll(true);
                    }
                    refreshSelection();
                    break;
                case R.id.rl_delete:
                    confirmDelete();
                    break;
            }
        }
    };

    /**
     * Ignores the request when nothing is selected, so deleteSelected never gets a zero count from
     * here; deletion starts only after the user confirms.
     */
    private void confirmDelete() {
        if (adapter.countSelected() == 0) {
            return;
        }

        new FNAlertDialog(requireContext())
                .setTitleText(getString(R.string.alert_bulletin_delete_title))
                .setContentText(getString(R.string.alert_bulletin_delete_message))
                .setCancelText(getString(R.string.confirm_decline))
                .setConfirmText(getString(R.string.confirm_delete))
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        deleteSelected();
                    }
                })
                .show();
    }

    private void showMoreMenu() {
        // Bottom sheet with delete and cancel; delete goes through the same confirmation as the
        // delete button.
        final Dialog dialog = new Dialog(requireContext(), R.style.BottomDialog);
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_bulletin_board_select_more_circle, null);
        scaler.scaleTree(dialogView);
        dialog.setContentView(dialogView);

        TextView deleteButton = dialogView.findViewById(R.id.txt_delete);
        TextView cancelButton = dialogView.findViewById(R.id.txt_cancel);

        ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
        // Stretches the sheet to the full screen width.
        layoutParams.width = requireContext().getResources().getDisplayMetrics().widthPixels;

        dialogView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);

        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                dialog.dismiss();
                confirmDelete();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                dialog.dismiss();
            }
        });
    }

    private void showLoading() {
        Tracker.start();

        if (loadingDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        } else {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        Tracker.start();

        // Cancels, dismisses and clears the held dialog so the next showLoading builds a new one.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);

        // Copies the map values into a list so they can be sorted.
        ArrayList<Message2> messages = new ArrayList<>(bulletins.values());

        Collections.sort(messages, new Comparator<Message2>() {
            @Override
            public int compare(Message2 o1, Message2 o2) {
                // Arguments are reversed, so higher createdAt sorts first: newest at the top.
                return Long.compare(o2.getCreatedAt(), o1.getCreatedAt());
            }
        });
        // The board lists no bulletins with empty content, and scrollPosition counts its rows.
        for (Iterator<Message2> it = messages.iterator(); it.hasNext(); ) {
            if (it.next().getContent().length() == 0) {
                it.remove();
            }
        }

        // Restrict the list to the session user's own bulletins
        if (settings.getRole() != MemberRole2.ADMINISTRATOR) {
            int originalSize = messages.size();
            // The preselected message is fetched before filtering so its new index can be found in
            // the shorter list.
            Message2 posMessage = messages.get(scrollPosition);
            ArrayList<Message2> userMessages = new ArrayList<>();
            for (Message2 message : messages) {
                if (session.getUserId() == message.getUserId().longValue()) {
                    userMessages.add(message);
                }
            }

            // If every message belongs to the session user, the list and indices stay as they are.
            // Otherwise scrollPosition becomes the message's new index, or -1 when it belongs to
            // another user, in which case refreshSelection preselects nothing; scrollOffset -1
            // makes it scroll to that row itself.
            if (originalSize != userMessages.size()) {
                scrollPosition = userMessages.indexOf(posMessage);
                scrollOffset = -1;
                messages = userMessages;
            }
        }

        // items is filled here, before onCreateView hands the same list to the adapter.
        items.addAll(toItems(messages));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Activity parentActivity = requireActivity();

        if (parentActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setBackgroundColor(getResources().getColor(R.color.dw_primary));
        actionBar.setStartImage(R.drawable.btn_nav_x_close_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();

                finish();
            }
        });

        // The count starts at 0; refreshSelection rewrites it once the preselection is applied.
        actionBar.setStartText(getString(R.string.bulletin_select_count).replace("${BULLETIN_COUNT}", "0"), getResources().getColor(R.color.dw_white), null);
        actionBar.setTitle(getString(R.string.title_bulletin), getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        // The more icon opens the bottom sheet from showMoreMenu.
        actionBar.setEndImage(R.drawable.btn_com_more_vertical_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();

                showMoreMenu();
            }
        });
        actionBar.show();

        View view = inflater.inflate(R.layout.fragment_bulletin_board_select_list, container, false);
        scaler.scaleTree(view);
        searchView = view.findViewById(R.id.sv_search);
        recyclerView = view.findViewById(R.id.rv_bulletin_list);
        topButton = view.findViewById(R.id.tv_top);
        deleteText = view.findViewById(R.id.tv_delete);

        topLayout = view.findViewById(R.id.rl_top);
        selectAllLayout = view.findViewById(R.id.rl_select_all);
        deleteLayout = view.findViewById(R.id.rl_delete);
        deleteIcon = view.findViewById(R.id.iv_delete);
        selectAllIcon = view.findViewById(R.id.iv_select_all);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireContext(), layoutManager.getOrientation());
        // The adapter gets the fragment's items list, and selection is read and toggled through
        // the adapter for those rows.
        adapter = new SelectListAdapter(items, scaler);

        // The search field stays expanded with no submit button, and this fragment receives its
        // query callbacks.
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.text_search));
        searchView.setOnQueryTextListener(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Row taps reach itemClickListener through RecyclerGestureListener; long presses do
        // nothing.
        recyclerView.addOnItemTouchListener(new RecyclerGestureListener(requireContext(), recyclerView, itemClickListener));
        recyclerView.addOnScrollListener(scrollListener);

        topButton.setOnClickListener(clickListener);
        selectAllLayout.setOnClickListener(clickListener);
        deleteLayout.setOnClickListener(clickListener);

        // Runs after the adapter and layout manager are attached, since the preselection scrolls
        // through the layout manager.
        refreshSelection();

        return view;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke reruns the adapter's filter; returning false leaves the SearchView's
        // default handling in place.
        adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting applies the same filter as typing.
        adapter.getFilter().filter(query);
        return false;
    }
}
