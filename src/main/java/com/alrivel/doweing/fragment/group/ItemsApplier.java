/*
 * Applies a list built by ItemsLoader to the panel's views, skipping everything when a newer load
 * has started. For the current category it shows or hides the empty state and sets the adapter's
 * rows only if the loader received that category's collection, then sets span count and
 * orientation from the display mode and panel state, and optionally finds the first selected row
 * to scroll to. Afterwards it presets the filter chips, sizes the content frame, hides the
 * progress overlay, runs onDone when no selected row was found, and posts the title lookup.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.util.ArrayList;

class ItemsApplier implements Runnable {
    final ItemsLoader loader;
    final ArrayList<MapObject> items;

    ItemsApplier(ItemsLoader loader, ArrayList<MapObject> items) {
        this.loader = loader;
        this.items = items;
    }

    @Override
    public void run() {
        // a newer load has started; drop these results
        if (loader.loadId != loader.panel.loadId) {
            return;
        }

        // First selected row, or -1 when none was searched for or found.
        int index = -1;

        switch(loader.panel.currentFilter) {
            case 8:

                // A null collection comes from a layout-only reload; then the rows already shown
                // stay, and so does the empty-state view.
                if (loader.pins != null) {
                    if (items.size() > 0)
                        loader.panel.emptyLayout.setVisibility(View.GONE);
                    else {
                        loader.panel.emptyImage.setImageResource(R.drawable.icon_pin_empty);
                        loader.panel.emptyText.setText(R.string.list_pin_empty_title);

                        loader.panel.emptyLayout.setVisibility(View.VISIBLE);
                    }

                    loader.panel.mainAdapter.setItems(items);
                }

                // Pins are a vertical single column in list mode and two columns in grid mode.
                if (loader.panel.displayMode == 0)
                    loader.panel.layoutManager.setSpanCount(1);
                else
                    loader.panel.layoutManager.setSpanCount(2);

                loader.panel.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                loader.panel.mainAdapter.notifyDataSetChanged();

                if (loader.scrollToSelected) {
                    // Reads the adapter's rows rather than the applied list, so a layout-only
                    // reload searches the rows already shown.
                    ArrayList<MapObject> items = loader.panel.mainAdapter.getItems();

                    for (int i = 0; i < items.size(); i++) {
                        // The first row whose pin the listener's isSelectable accepts is the one
                        // scrolled to.
                        if (loader.panel.itemListener.isSelectable(items.get(i).pin.getId())) {
                            index = i;
                            break;
                        }
                    }
                }

                break;
            case 2:

                if (loader.pins != null) {
                    if (items.size() > 0)
                        loader.panel.emptyLayout.setVisibility(View.GONE);
                    else {
                        loader.panel.emptyImage.setImageResource(R.drawable.icon_media_empty);
                        loader.panel.emptyText.setText(R.string.list_photo_empty_title);

                        loader.panel.emptyLayout.setVisibility(View.VISIBLE);
                    }

                    loader.panel.mainAdapter.setItems(items);
                }

                // In list mode media scroll sideways, in two rows when the panel is EXPANDED and
                // one otherwise; grid mode is four vertical columns. Drawings and routes below use
                // the same shape.
                if (loader.panel.displayMode == 0) {
                    loader.panel.layoutManager.setSpanCount(loader.panel.getPanelState() == SlidingUpPanel.PanelState.EXPANDED ? 2 : 1);
                    loader.panel.layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                } else {
                    loader.panel.layoutManager.setSpanCount(4);
                    loader.panel.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                }

                loader.panel.mainAdapter.notifyDataSetChanged();

                if (loader.scrollToSelected) {
                    ArrayList<MapObject> items = loader.panel.mainAdapter.getItems();

                    for (int i = 0; i < items.size(); i++) {
                        if (loader.panel.itemListener.isSelectable(items.get(i).pin.getId())) {
                            index = i;
                            break;
                        }
                    }
                }

                break;
            case 4:

                if (loader.drawings != null) {
                    if (items.size() > 0)
                        loader.panel.emptyLayout.setVisibility(View.GONE);
                    else {
                        loader.panel.emptyImage.setImageResource(R.drawable.icom_drawing_empty);
                        loader.panel.emptyText.setText(R.string.list_drawing_empty_title);

                        loader.panel.emptyLayout.setVisibility(View.VISIBLE);
                    }

                    loader.panel.mainAdapter.setItems(items);
                }

                if (loader.panel.displayMode == 0) {
                    loader.panel.layoutManager.setSpanCount(loader.panel.getPanelState() == SlidingUpPanel.PanelState.EXPANDED ? 2 : 1);
                    loader.panel.layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                } else {
                    loader.panel.layoutManager.setSpanCount(4);
                    loader.panel.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                }

                loader.panel.mainAdapter.notifyDataSetChanged();

                if (loader.scrollToSelected) {
                    ArrayList<MapObject> items = loader.panel.mainAdapter.getItems();

                    for (int i = 0; i < items.size(); i++) {
                        // Drawings count as selected through the listener's isEditable.
                        if (loader.panel.itemListener.isEditable(items.get(i).drawing.getDrawingId())) {
                            index = i;
                            break;
                        }
                    }
                }

                break;
            case 32:

                if (loader.routes != null) {
                    if (items.size() > 0)
                        loader.panel.emptyLayout.setVisibility(View.GONE);
                    else {
                        loader.panel.emptyImage.setImageResource(R.drawable.icom_route_empty);
                        loader.panel.emptyText.setText(R.string.list_route_empty_title);

                        loader.panel.emptyLayout.setVisibility(View.VISIBLE);
                    }

                    loader.panel.mainAdapter.setItems(items);
                }

                if (loader.panel.displayMode == 0) {
                    loader.panel.layoutManager.setSpanCount(loader.panel.getPanelState() == SlidingUpPanel.PanelState.EXPANDED ? 2 : 1);
                    loader.panel.layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                } else {
                    loader.panel.layoutManager.setSpanCount(4);
                    loader.panel.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                }

                loader.panel.mainAdapter.notifyDataSetChanged();

                if (loader.scrollToSelected) {
                    ArrayList<MapObject> items = loader.panel.mainAdapter.getItems();

                    for (int i = 0; i < items.size(); i++) {
                        // Routes count as selected through the listener's isDeletable.
                        if (loader.panel.itemListener.isDeletable(items.get(i).route.getId())) {
                            index = i;
                            break;
                        }
                    }
                }

                break;
            case 16:

                if (loader.pins != null) {
                    if (items.size() > 0)
                        loader.panel.emptyLayout.setVisibility(View.GONE);
                    else {
                        loader.panel.emptyImage.setImageResource(R.drawable.icon_post_empty);
                        loader.panel.emptyText.setText(R.string.list_post_empty_title);

                        loader.panel.emptyLayout.setVisibility(View.VISIBLE);
                    }

                    // Every loaded post starts collapsed, and entries for posts no longer listed
                    // are dropped.
                    loader.panel.expandedStates.clear();

                    for (MapObject i : items)
                        loader.panel.expandedStates.put(i.post.getPostId(), false);

                    loader.panel.mainAdapter.setItems(items);
                }

                // Posts are one vertical column in both display modes, and no selected row is
                // searched for.
                if (loader.panel.displayMode == 0)
                    loader.panel.layoutManager.setSpanCount(1);
                else
                    loader.panel.layoutManager.setSpanCount(1);

                loader.panel.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                loader.panel.mainAdapter.notifyDataSetChanged();

                break;
        }

        // Puts the selected row at the leading edge of the list.
        if (index != -1)
            loader.panel.layoutManager.scrollToPositionWithOffset(index, 0);

        // Called after every applied load, so switching category resets the fixed chips to that
        // category's presets.
        loader.panel.updateFilterStates(loader.panel.searchItems, loader.panel.currentFilter);

        ViewGroup.LayoutParams layoutParams = loader.panel.contentFrame.getLayoutParams();

        // The content frame fills the panel when EXPANDED and takes 25.4% of the panel height when
        // COLLAPSED or ANCHORED. Example: a 1920 px panel gives (int) (1920 * 0.254f) = 487. Other
        // states leave the height unchanged.
        if (loader.panel.getPanelState() == SlidingUpPanel.PanelState.EXPANDED) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            loader.panel.contentFrame.setLayoutParams(layoutParams);
        } else if (loader.panel.getPanelState() == SlidingUpPanel.PanelState.COLLAPSED || loader.panel.getPanelState() == SlidingUpPanel.PanelState.ANCHORED) {
            layoutParams.height = (int) (loader.panel.getHeight() * 0.254f);
            loader.panel.contentFrame.setLayoutParams(layoutParams);
        }

        if (loader.panel.progressFrame.getVisibility() != View.GONE)
            loader.panel.progressFrame.setVisibility(View.GONE);

        // onDone, such as restoring a saved scroll position, runs only when no selected row was
        // scrolled to.
        if (index == -1 && loader.onDone != null)
            loader.onDone.run();

        // Posted so title lookups start after the current work, with the new rows in the adapter.
        loader.panel.mainList.post(new ThumbnailScrollRunnable(this));
    }
}
