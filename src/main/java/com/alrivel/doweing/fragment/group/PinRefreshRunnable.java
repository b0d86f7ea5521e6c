/*
 * Applies a PinLoadTask result to the panel's views, and drops it if a newer load has started.
 * With filter 2, it installs the rows when pins were given, sets one or two spans, and can scroll
 * to the first selected row. It then sizes the content area for the panel state, hides the
 * progress view, runs the load callback and queues ScrollRefreshRunnable.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.adapter.MapPin;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.util.ArrayList;

class PinRefreshRunnable implements Runnable {
    final PinLoadTask pinLoadTask;
    final ArrayList mapPins;

    PinRefreshRunnable(PinLoadTask task, ArrayList list) {
        this.pinLoadTask = task;
        this.mapPins = list;
    }

    public void run() {
        if (this.pinLoadTask.version != this.pinLoadTask.panel.loadVersion) {
            return;
        }
        int selectedPosition = -1;
        if (this.pinLoadTask.panel.filterType == 2) {
            // Null pins means a re-layout: the adapter keeps its items, and the empty view and
            // count are left as they are.
            if (this.pinLoadTask.pins != null) {
                if (this.mapPins.size() > 0) {
                    this.pinLoadTask.panel.emptyLayout.setVisibility(View.GONE);
                } else {
                    this.pinLoadTask.panel.emptyImage.setImageResource(R.drawable.icon_pin_empty);
                    this.pinLoadTask.panel.emptyText.setText(R.string.list_pin_empty_title);
                    this.pinLoadTask.panel.emptyLayout.setVisibility(View.VISIBLE);
                }
                this.pinLoadTask.panel.adapter.setItems(this.mapPins);
                this.pinLoadTask.panel.pinCount.setText(String.valueOf(this.mapPins.size()));
            }
            if (this.pinLoadTask.panel.displayMode == 0) {
                this.pinLoadTask.panel.layoutManager.setSpanCount(1);
            } else {
                this.pinLoadTask.panel.layoutManager.setSpanCount(2);
            }
            // 1 is vertical, so the list and the grid both scroll vertically.
            this.pinLoadTask.panel.layoutManager.setOrientation(1);
            this.pinLoadTask.panel.adapter.notifyDataSetChanged();
            if (this.pinLoadTask.focusSelected) {
                ArrayList<MapPin> mapPins = this.pinLoadTask.panel.adapter.getItems();
                for (int i = 0; i < mapPins.size(); i++) {
                    // The first selected row in list order wins.
                    if (this.pinLoadTask.panel.listener.isSelected(mapPins.get(i).time.getId())) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
        }
        if (selectedPosition != -1) {
            this.pinLoadTask.panel.layoutManager.scrollToPositionWithOffset(selectedPosition, 0);
        }
        ViewGroup.LayoutParams layoutParams = this.pinLoadTask.panel.contentLayout.getLayoutParams();
        if (this.pinLoadTask.panel.getPanelState() == SlidingUpPanel.PanelState.EXPANDED) {
            // -1 is MATCH_PARENT, so the expanded panel gives the content its full height.
            layoutParams.height = -1;
            this.pinLoadTask.panel.contentLayout.setLayoutParams(layoutParams);
        } else if (this.pinLoadTask.panel.getPanelState() == SlidingUpPanel.PanelState.COLLAPSED ||
                this.pinLoadTask.panel.getPanelState() == SlidingUpPanel.PanelState.ANCHORED) {
            // Collapsed or anchored shows about a quarter of the panel height; for example, 1920
            // px gives 487. Any other state leaves the height unchanged.
            layoutParams.height = (int) (this.pinLoadTask.panel.getHeight() * 0.254f);
            this.pinLoadTask.panel.contentLayout.setLayoutParams(layoutParams);
        }
        if (this.pinLoadTask.panel.progressLayout.getVisibility() != View.GONE) {
            this.pinLoadTask.panel.progressLayout.setVisibility(View.GONE);
        }
        // Skipped when a selected row was scrolled to, so that a saved-position restore does not
        // override it.
        if (selectedPosition == -1 && this.pinLoadTask.onLoaded != null) {
            this.pinLoadTask.onLoaded.run();
        }
        // Queued on the list rather than called directly, so the address pass starts after this
        // update has returned.
        this.pinLoadTask.panel.recyclerView.post(new ScrollRefreshRunnable(this));
    }
}
