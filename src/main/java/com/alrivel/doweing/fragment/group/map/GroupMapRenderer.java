/*
 * Draws the group map markers: clusters, member positions, saved pins and new pins, each as a
 * bitmap from one of four widgets. The configure callbacks fill a MarkerConfig for markers about
 * to be created. updateMarker and updateCluster redraw existing markers, for example after a
 * selection change. Member and cluster-avatar bitmaps can also arrive later through snapshot
 * targets, which replace the marker icon when they come. Each item is told which cluster holds it,
 * so GroupMapLayer can find the marker that draws it.
 */
package com.alrivel.doweing.fragment.group.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.cluster.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.cluster.view.DefaultClusterRenderer;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.alrivel.doweing.util.Tracker;

public class GroupMapRenderer extends DefaultClusterRenderer<GroupMapItem> {

    /**
     * Plain count icons for clusters with no member item.
     */
    private CountWidget clusterIcons;
    /**
     * Avatar icons with a count, for clusters that hold a member.
     */
    private CountBadgeWidget memberAvatars;
    /**
     * Member icons, drawn with the item's rotation and visible flag.
     */
    private SpeedWidget memberIcons;
    /**
     * Pin icons for both saved and new pins.
     */
    private PinWidget pinIcons;

    public GroupMapRenderer(Context context, MapProvider mapProvider, ClusterManager<GroupMapItem> listeners) {
        this(context, mapProvider, listeners, true);
    }

    public GroupMapRenderer(Context context, MapProvider mapProvider, ClusterManager<GroupMapItem> listeners, boolean enableClustering) {
        super(context, mapProvider, listeners);
        clusterIcons = new CountWidget(context);
        memberAvatars = new CountBadgeWidget(context);
        memberIcons = new SpeedWidget(context);
        pinIcons = new PinWidget(context);
        // Passes 1 when clustering is enabled and Integer.MAX_VALUE otherwise, the same choice
        // setClusteringEnabled makes later.
        setClusterZoom(enableClustering ? 1 : Integer.MAX_VALUE);
    }

    @Override
    protected void onClusterUpdate(Cluster<GroupMapItem> cluster, MapMarker marker) {
        for (GroupMapItem item : cluster.getItems()) {
            item.setCluster(cluster);
        }
    }

    @Override
    protected void onClusterConfigure(final Cluster<GroupMapItem> cluster, MarkerConfig options) {
        GroupMapItem profile = null;

        // A cluster shows the first member's avatar if it holds any member
        for (GroupMapItem item : cluster.getItems()) {
            if (item.type == GroupMapItem.ItemType.TYPE_MEMBER) {
                profile = item;
                break;
            }
        }

        float[] offset = new float[2];
        Bitmap bitmap;
        if (profile != null) {
            // Looks up the cluster marker only when the bitmap arrives, because at configure time
            // only the MarkerConfig exists, and skips the update if no marker is found then.
            CountBadgeWidget.BadgeSnapshotTarget badgeTarget = new CountBadgeWidget.BadgeSnapshotTarget() {
                @Override
                public void deliverBitmap(Bitmap bitmap) {
                    MapMarker marker = getClusterMarker(cluster);
                    if (marker != null) {
                        marker.setIcon(BitmapDescriptorFactory2.fromBitmap(bitmap));
                    }
                }

                @Override
                public boolean isScaled() {
                    return false;
                }
            };

            // The widget receives offset, and the two values read from it afterwards become the
            // anchor.
            bitmap = memberAvatars.captureBitmap(offset, profile.member, cluster.getSize(), badgeTarget);
        } else {
            bitmap = clusterIcons.captureBitmap(offset, cluster.getSize(), false);
        }
        options.setIcon(BitmapDescriptorFactory2.fromBitmap(bitmap));
        options.setAnchor(offset[0], offset[1]);
        // Lifts the info window by two fifths of the icon height in integer arithmetic; for
        // example, a height of 100 gives -40 and a height of 99 gives -39.
        options.setInfoWindowOffset(0, -bitmap.getHeight() * 2 / 5);
        options.setFlat(false);
        // Clusters sit at z 0, below selected items at 1 and level with unselected pins.
        options.setZIndex(0.0f);
    }

    @Override
    protected void onItemRemoved(GroupMapItem item, MapMarker marker) {
        // Clears the cluster link so the layer falls back to the item's own marker.
        item.setCluster(null);
    }

    @Override
    protected void onItemConfigure(final GroupMapItem item, MarkerConfig options) {
        // Read once so the icon and z index below agree; the speed target reads selection again
        // each time it is asked.
        final boolean isSelected = item.isSelected();

        final float offset[] = new float[2];
        Bitmap bitmap;
        // Selected items of every type stay at z 1; unselected members drop to 0.5 and unselected
        // pins to 0, so members are drawn above pins.
        float zIndex = 1;
        switch (item.type) {
            case TYPE_MEMBER:
                SpeedWidget.SpeedSnapshotTarget speedTarget = new SpeedWidget.SpeedSnapshotTarget() {
                    @Override
                    public void deliverBitmap(Bitmap bitmap) {
                        // Looks up the marker when the bitmap arrives, since none exists yet while
                        // configuring.
                        MapMarker marker = getItemMarker(item);
                        if (marker != null) {
                            marker.setIcon(BitmapDescriptorFactory2.fromBitmap(bitmap));
                        }
                    }

                    @Override
                    public boolean isScaled() {
                        return item.isSelected();
                    }

                    @Override
                    public boolean hasSpeed() {
                        return item.isVisible();
                    }

                    @Override
                    public float getSpeed() {
                        return item.getRotation();
                    }
                };

                bitmap = memberIcons.captureBitmap(offset, item.member, speedTarget);
                if (!isSelected) zIndex = 0.5f;
                break;
            case TYPE_PIN:
                bitmap = pinIcons.captureBitmap(offset, item.getPin(), isSelected);
                if (!isSelected) zIndex = 0;
                break;
            case TYPE_NEW_PIN:
                // A new pin has no PointModel, so null is passed.
                bitmap = pinIcons.captureBitmap(offset, null, isSelected);
                if (!isSelected) zIndex = 0;
                break;
            default:
                return;
        }
        options.setIcon(BitmapDescriptorFactory2.fromBitmap(bitmap));
        options.setAnchor(offset[0], offset[1]);
        options.setInfoWindowOffset(0, -bitmap.getHeight() * 2 / 5);
        options.setFlat(false);
        options.setZIndex(zIndex);
    }

    /**
     * Redraws an existing item marker with the item's current selection; unlike onItemConfigure it
     * changes only the icon, anchor and z index, leaving the info window offset as first
     * configured.
     */
    void updateMarker(final GroupMapItem item) {
        Tracker.start();

        MapMarker marker = getItemMarker(item);
        // Returns when the item has no marker of its own.
        if (marker == null) return;

        final boolean isSelected = item.isSelected();

        float[] offset = new float[2];
        Bitmap bitmap;
        float zIndex = 1;
        switch (item.type) {
            case TYPE_MEMBER:
                SpeedWidget.SpeedSnapshotTarget speedTarget = new SpeedWidget.SpeedSnapshotTarget() {
                    @Override
                    public void deliverBitmap(Bitmap bitmap) {
                        // Writes straight to the marker found above, since it already exists.
                        marker.setIcon(BitmapDescriptorFactory2.fromBitmap(bitmap));
                    }

                    @Override
                    public boolean isScaled() {
                        return item.isSelected();
                    }

                    @Override
                    public boolean hasSpeed() {
                        return item.isVisible();
                    }

                    @Override
                    public float getSpeed() {
                        return item.getRotation();
                    }
                };

                bitmap = memberIcons.captureBitmap(offset, item.member, speedTarget);
                if (!isSelected) zIndex = 0.5f;
                break;
            case TYPE_PIN:
                bitmap = pinIcons.captureBitmap(offset, item.getPin(), isSelected);
                if (!isSelected) zIndex = 0;
                break;
            case TYPE_NEW_PIN:
                bitmap = pinIcons.captureBitmap(offset, null, isSelected);
                if (!isSelected) zIndex = 0;
                break;
            default:
                return;
        }
        marker.setIcon(BitmapDescriptorFactory2.fromBitmap(bitmap));
        marker.setAnchor(offset[0], offset[1]);
        marker.setZIndex(zIndex);
    }

    /**
     * Goes through the inherited setClusterZoom with the same 1 or Integer.MAX_VALUE choice as the
     * constructor.
     */
    void setClusteringEnabled(boolean enabled) {
        setClusterZoom(enabled ? 1 : Integer.MAX_VALUE);
    }

    /**
     * Redraws an existing cluster marker, choosing the avatar badge or the count icon by the same
     * first-member rule as onClusterConfigure.
     */
    void updateCluster(final Cluster<GroupMapItem> cluster) {
        Tracker.start();

        MapMarker marker = getClusterMarker(cluster);
        if (marker == null) return;

        GroupMapItem profile = null;
        for (GroupMapItem item : cluster.getItems()) {
            if (item.type == GroupMapItem.ItemType.TYPE_MEMBER) {
                profile = item;
                break;
            }
        }

        float[] offset = new float[2];
        Bitmap bitmap;
        if (profile != null) {
            CountBadgeWidget.BadgeSnapshotTarget badgeTarget = new CountBadgeWidget.BadgeSnapshotTarget() {
                @Override
                public void deliverBitmap(Bitmap bitmap) {
                    marker.setIcon(BitmapDescriptorFactory2.fromBitmap(bitmap));
                }

                @Override
                public boolean isScaled() {
                    return false;
                }
            };

            bitmap = memberAvatars.captureBitmap(offset, profile.member, cluster.getSize(), badgeTarget);
        } else {
            bitmap = clusterIcons.captureBitmap(offset, cluster.getSize(), false);
        }
        marker.setIcon(BitmapDescriptorFactory2.fromBitmap(bitmap));
        marker.setAnchor(offset[0], offset[1]);
        // Keeps clusters at z 0, as in onClusterConfigure.
        marker.setZIndex(0.0f);
    }
}
