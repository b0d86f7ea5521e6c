/*
 * Feeds the popup's announcement list. Each row can expand to show its content, and the row whose
 * item is active shows a see-more entry instead. The adapter reads the BulletinItem list it is
 * given by reference, and each item's selected flag records whether its row is open. bind restores
 * that flag, so expansion survives recycling, and a tap toggles it. While a row opens, the
 * RecyclerView scrolls that row to the top. collapseAll clears every flag and scrolls back to the
 * first row.
 */
package com.alrivel.doweing.bulletin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.bulletin.Announcement;
import com.alrivel.doweing.widget.ExpandableLayout.ExpandableLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

/**
 * 佈告欄彈出清單 RecyclerView 的配接器
 * <p>
 * 扮演著 RecyclerView 與資料間的橋梁，將其自動填入對應的元件中
 */
public class PopupListAdapter extends RecyclerView.Adapter<PopupListAdapter.PopupViewHolder> {
    /**
     * Kept so collapseAll and onExpansionUpdate can reach its layout manager for scrolling.
     */
    private RecyclerView recyclerView;
    private ResponsiveScaler styler;
    private OnMoreClickListener listener;
    /**
     * Shared with the owner, which may clear and refill it; this adapter never copies the list.
     */
    private ArrayList<BulletinItem> items;

    /**
     * 佈告欄彈出項目的配接器
     *
     * @param recyclerView 連接到配接器的 RecyclerView
     * @param items        在彈出視窗中呈現的佈告
     * @param styler       系統自適應尺寸物件
     */
    public PopupListAdapter(RecyclerView recyclerView, ArrayList<BulletinItem> items, ResponsiveScaler styler) {
        this.recyclerView = recyclerView;
        this.styler = styler;
        this.items = items;
    }

    /**
     * 連接對「查看更多」項目點選事件的回呼監聽
     *
     * @param listener 「查看更多」項目點選事件的回呼監聽實例
     */
    public void setListener(OnMoreClickListener listener) {
        this.listener = listener;
    }

    /**
     * 繪製清單個別行內容的函式
     *
     * RecyclerView 行為規定
     *
     * @param holder   清單元件
     * @param position 欲填入資料的行編號
     */
    @Override
    public void onBindViewHolder(PopupViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * 收合所有展開列表
     */
    public void collapseAll() {
        // Each item's flag is cleared, then the list is scrolled to the first row and redrawn. An
        // empty list does nothing, not even the scroll.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(false);
            recyclerView.getLayoutManager().scrollToPosition(0);
            notifyDataSetChanged();
        }
    }

    /**
     * 取得清單的行個數
     *
     * RecyclerView 行為規定
     *
     * @return 清單中行的個數
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 生成清單列內容的元件
     *
     * RecyclerView 行為規定
     *
     * @param viewGroup ViewGroup
     * @param viewType  列對應的類別
     * @return 清單列的容器 ViewHolder
     */
    @Override
    public PopupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater v = LayoutInflater.from(viewGroup.getContext());
        View view = v.inflate(R.layout.adapter_popup_bulletin_board_item, viewGroup, false);
        styler.scaleTree(view);
        return new PopupViewHolder(view);
    }

    // ------------------------------------------------------------------------
    // class PopupViewHolder
    // ------------------------------------------------------------------------

    /**
     * 清單中個別行容器的管理類別
     *
     * 設定行中各個元件的行為
     */
    public class PopupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        private ExpandableLayout expandableLayout;
        private LinearLayout expander;
        private LinearLayout infoContainer;
        private RelativeLayout moreContainer;
        private TextView titleView;
        private TextView typeView;
        private TextView dateView;
        private TextView contentView;

        public PopupViewHolder(View itemView) {
            super(itemView);

            expandableLayout = itemView.findViewById(R.id.expandable_layout);
            infoContainer = itemView.findViewById(R.id.ll_info_container);
            moreContainer = itemView.findViewById(R.id.rl_more_container);
            expander = itemView.findViewById(R.id.ll_expander);
            titleView = itemView.findViewById(R.id.tv_title);
            typeView = itemView.findViewById(R.id.tv_bulletin_type);
            dateView = itemView.findViewById(R.id.tv_date);
            contentView = itemView.findViewById(R.id.tv_content);

            // Hidden once at creation and never shown again in this adapter, though bind still
            // sets its text.
            typeView.setVisibility(View.GONE);

            // The overshoot interpolator makes the expansion run slightly past its end size before
            // settling.
            expandableLayout.setInterpolator(new OvershootInterpolator());
            // The holder listens to its own layout's progress so it can bring its row to the top
            // while opening.
            expandableLayout.setOnExpansionUpdateListener(this);
            expander.setOnClickListener(this);
            moreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMoreClick();
                    }
                }
            });
        }

        public void bind(int coursePosition) {
            // set the initial status of the item
            expander.setSelected(items.get(coursePosition).isSelected());
            expandableLayout.setExpanded(items.get(coursePosition).isSelected(), false);

            if (items != null && items.size() > coursePosition) {
                BulletinItem bulletin = items.get(coursePosition);
                // An active item shows only the more container. Every other item hides it and
                // fills the info area.
                if (bulletin.isActive()) {
                    infoContainer.setVisibility(View.GONE);
                    moreContainer.setVisibility(View.VISIBLE);
                } else {
                    infoContainer.setVisibility(View.VISIBLE);
                    moreContainer.setVisibility(View.GONE);

                    // The BulletinItem getters map as they stand: summary goes to the title view,
                    // info to the type label, subtitle to the date, and title to the content view.
                    titleView.setText(bulletin.getSummary());
                    typeView.setText(Announcement.typeLabel(bulletin.getInfo()));
                    dateView.setText(bulletin.getSubtitle());
                    contentView.setText(bulletin.getTitle());
                }
            }
        }

        @Override
        public void onExpansionUpdate(float progress, int state) {
            // Expanded, or expanding with progress above 0, scrolls this row to the top of the list
            // as it expands.
            if (state == ExpandableLayout.EXPANDED || (state == ExpandableLayout.EXPANDING && progress > 0)) {
                // 展開完成，或展開中且插值超過 0 時，捲動至此列
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(getAdapterPosition(), 0);
            }
        }

        @Override
        public void onClick(View v) {
            // The expander's selected state drives the toggle. A collapsed row (false) becomes
            // true, and that value is stored on the item for later binds, shown on the expander
            // and applied to the layout.
            boolean newState = !expander.isSelected();
            items.get(getAdapterPosition()).setSelected(newState);
            expander.setSelected(newState);
            expandableLayout.setExpanded(newState);
        }
    }

    /**
     * 「查看更多」項目點選事件的回呼方法介面
     */
    public interface OnMoreClickListener {
        void onMoreClick();
    }
}
