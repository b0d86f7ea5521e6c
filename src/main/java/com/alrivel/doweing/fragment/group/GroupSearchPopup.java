/*
 * Shows a full-screen popup that lists search tags saved in preferences under "group_search_tag"
 * as a JSON array of strings. Tapping a saved tag or submitting the text box passes the chosen
 * text to OnSearchTagListener and then closes the popup. Each show() reloads the stored tags,
 * builds a new view and replaces popupWindow, which dismiss() closes. Submitting the box first
 * appends its text to the stored array, so the saved list grows each time a search is submitted.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.fragment.group.adapter.KeywordAdapter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupSearchPopup {
    private Context context;
    private ResponsiveScaler scaler;
    private PopupWindow popupWindow;
    private ArrayList<String> tags = new ArrayList<>();

    private EditText searchInput;
    private ListView resultList;
    private TextView cancelButton;
    private KeywordAdapter tagAdapter;
    private OnSearchTagListener listener;

    public GroupSearchPopup(Context mContext, ResponsiveScaler mScaler, OnSearchTagListener mListener) {
        context = mContext;
        scaler = mScaler;
        listener = mListener;
    }

    /**
     * Parses the stored JSON array into strings. If nothing is stored, the list is empty. If
     * parsing throws, the exception is printed and the entries added before the failure are
     * returned, which is none if the array itself cannot be read.
     */
    private ArrayList<String> loadSearchTags() {
        String tagJson = PreferenceStore.getStringPref("group_search_tag", (String)null);
        ArrayList<String> tags = new ArrayList<>();

        if (tagJson != null) {
            try {
                JSONArray raw = new JSONArray(tagJson);
                for (int i = 0; i < raw.length(); i++) {
                    tags.add(raw.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tags;
    }

    public void dismiss() {
        Tracker.start();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void show(View anchor) {
        Tracker.start();
        // Reassigns the field on every show, so the adapter and the click handler below index the
        // same freshly loaded list.
        tags = loadSearchTags();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View root = inflater.inflate(R.layout.view_group_search, null);
        scaler.scaleTree(root);

        View listConatiner = root.findViewById(R.id.rl_search);
        searchInput = root.findViewById(R.id.et_search);
        resultList = root.findViewById(R.id.lv_search_list);
        cancelButton = root.findViewById(R.id.txt_cancel);

        tagAdapter = new KeywordAdapter(context, tags, new KeywordAdapter.OnKeywordClickListener() {
            @Override
            public void onKeywordClick(int position) {
                // The position comes from the adapter built over tags, so tags.get(position) reads
                // the row that was tapped. The size check keeps an empty list from being indexed.
                if (listener != null && tags != null && tags.size() > 0) {
                    listener.onTagSelected(tags.get(position));
                }

                // Closes the popup even when no listener is set.
                dismiss();
            }
        });
        resultList.setAdapter(tagAdapter);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Re-reads preferences instead of using the tags field, then appends the typed
                // text as it is, whether it is empty or already saved. For example, stored ["a"]
                // plus typed "b" writes ["a","b"] back.
                ArrayList<String> saved = loadSearchTags();
                JSONArray raw = new JSONArray();
                saved.add(searchInput.getText().toString());

                for (String tag : saved) {
                    raw.put(tag);
                }

                PreferenceStore.setStringPref("group_search_tag", raw.toString());
                if (listener != null) {
                    listener.onTagSelected(searchInput.getText().toString());
                }

                dismiss();
                // Returning false leaves the event unconsumed, so the text box's default action
                // handling still runs after the popup is dismissed.
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        root.setSoundEffectsEnabled(false);
        // The final true makes the window focusable, which lets the text box get keyboard input
        // inside the popup.
        popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.popup_animation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // PopupWindow needs a background drawable on older platform releases for outside touches
        // to dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Gravity.CENTER with zero offsets centres the popup in the anchor's window. The anchor
        // only supplies the window.
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public interface OnSearchTagListener {
        void onTagSelected(final String tag);
    }
}
