/*
 * Backs a checkbox list of announcements with title search. visibleItems is what the RecyclerView
 * shows and allItems is the full list. Both start as the same list, and filtering replaces only
 * visibleItems with a new list holding the same SelectItem objects. Selection lives on each
 * SelectItem: toggleItem and selectAll change items in the shown list, while countSelected counts
 * across all items, including those hidden by the current filter.
 */
package com.alrivel.doweing.bulletin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.bulletin.Announcement;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

/**
 * 線上佈告欄清單配接器
 * <p>
 * 對應到宣告清單 RecyclerView
 */
public class SelectListAdapter extends RecyclerView.Adapter<SelectListAdapter.SelectViewHolder> implements Filterable {
    /**
     * Positions given to toggleItem and bind index this list, which may be a filtered list.
     */
    private ArrayList<SelectItem> visibleItems;
    private ArrayList<SelectItem> allItems;
    private ResponsiveScaler styler;

    /**
     * 宣告清單配接器
     *
     * @param items           在清單中顯示的項目
     * @param styler          UI 自適應設計物件
     */
    public SelectListAdapter(ArrayList<SelectItem> items, ResponsiveScaler styler) {
        this.styler = styler;
        this.visibleItems = items;
        this.allItems = items;
    }

    /**
     * 回傳勾選狀態圖示資源
     *
     * @param checked 是否為勾選狀態
     */
    private int checkedIcon(boolean checked) {
        // The icon is chosen only by the item's flag: the selected-check drawable when true, the
        // plain check icon when false.
        return checked ? R.drawable.btn_album_check_selected : R.drawable.icon_album_check;
    }

    /**
     * 切換選取項目
     */
    public void toggleItem(int index) {
        // The index is a position in the shown list. An index outside it throws
        // IndexOutOfBoundsException from ArrayList.get.
        SelectItem item = visibleItems.get(index);
        item.setSelected(!item.isSelected());
        // The whole list is redrawn, not only the toggled row.
        notifyDataSetChanged();
    }

    /**
     * 繪製個別宣告標題行內容的函式
     *
     * @param holder        個別宣告的容器
     * @param coursePosition 宣告所在列的位置
     */
    @Override
    public void onBindViewHolder(final SelectListAdapter.SelectViewHolder holder, int coursePosition) {
        holder.bind(coursePosition);
    }

    /**
     * Acts on shown rows only. With a filter showing 3 of 10 items, selectAll(true) selects those
     * 3 and leaves the other 7 as they were.
     */
    public void selectAll(boolean selected) {
        for (SelectItem item : visibleItems) {
            item.setSelected(selected);
        }
        notifyDataSetChanged();
    }

    public int countSelected() {
        int count = 0;
        // Counts over allItems, so items selected earlier stay counted after a filter hides them.
        // With the 3 shown items selected and 2 hidden ones selected before, the result is 5.
        for (SelectItem item : allItems) {
            count += item.isSelected() ? 1 : 0;
        }
        return count;
    }

    /**
     * 取得自定的宣告搜尋篩選器
     * <p>
     * 透過標題子字串比對產生新清單
     *
     * @return 公告搜尋篩選器
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence filterPattern) {
                FilterResults filterResults = new FilterResults();
                ArrayList<SelectItem> filteredList = new ArrayList<>();

                // With no items, the result's values stay null and publishResults keeps the
                // current rows.
                if (allItems == null || allItems.size() == 0) {
                    return filterResults;
                }

                if (filterPattern == null || filterPattern.toString().trim().equals("")) {
                    filteredList.addAll(allItems);
                } else {
                    for (SelectItem item : allItems) {
                        // A case-insensitive substring match on the title. Unlike the board
                        // adapter, no item is excluded as a placeholder.
                        if (item.getTitle().toLowerCase().contains(filterPattern.toString().toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                }

                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence filterPattern, FilterResults filterResults) {
                if (filterResults.values != null) {
                    // Selection flags carry over because the filtered list holds the same
                    // SelectItem objects as allItems.
                    visibleItems = (ArrayList<SelectItem>) filterResults.values;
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
        return visibleItems.size();
    }

    /**
     * 生成宣告清單中可視內容的 UI 部件資源
     *
     * @param viewGroup             ViewGroup
     * @param viewType              宣告清單中的每個可視內容
     * @return 宣告清單中個別可視內容 UI 部件的容器 ViewHolder
     */
    @Override
    public SelectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater v = LayoutInflater.from(viewGroup.getContext());
        View view = v.inflate(R.layout.adapter_bulletin_board_select_list_item, viewGroup, false);
        styler.scaleTree(view);
        return new SelectViewHolder(view);
    }

    // ------------------------------------------------------------------------
    // ViewHolderClass : 對於個別「宣告行」容器
    // ------------------------------------------------------------------------
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView typeView;
        private TextView dateView;
        private ImageView checkIcon;

        /**
         * ViewHolder 的建構元，可用於創建各部件的物件實例
         * <p>
         * 為了降低記憶體存取的成本，僅在創建 ViewHolder 時搜尋對應到版面上的部件
         * 取代每次繪製到視窗上再指定部件資源
         *
         * @param view 放置個別宣告內容的佈局資源
         */
        public SelectViewHolder(View view) {
            super(view);

            // 取得各元件的物件實例
            titleView = view.findViewById(R.id.tv_outer_title);
            typeView = view.findViewById(R.id.tv_bulletin_type);
            dateView = view.findViewById(R.id.tv_date);
            checkIcon = view.findViewById(R.id.img_selected);
        }

        /**
         * 繪製個別宣告標題行內容的函式
         */
        public void bind(int coursePosition) {
            // 繪製前確認此列位置在資料範圍內
            // The type label is always hidden while its text is still filled.
            typeView.setVisibility(View.GONE);
            if (visibleItems != null && visibleItems.size() > coursePosition) {
                SelectItem item = visibleItems.get(coursePosition);
                titleView.setText(item.getTitle());
                typeView.setText(Announcement.typeLabel(item.getType()));
                dateView.setText(item.getDate());
                // The check icon follows the item's flag on every bind, so a toggle appears once
                // the list is redrawn.
                checkIcon.setImageResource(checkedIcon(item.isSelected()));
            }
        }
    }
}
