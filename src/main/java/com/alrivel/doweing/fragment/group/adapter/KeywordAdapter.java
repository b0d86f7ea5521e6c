/*
 * Shows keyword strings, one text view per row, and reports the clicked row's position to a
 * listener. Rows are reused through a holder kept in the view's tag. The click handler is replaced
 * on every bind so that it carries the current position. The caller maps the position back to a
 * keyword itself, for example with getItem.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;

import java.util.ArrayList;

public class KeywordAdapter extends BaseAdapter {

    private Context context;

    /**
     * Read by reference on every getCount and getItem call, so changes to this list appear after
     * the adapter is notified.
     */
    private ArrayList<String> keywords;

    private OnKeywordClickListener listener;

    public static interface OnKeywordClickListener {
        void onKeywordClick(int position);
    }

    public KeywordAdapter(Context context, ArrayList<String> keywords, OnKeywordClickListener listener) {
        this.context = context;
        this.keywords = keywords;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return keywords.size();
    }

    @Override
    public String getItem(int position) {
        return keywords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions are used as ids, so they are not stable across list changes.
        return position;
    }

    static class KeywordViewHolder {
        View container;
        TextView keywordText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        KeywordViewHolder holder = null;
        // Inflated with the parent but not attached, so layout params apply while the ListView
        // still adds the row.
        if (convertView == null) {
            holder = new KeywordViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_search_item_list, parent, false);
            holder.container = convertView.findViewById(R.id.ll_keyword);
            holder.keywordText = (TextView) convertView.findViewById(R.id.txt_keyword);
            convertView.setTag(holder);
        } else {
            holder = (KeywordViewHolder) convertView.getTag();
        }
        String keyword = getItem(position);
        holder.keywordText.setText(keyword);

        // The whole container is the click target. The listener is called without a null check, so
        // the constructor needs a non-null one.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeywordClick(position);
            }
        });
        return convertView;
    }

}
