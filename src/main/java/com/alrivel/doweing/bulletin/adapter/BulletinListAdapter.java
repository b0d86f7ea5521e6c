/*
 * Backs the announcement list on the online board and adds title search. The adapter holds two
 * references. allBulletins is the full list given at construction. bulletins holds the rows on
 * screen; it starts as the same list and is swapped for a filtered list when the Filter publishes.
 * Each row shows title and date and opens BulletinDetailFragment on tap. Long presses and the more
 * icon are reported through OnItemActionListener with the row's adapter position. The more icon
 * appears when the group settings are enabled or the user wrote the announcement.
 */
package com.alrivel.doweing.bulletin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.bulletin.Announcement;
import com.alrivel.doweing.bulletin.BulletinDetailFragment;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

/**
 * 線上佈告欄清單配接器
 * <p>
 * 對應到宣告清單 RecyclerView
 */
public class BulletinListAdapter extends RecyclerView.Adapter<BulletinListAdapter.BulletinViewHolder> implements Filterable {
    /**
     * Holds the rows now on screen. publishResults replaces it, so positions passed to the
     * listener index this list and not allBulletins.
     */
    private ArrayList<Announcement> bulletins;
    /**
     * The caller's own list object, and the source for every filter run. Changes the caller makes
     * to it appear on the next filter.
     */
    private ArrayList<Announcement> allBulletins;
    /**
     * Optional. While it is null, long presses and taps on the more icon do nothing.
     */
    private OnItemActionListener itemListener;
    private UserItem account;
    private GroupLocation settings;
    private ResponsiveScaler styler;

    /**
     * 宣告清單配接器
     *
     * @param account         使用者帳號資訊
     * @param settings        群組設定資訊
     * @param bulletins       在清單中顯示的宣告
     * @param styler          UI 自適應設計物件
     */
    public BulletinListAdapter(UserItem account, GroupLocation settings, ArrayList<Announcement> bulletins, ResponsiveScaler styler) {
        this.account = account;
        this.settings = settings;
        this.styler = styler;
        this.bulletins = bulletins;
        this.allBulletins = bulletins;
    }

    /**
     * 設定對於宣告清單的操作事件回呼接口
     *
     * @param listener 宣告清單的操作事件回呼接口
     */
    public void setItemListener(OnItemActionListener listener) {
        this.itemListener = listener;
    }

    /**
     * 繪製個別宣告標題行內容的函式
     *
     * @param holder        個別宣告的容器
     * @param coursePosition 宣告所在列的位置
     */
    @Override
    public void onBindViewHolder(final BulletinListAdapter.BulletinViewHolder holder, int coursePosition) {
        // The position is stored on the holder and read back inside bind() instead of being passed
        // as an argument.
        holder.boundPosition = coursePosition;
        holder.bind();
    }

    /**
     * 取得自定的宣告搜尋篩選器
     *
     * 透過標題子字串比對產生新清單
     *
     * @return 公告搜尋篩選器
     */
    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. performFiltering runs off the main thread and
        // publishResults on it, so only publishResults swaps the shown rows.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence filterPattern) {
                FilterResults filterResults = new FilterResults();
                ArrayList<Announcement> filteredList = new ArrayList<>();

                // With no source list, the result's values stay null. publishResults ignores that,
                // so the display stays as it was.
                if (allBulletins == null || allBulletins.size() == 0) {
                    return filterResults;
                }

                // An empty or blank pattern restores every announcement, placeholders included. A
                // real pattern always drops placeholders.
                if (filterPattern == null || filterPattern.toString().trim().equals("")) {
                    filteredList.addAll(allBulletins);
                } else {
                    for (Announcement bulletin : allBulletins) {
                        // 線上佈告欄搜尋僅限佈告欄標題列表
                        if (!bulletin.isPlaceholder() && bulletin.getTitle().toLowerCase().contains(filterPattern.toString().toLowerCase())) {
                            filteredList.add(bulletin);
                        }
                    }
                }

                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence filterPattern, FilterResults filterResults) {
                if (filterResults.values != null) {
                    // The filtered list becomes the shown list while allBulletins is left alone,
                    // so a later blank pattern brings every row back.
                    bulletins = (ArrayList<Announcement>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * 取得宣告清單列個數
     *
     * @return 宣告清單的列數
     */
    @Override
    public int getItemCount() {
        return bulletins.size();
    }

    /**
     * 生成宣告清單中可視內容的 UI 部件資源
     *
     * @param viewGroup             ViewGroup
     * @param viewType              宣告清單中的每個可視內容
     * @return 宣告清單中個別可視內容 UI 部件的容器 ViewHolder
     */
    @Override
    public BulletinViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater v = LayoutInflater.from(viewGroup.getContext());
        // Scaled once per created view; recycled holders keep the scaled sizes.
        View view = v.inflate(R.layout.adapter_bulletin_board_list_item, viewGroup, false);
        styler.scaleTree(view);
        return new BulletinViewHolder(view);
    }

    // ------------------------------------------------------------------------
    // ViewHolderClass : 對於個別「宣告行」容器
    // ------------------------------------------------------------------------
    public class BulletinViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout infoContainer;

        private TextView titleView;
        private TextView typeView;
        private TextView dateView;

        private ImageView moreIcon;

        /**
         * Set by onBindViewHolder just before bind(). It stays NO_POSITION until the first bind.
         */
        private int boundPosition = RecyclerView.NO_POSITION;

        /**
         * ViewHolder 的建構元，可用於創建各部件的物件實例
         *
         * 為了降低記憶體存取的成本，僅在創建 ViewHolder 時搜尋對應到版面上的部件
         * 取代每次繪製到視窗上再指定部件資源
         *
         * @param view 放置個別宣告內容的佈局資源
         */
        public BulletinViewHolder(View view) {
            super(view);

            // 取得各元件的物件實例
            infoContainer = view.findViewById(R.id.ll_info_container);
            titleView = view.findViewById(R.id.tv_outer_title);
            typeView = view.findViewById(R.id.tv_bulletin_type);
            dateView = view.findViewById(R.id.tv_date);
            moreIcon = view.findViewById(R.id.img_more);

            // 設定各元件的點擊監聽方法 (開啟宣告內容檢視)
            infoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int coursePosition = getAdapterPosition();
                    // getAdapterPosition can be -1 (NO_POSITION) while a layout is pending; the
                    // checks guard against negative and too large positions.
                    if (bulletins != null && coursePosition >= 0 && bulletins.size() > coursePosition) {
                        // Opens the detail page without animation for the row at this position in
                        // the shown, possibly filtered, list.
                        BulletinDetailFragment.show(false, bulletins.get(coursePosition));
                    }
                }
            });

            infoContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The index given to the listener refers to the shown list, which may be
                    // filtered, not to the full list.
                    if (itemListener != null && getAdapterPosition() >= 0) {
                        itemListener.onItemLongPress(getAdapterPosition());
                    }
                    // Returning true consumes the long press, so no click follows on release.
                    return true;
                }
            });

            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rules as the long press: a listener must be set, and the index is a
                    // position in the shown list.
                    if (itemListener != null && getAdapterPosition() >= 0) {
                        itemListener.onMoreClick(getAdapterPosition());
                    }
                }
            });
        }

        /**
         * 繪製個別宣告標題行內容的函式
         */
        public void bind() {
            // 繪製前確認此列位置在資料範圍內
            int coursePosition = boundPosition;

            // The type label is hidden on every bind, even though its text is still filled below.
            typeView.setVisibility(View.GONE);
            // When the position is at or past the list size, filling is skipped and the recycled
            // row keeps its previous texts.
            if (bulletins != null && bulletins.size() > coursePosition) {
                Announcement bulletin = bulletins.get(coursePosition);
                titleView.setText(bulletin.getTitle());
                typeView.setText(Announcement.typeLabel(bulletin.getType()));
                dateView.setText(bulletin.getDateText());
                // The more icon is visible when the settings are enabled or the account's user id
                // matches the author's. Otherwise it is INVISIBLE, which keeps its space so the
                // row layout does not shift.
                int visibility = settings.isEnabled() || account.getUserId() == bulletin.getSource().getUserId() ? View.VISIBLE : View.INVISIBLE;
                moreIcon.setVisibility(visibility);
            }
        }
    }

    // ------------------------------------------------------------------------
    // callback mechanism : 對於宣告清單個別列事件監聽方法
    // ------------------------------------------------------------------------
    public interface OnItemActionListener {
        /**
         * 經由 ViewHolder 的之 MoreClick 事件連接
         *
         * @param coursePosition 宣告清單中的每個可視內容
         */
        void onMoreClick(int coursePosition);

        /**
         * 經由 ViewHolder 的之 LongPress 事件連接
         *
         * @param coursePosition 宣告清單中的每個可視內容
         */
        void onItemLongPress(int coursePosition);
    }
}
