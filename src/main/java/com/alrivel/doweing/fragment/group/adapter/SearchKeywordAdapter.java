/*
 * Lists search keywords, where each stored string is a JSON object whose "name" field is the text
 * shown. Rows are inflated once and cached in a holder, and setKeywords swaps the list and
 * refreshes the view. A tap reports only the row position to KeywordSelectListener, so the caller
 * looks up the entry in its own list.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SearchKeywordAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> keywords;
    private KeywordSelectListener listener;

    public SearchKeywordAdapter(Context context, ArrayList<String> keywords, KeywordSelectListener listener) {
        this.context = context;
        this.keywords = keywords;
        this.listener = listener;
    }

    /**
     * Stores the given list itself rather than a copy; later changes to that list appear only
     * after another notifyDataSetChanged.
     */
    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords;
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        KeywordViewHolder holder;
        if (convertView == null) {
            holder = new KeywordViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_search_item_list, parent, false);
            holder.layout = convertView.findViewById(R.id.ll_keyword);
            holder.keyword = (TextView) convertView.findViewById(R.id.txt_keyword);
            convertView.setTag(holder);
        } else {
            holder = (KeywordViewHolder) convertView.getTag();
        }

        String item = getItem(position);
        String keyword = null;
        // The string is parsed again on every bind. If it is not valid JSON or has no "name", the
        // exception is printed and keyword stays null, and that null is then passed to setText.
        try {
            JSONObject json = new JSONObject(item);
            keyword = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.keyword.setText(keyword);

        // A new listener on each bind captures the current position, so a reused row reports the
        // position it now shows; the listener field must be non-null.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onKeywordSelected(position);
            }
        });

        return convertView;
    }

    static class KeywordViewHolder {

        View layout;
        TextView keyword;
    }

    public interface KeywordSelectListener {

        void onKeywordSelected(int position);
    }
}
