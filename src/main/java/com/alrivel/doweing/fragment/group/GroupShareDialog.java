/*
 * Lets the user share one point, route or drawing with other groups from a full-screen popup at
 * the bottom of the screen. show builds the view and a five-column grid over shareItems. If the
 * target cannot be shared, it fills the grid with one disabled tile; otherwise it asks UserRemote
 * for the user's groups, and the reply rebuilds shareItems as a leading enable tile followed by
 * selectable group tiles. Tapping group tiles updates the selection count and the title. The share
 * button sends one request per selected group through the service that matches the target type,
 * and the popup closes once every request has answered.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.adapter.SharingAdapter;
import com.alrivel.doweing.fragment.group.adapter.SharingMemberItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.DrawingSync;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmObjectHolder;
import com.alrivel.doweing.model2.RouteService;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.data.callback.ModelRequestConsumer;
import com.alrivel.doweing.data.callback.ModelSecondaryConsumer;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import com.alrivel.doweing.enums.Visibility;

public class GroupShareDialog implements View.OnClickListener{

    private Context context;
    private ResponsiveScaler dialogHost;
    private OnCloseListener closeListener;
    private PopupWindow popupWindow;

    private ImageView shareOthersView;
    private ImageView closeView;
    private RecyclerView groupListView;
    private TextView titleView;
    private TextView shareView;

    /**
     * Its runtime type picks both the canShare rule and the service that shareSelected calls.
     */
    private RealmObjectHolder shareTarget;
    private UserItem group;
    /**
     * Shared with the adapter; once show or the callback fills it, index 0 holds the disable or
     * enable tile and any group tiles follow.
     */
    private ArrayList<SharingMemberItem> shareItems = new ArrayList<>();
    private Group currentUser;
    private SharingAdapter adapter;

    /**
     * Recomputed from scratch on each group-tile tap, so it cannot drift from the selected flags.
     */
    private int selectedCount = 0;

    public GroupShareDialog(Context context, ResponsiveScaler dialogHost, Group currentUser, UserItem group, RealmObjectHolder shareTarget, OnCloseListener closeListener) {
        this.context = context;
        this.dialogHost = dialogHost;
        this.currentUser = currentUser;
        this.group = group;
        this.shareTarget = shareTarget;
        this.closeListener = closeListener;
    }

    /**
     * Only a non-null point, route or drawing with no parent id passes; any other object, or one
     * with a parent id, returns false, and show then lists a single disabled tile.
     */
    private boolean canShare() {

        if (shareTarget == null)
            return false;

        if(shareTarget instanceof PointModel && ((PointModel) shareTarget).getParentId() == null){
            return true;
        }

        if(shareTarget instanceof PullRouteModel && ((PullRouteModel) shareTarget).getParentId() == null){
            return true;
        }

        if(shareTarget instanceof DrawingItem && ((DrawingItem) shareTarget).getParentId() == null){
            return true;
        }

        return false;
    }


    /**
     * Branches on the tile's state: the disabled tile explains why sharing is off, the enable tile
     * opens the full group-sharing screen with the current list and target and then closes this
     * popup, and any other tile is a group whose selection was toggled.
     */
    private SharingAdapter.OnSharingItemClickListener itemListener = new SharingAdapter.OnSharingItemClickListener() {
        @Override
        public void onSharingItemClick(int position, SharingMemberItem item) {

            if (item.state.equals(SharingMemberItem.SelectState.TYPE_DISABLE)) {
                ToastHelper.showToast(context, context.getString(R.string.share_not_enable_for_shared_object), Toast.LENGTH_SHORT).show();
            } else if (item.state.equals(SharingMemberItem.SelectState.TYPE_ENABLE)) {
                ShareGroupsFragment.open(currentUser, group, false, shareItems, shareTarget);
                dismiss();
            } else {

                selectedCount = 0;

                for (SharingMemberItem member : shareItems) {
                    // Copies the tapped tile's flag onto every equal entry before counting, so the
                    // count reflects this tap.
                    if (member.equals(item)) {
                        member.selected = item.selected;
                    }
                    if(member.selected){
                        selectedCount++;
                    }
                }

                if(selectedCount > 0){
                    // With three tiles selected, ${NUM} in the title string becomes 3 and the
                    // share label turns to the primary colour; at zero both revert to the plain
                    // prompt and gray.
                    titleView.setText(context.getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));
                    shareView.setTextColor(context.getResources().getColor(R.color.dw_primary));
                }else{
                    titleView.setText(context.getString(R.string.share_to_message));
                    shareView.setTextColor(context.getResources().getColor(R.color.dw_gray5));
                }
            }
        }
    };

    /**
     * A successful reply rebuilds the list from scratch, so when both calls in show answer, the
     * second replaces the first instead of adding duplicates; an error reply leaves the list as it
     * was.
     */
    private GenericModelListConsumer<UserItem> shareCallback = new GenericModelListConsumer<UserItem>() {
        @Override
        public void onDataReady(ApiError error, UserItem value, ArrayList<Group> result) {

            Tracker.start();

            if(error == null) {

                shareItems.clear();
                shareItems.add(new SharingMemberItem(SharingMemberItem.SelectState.TYPE_ENABLE));


                for (Group group : result) {

                    // Skips the entry whose id matches currentUser, so it is never offered as a
                    // target.
                    if(group.getId() == currentUser.getId()){
                    }else{
                        shareItems.add(new SharingMemberItem(group, false));
                    }
                }

                adapter.setItems(shareItems);
            }
        }
    };

    /**
     * Only tiles that are selected and in TYPE_NONE state send a request, so with nothing selected
     * no request is made and the popup stays open. Each request raises pendingCount before it is
     * sent and each reply lowers it; the reply that brings it to zero shows one success toast with
     * the number of successes and dismisses.
     */
    private void shareSelected(){
        // Requests still waiting for a reply, and requests that succeeded
        final int[] pendingCount = {0};
        // One-element arrays, because the anonymous callbacks can only capture effectively final
        // locals yet must update these counts.
        final int[] finishCount = {0};

        for(SharingMemberItem sharing : shareItems){
            if(sharing.selected && sharing.state.equals(SharingMemberItem.SelectState.TYPE_NONE)){
                if(shareTarget != null){
                    if(shareTarget instanceof PointModel){
                        pendingCount[0] += 1;
                        PointManager.sharePoint((PointModel) shareTarget, sharing.member, new ModelSecondaryConsumer<Group>() {
                            @Override
                            public void onDataReady(ApiError error, Group _obj, PointModel point) {

                                // With two groups selected and the second failing: the success
                                // takes pending from 2 to 1 and finish to 1; the failure takes
                                // pending to 0 and shows a fail toast; then the success toast
                                // shows 1 and the popup dismisses.
                                pendingCount[0] -= 1;

                                if(error == null){
                                    finishCount[0] += 1;
                                }else {
                                    // The server's error message is appended in parentheses to the
                                    // localized failure text.
                                    ToastHelper.showToast(context, context.getString(R.string.msg_share_point_fail)+ "(" + error.message+")" , Toast.LENGTH_SHORT).show();
                                }

                                if(pendingCount[0] <= 0){
                                    if(finishCount[0] > 0){
                                        ToastHelper.showToast(context, context.getString(R.string.msg_share_point_success).replace("${NUM}", String.valueOf(finishCount[0])), Toast.LENGTH_SHORT).show();
                                    }
                                    dismiss();
                                }

                            }
                        });

                    }else if(shareTarget instanceof PullRouteModel){
                        pendingCount[0] += 1;
                        // Counts and reports exactly as the point branch does, using the route
                        // service and route messages.
                        RouteService.shareRoute((PullRouteModel) shareTarget, sharing.member, new ModelEventConsumer<Group>() {
                            @Override
                            public void onDataReady(ApiError error, Group _obj, PullRouteModel result) {
                                pendingCount[0] -= 1;

                                if(error == null){
                                    finishCount[0] += 1;
                                }else {
                                    ToastHelper.showToast(context, context.getString(R.string.msg_share_route_fail)+ "(" + error.message+")" , Toast.LENGTH_SHORT).show();
                                }

                                if(pendingCount[0] <= 0){
                                    if(finishCount[0] > 0){
                                        ToastHelper.showToast(context, context.getString(R.string.msg_share_route_success).replace("${NUM}", String.valueOf(finishCount[0])), Toast.LENGTH_SHORT).show();
                                    }
                                    dismiss();
                                }
                            }
                        });
                    }else if(shareTarget instanceof DrawingItem){
                        pendingCount[0] += 1;
                        // Counts and reports exactly as the point branch does, using the drawing
                        // service and drawing messages.
                        DrawingSync.shareDrawing((DrawingItem) shareTarget, sharing.member, new ModelRequestConsumer<Group>() {
                            @Override
                            public void onDataReady(ApiError error, Group _obj, DrawingItem result) {
                                pendingCount[0] -= 1;

                                if(error == null){
                                    finishCount[0] += 1;
                                }else {
                                    ToastHelper.showToast(context, context.getString(R.string.msg_share_drawing_fail)+ "(" + error.message+")" , Toast.LENGTH_SHORT).show();
                                }

                                if(pendingCount[0] <= 0){
                                    if(finishCount[0] > 0){
                                        ToastHelper.showToast(context, context.getString(R.string.msg_share_drawing_success).replace("${NUM}", String.valueOf(finishCount[0])), Toast.LENGTH_SHORT).show();
                                    }

                                    dismiss();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Does nothing before show has created a window.
     */
    public void dismiss() {

        Tracker.start();

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void show(View invoker) {

        Tracker.start();

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_group_sharing, null);
        dialogHost.scaleTree(rootView);

        shareOthersView = (ImageView) rootView.findViewById(R.id.img_others);
        groupListView = (RecyclerView) rootView.findViewById(R.id.rv_group_list);
        closeView = (ImageView) rootView.findViewById(R.id.img_close);
        titleView = (TextView) rootView.findViewById(R.id.txt_title);
        shareView = (TextView) rootView.findViewById(R.id.txt_share);

        // A secret group gets the disabled link-share icon; onClick checks SECRET again before
        // acting.
        shareOthersView.setImageResource(currentUser.getType().equals(Visibility.SECRET) ? R.drawable.btn_actionsheet_linkshare_disable : R.drawable.btn_actionsheet_linkshare_normal);

        // Created here and not in the constructor, so itemListener and shareCallback rely on show
        // having run first.
        adapter = new SharingAdapter(context,  shareItems, dialogHost, itemListener);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 5);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        groupListView.setLayoutManager(gridLayoutManager );

        groupListView.setAdapter(adapter);

        shareOthersView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        shareView.setOnClickListener(this);

        rootView.setSoundEffectsEnabled(false);
        // A tap on the root view that no child handles dismisses the popup, with its click sound
        // turned off.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // MATCH_PARENT in both directions, so the window covers the screen and is placed at the
        // bottom of the invoker's window.
        popupWindow = new PopupWindow(rootView, -1, -1, true);
        popupWindow.setAnimationStyle(R.style.popup_animation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(invoker, Gravity.BOTTOM, 0, 0);


        if(!canShare()){
            shareItems.clear();
            shareItems.add(new SharingMemberItem(SharingMemberItem.SelectState.TYPE_DISABLE));
            adapter.setItems(shareItems);

        }else{
            // Both calls deliver to shareCallback, and whichever successful reply arrives last
            // decides the grid contents.
            UserRemote.queryUserGroups(group, null, shareCallback);
            UserRemote.pullUserGroups(group, null, shareCallback);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch returns, so a click runs only one action.
        if (v.getId() == R.id.img_close) {
            dismiss();
            return;
        }

        if (v.getId() == R.id.txt_share) {
            shareSelected();
            return;
        }

        if (v.getId() == R.id.img_others) {

            if(currentUser.getType().equals(Visibility.SECRET)){
                ToastHelper.showToast(context, context.getString(R.string.share_not_enable_in_secret_group), Toast.LENGTH_SHORT).show();
            }else{
                // The close listener is told before the popup is dismissed, and only for groups
                // that are not secret.
                closeListener.onClose();
                dismiss();
            }

            return;
        }
    }



}
