/*
 * Represents one marker on the group map as a cluster item: a member position with a rotation and
 * a visible flag, a saved pin, or a new pin that has no PointModel yet. The type and member are
 * fixed at construction. Position, pin, rotation and the selected and highlighted flags can change
 * afterwards. The renderer sets and clears the cluster field, so the layer can find whichever
 * marker currently draws the item.
 */
package com.alrivel.doweing.fragment.group.map;

import com.zenlavik.fnmapkit.cluster.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterItem;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.UserLocation;

public class GroupMapItem implements ClusterItem {

    /**
     * Set by the renderer when the item is drawn inside a cluster and cleared when its item marker
     * is removed; the layer uses it to pick the cluster marker over the item marker.
     */
    private Cluster<GroupMapItem> cluster;
    public enum ItemType {
        TYPE_MEMBER,
        TYPE_PIN,
        TYPE_NEW_PIN
    }

    public final ItemType type;
    public final UserLocation member;
    private PointModel pin;
    private LatLng2 latLng;
    private float rotation;
    private boolean visible;

    private boolean selected;
    private boolean highlighted;

    public GroupMapItem(UserLocation member, LatLng2 latLng, float rotation, boolean visible) {
        this.type = ItemType.TYPE_MEMBER;
        this.member = member;
        this.pin = null;
        this.latLng = latLng;
        this.rotation = rotation;
        this.visible = visible;

        highlighted = false;
    }

    public GroupMapItem(PointModel pin, LatLng2 latLng) {
        this.type = ItemType.TYPE_PIN;
        this.member = null;
        this.pin = pin;
        this.latLng = latLng;
        // Pins get -1 and false here; the renderer reads rotation and visible only for member
        // items.
        rotation = -1.0f;
        visible = false;

        // Saved pins start highlighted, which matches the rule updateHighlighted applies.
        highlighted = true;
    }

    public GroupMapItem(LatLng2 latLng) {
        this.type = ItemType.TYPE_NEW_PIN;
        this.member = null;
        this.pin = null;
        this.latLng = latLng;
        rotation = -1.0f;
        visible = false;

        highlighted = false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public LatLng2 getLatLng() {
        return latLng;
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    public void setRotation(float rotation, boolean visible) {
        this.rotation = rotation;
        this.visible = visible;
    }

    void setCluster(Cluster<GroupMapItem> cluster) {
        this.cluster = cluster;
    }

    public void setLatLng(LatLng2 latLng) {
        this.latLng = latLng;
    }

    public void setPin(PointModel pin) {
        this.pin = pin;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    Cluster<GroupMapItem> getCluster() {
        return cluster;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    public PointModel getPin() {
        return pin;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * True only while a pin is attached, so a new pin becomes highlighted once setPin gives it a
     * PointModel and this method is called.
     */
    public void updateHighlighted() {
        this.highlighted = pin != null;
    }

    /**
     * Tests member first and pin second, so any non-member item whose pin is null prints as a new
     * pin.
     */
    @Override
    public String toString() {
        if (member != null) {
            return "[member: " + member.getDisplayName() + ", latLng: " + latLng + "]";
        } else if (pin == null) {
            return "[newPin: " + latLng + "]";
        } else {
            return "[pin: " + pin.getEmoji() + ", description: " + pin.getDescription() + ", latLng: " + latLng + "]";
        }
    }
}
