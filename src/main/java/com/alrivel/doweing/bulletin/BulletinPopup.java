/*
 * Shows a drop-down popup of recent announcements that covers the action bar. The constructor only
 * stores the user, group settings, context, anchor and scaler. show() builds the popup view with
 * its RecyclerView, PopupListAdapter and divider, wires the minimise and create buttons, places
 * the window over the action bar, and calls setBulletins last. setBulletins clears and refills the
 * one bulletins list that the adapter also holds, so a later call while the popup is visible only
 * needs notifyDataSetChanged. Every dismissal collapses the expanded rows through the dismiss
 * listener.
 */
package com.alrivel.doweing.bulletin;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.bulletin.adapter.BulletinDividerDecoration;
import com.alrivel.doweing.bulletin.adapter.BulletinItem;
import com.alrivel.doweing.bulletin.adapter.PopupListAdapter;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * 佈告欄彈出視窗
 * <p>
 * 佈告欄的彈出視窗
 */
public class BulletinPopup {
    /**
     * Passed by reference to PopupListAdapter. It is cleared and refilled in place but never
     * reassigned, so the adapter always reads the current rows.
     */
    private ArrayList<BulletinItem> bulletins = new ArrayList<>();
    private Context context;
    private View anchorView;
    private PopupWindow popupWindow;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private PopupListAdapter listAdapter;
    private BulletinDividerDecoration dividerDecoration;

    private Button minButton;
    private Button createButton;

    // user and group
    private UserItem bulletinManager;
    /**
     * Passed on to the board and edit pages, and read by show() to decide whether the create
     * button stays visible.
     */
    private GroupLocation settings;

    private ResponsiveScaler styler;
    private OnCloseListener closeListener;

    /**
     * The see-more row closes the popup first and then opens the full board page with the same
     * user and settings.
     */
    private PopupListAdapter.OnMoreClickListener moreClickListener = new PopupListAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick() {
            dismiss();
            BulletinBoardFragment.launch(bulletinManager, settings, false);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_min: {
                    // The close callback runs only for the minimise button. Tapping outside,
                    // tapping the background or the other actions close the popup without calling
                    // it.
                    if (closeListener != null) {
                        closeListener.onClose();
                    }
                    dismiss();
                }
                break;
                case R.id.btn_create: {
                    // Closed before the editor opens so the popup does not stay on top of the new
                    // page.
                    dismiss();
                    BulletinEditFragment.show(settings, false, null);
                }
                break;
            }
        }
    };

    /**
     * 佈告欄彈出視窗建構元
     *
     * @param bulletinManager 佈告欄管理者資訊
     * @param settings 佈告欄管理者的設定
     * @param ctx 欲顯示彈出視窗的環境
     * @param anchor 彈出視窗的錨點 ActionBar
     * @param styler UI 自適應設計物件
     */
    public BulletinPopup(UserItem bulletinManager, GroupLocation settings, Context ctx, View anchor, ResponsiveScaler styler) {
        this.bulletinManager = bulletinManager;
        this.settings = settings;
        this.context = ctx;
        this.anchorView = anchor;
        this.styler = styler;
    }

    /**
     * 關閉彈出視窗
     */
    public void dismiss() {
        Tracker.start();
        // popupWindow stays null until show() runs, so calling dismiss earlier does nothing.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * 設定彈出視窗被關閉時的回呼方法
     *
     * @param listener 關閉彈出視窗時的回呼實例
     */
    public void setCloseListener(BulletinPopup.OnCloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * 設定彈出視窗中可看見的佈告清單，並在底部增加「查看更多」的項目
     *
     * @param newBulletins 欲顯示在彈出視窗中的佈告清單
     */
    public void setBulletins(Collection<Message2> newBulletins) {
        Tracker.start();
        // A null collection leaves the current rows and the display unchanged.
        if (newBulletins == null) {
            return;
        }

        bulletins.clear();

        // 根據發布時間遞減排序
        ArrayList<Message2> sortedList = new ArrayList<>(newBulletins);
        // Newest first: comparing rhs to lhs reverses the natural order, so createdAt 200 sorts
        // ahead of 100.
        Collections.sort(sortedList, new Comparator<Message2>() {
            @Override
            public int compare(Message2 lhs, Message2 rhs) {
                return Long.compare(rhs.getCreatedAt(), lhs.getCreatedAt());
            }
        });

        // 將前 5 個有內容的佈告加入列表
        for (int i = 0, nonEmptyCount = 0; i < sortedList.size() && nonEmptyCount < 5; i++) {
            if (sortedList.get(i).getContent().length() != 0) {
                bulletins.add(new BulletinItem(new Announcement(sortedList.get(i))));
                nonEmptyCount++;
            }
        }

        // 最後一行增加一項「查看更多」按鈕
        bulletins.add(new BulletinItem(new Announcement()));

        // Only a visible popup is notified. show() calls this method after the window is up, so
        // the first fill also reaches the adapter here.
        if (isShowing()) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 呈現彈出視窗
     *
     * @param newBulletins 欲顯示在彈出視窗中的佈告清單
     */
    public void show(Collection<Message2> newBulletins) {
        Tracker.start();
        // A second show() while the popup is visible is ignored, including its new list.
        // setBulletins is the way to update a visible popup.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupView = layoutInflater.inflate(R.layout.view_bulletin_board_window, null);
        styler.scaleTree(popupView);

        recyclerView = popupView.findViewById(R.id.rv_bulletin);
        minButton = popupView.findViewById(R.id.btn_min);
        createButton = popupView.findViewById(R.id.btn_create);
        // The adapter receives the same bulletins list object, so later refills through
        // setBulletins reach it without a new adapter.
        listAdapter = new PopupListAdapter(recyclerView, bulletins, styler);

        layoutManager = new LinearLayoutManager(context);
        dividerDecoration = new BulletinDividerDecoration(context, layoutManager.getOrientation());
        dividerDecoration.setDivider(Objects.requireNonNull(ContextCompat.getDrawable(context, R.drawable.divider_group_bulletin)));

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(listAdapter);
        recyclerView.addItemDecoration(dividerDecoration);

        // 檢查是否有群組設定權限
        if (settings.getType() == Visibility.CHANNEL && !settings.isEnabled()) {
            createButton.setVisibility(View.GONE);
        }

        listAdapter.setListener(moreClickListener);
        minButton.setOnClickListener(clickListener);
        createButton.setOnClickListener(clickListener);

        // A tap on the popup's empty area closes it, and sound effects are turned off for that
        // background tap.
        popupView.setSoundEffectsEnabled(false);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 創建彈出視窗並設定屬性值
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.up_down_animation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        // 量測 ActionBar 容器高度，讓彈出視窗向上位移覆蓋在 ActionBar 上
        ((FNActionBar) anchorView).getContainer().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = ((FNActionBar) anchorView).getContainer().getMeasuredHeight();

        popupWindow.showAsDropDown(anchorView, 0, -height);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears every row's selected flag, so the next showing starts with all rows
                // collapsed and scrolled to the first row.
                listAdapter.collapseAll();
            }
        });

        // Filled only after the window is showing, so isShowing() is true inside setBulletins and
        // the adapter gets notified.
        setBulletins(newBulletins);
    }

    /**
     * 檢查彈出視窗是否正在呈現中
     *
     * @return 呈現中為 true，否則為 false
     */
    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * 關閉彈出視窗時的回呼
     */
    public interface OnCloseListener {
        void onClose();
    }
}
