/*
 * Shows a full-screen popup that lists audio categories fetched from CloudApi and reports the one
 * the user taps. show inflates and scales the layout, wires the adapter and close button, starts
 * loadCategories and then opens the PopupWindow. The query callback rebuilds the shared categories
 * list, flags the entry equal to the current selection, and hides the loading dialog. A tap goes
 * through adapterListener to the caller's CategorySelectListener, and then the popup closes.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.adapter.CategoryListAdapter;
import com.alrivel.doweing.fragment.group.adapter.ChannelCategory;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.data.callback.ListItemCallback;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Objects;

public class GroupCategoryPopup {

    private Context context;
    private PopupWindow popupWindow;
    private ResponsiveScaler dialogHost;
    private RecyclerView categoryList;
    private CategoryListAdapter categoryAdapter;
    /**
     * Backing list handed to the adapter in show. loadCategories clears and refills this same
     * instance, so entries from an earlier show stay until a successful query replaces them.
     */
    private ArrayList<ChannelCategory> categories = new ArrayList<>();
    private ImageView closeButton;
    private LoadingDialog progressDialog;
    /**
     * Category passed to show. Only its getChannel value is used, to flag the matching fetched
     * entry; null leaves every entry unflagged.
     */
    private ChannelCategory selectedCategory = null;
    private CategorySelectListener listener;

    public interface CategorySelectListener {
        void onSelect(ChannelCategory category);
    }

    public GroupCategoryPopup(Context context, ResponsiveScaler dialogHost, CategorySelectListener listener) {
        this.context = context;
        this.dialogHost = dialogHost;
        this.listener = listener;
    }

    private void loadCategories() {
        showLoading();
        CloudApi.queryCategories(new ListItemCallback() {
            @Override
            public void onDataReady(ApiError error, ArrayList<AudioCategory> channelCategories) {
                Tracker.start();
                // On error the list and adapter are left as they were, but hideLoading still runs
                // below, so the loading dialog is closed after a failed query too.
                if (error == null) {
                    // Once data arrives, this swaps the single-span grid layout manager set in
                    // show for a vertical linear one.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(GroupCategoryPopup.this.context, LinearLayoutManager.VERTICAL, false);
                    categoryList.setLayoutManager(layoutManager);
                    categories.clear();
                    AudioCategory selected = selectedCategory != null ? selectedCategory.getChannel() : null;
                    for(AudioCategory category : channelCategories) {
                        // Objects.equals accepts a null selection. With no current category, each
                        // item compares unequal and gets false.
                        boolean isSelected = Objects.equals(category, selected);
                        categories.add(new ChannelCategory(category, category.getDescription(), category.getTitle(), isSelected));
                    }

                    categoryAdapter.setCategories(categories);
                }
                hideLoading();
            }
        });
    }

    private void showLoading() {
            Tracker.start();
            // The guard keeps at most one dialog: a second call while one is showing does nothing.
            // hideLoading clears the field, so the next call creates a fresh dialog.
            if (this.progressDialog == null) {
                LoadingDialog pd2 = new LoadingDialog(this.context);
                pd2.show();
                this.progressDialog = pd2;
            }
        }

    private void hideLoading() {
        Tracker.start();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    public void dismiss() {
        Tracker.start();
        // Before the first show no PopupWindow exists, so the call then does nothing.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void show(View view, ChannelCategory current) {
        Tracker.start();

        selectedCategory = current;

        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.view_group_category_list, null);
        dialogHost.scaleTree(mainView);

        mainView.findViewById(R.id.rl_label);

        categoryList = mainView.findViewById(R.id.rv_info);
        closeButton = mainView.findViewById(R.id.img_close);

        // The adapter and the list view must be assigned before loadCategories is called, because
        // its callback writes to both fields.
        categoryAdapter = new CategoryListAdapter(categories, dialogHost, adapterListener);
        categoryList.setAdapter(categoryAdapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        GridLayoutManager list_lm = new GridLayoutManager(context, 1);
        list_lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        categoryList.setLayoutManager(list_lm);

        loadCategories();

        boolean sound = false;
        mainView.setSoundEffectsEnabled(sound);

        // The final true makes the window focusable. With outside touch enabled and a background
        // drawable set, touches outside its content dismiss it.
        popupWindow = new PopupWindow(mainView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.popup_animation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private CategoryListAdapter.OnCategoryListClickListener adapterListener = new CategoryListAdapter.OnCategoryListClickListener() {
        @Override
        public void onCategoryClick(ChannelCategory category) {
            // The caller is notified before the popup closes. listener is used without a null
            // check, so a non-null listener must be given to the constructor.
            listener.onSelect(category);
            dismiss();
        }
    };
}
