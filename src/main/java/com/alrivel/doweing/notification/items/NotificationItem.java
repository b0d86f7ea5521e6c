/*
 * Wraps one point model as a notification entry, working out its type, title and audio attachment
 * once in the constructor. After that it only carries display state (count, position, selection,
 * scale) that callers set and read. The derived fields are not recomputed, so audios added to the
 * source later don't change the attachment.
 */
package com.alrivel.doweing.notification.items;

import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.PointModel;

import java.util.ArrayList;

public class NotificationItem {
    // models
    private PointModel source;
    private AudioItem attachment;

    // variables
    private int type = -1;
    private String title;

    private int count = 0;
    private int position = 0;
    private boolean selected = false;

    private float scale = 1.0f;

    public NotificationItem(PointModel source) {
        this.source = source;
        initFromSource();
    }

    /**
     * Only an AudioGuidePoint source sets type and title; any other source, including null
     * (instanceof is false for null), leaves type at -1 and title null, which also skips the
     * attachment step.
     */
    private void initFromSource() {
        if (source instanceof AudioGuidePoint) {
            AudioGuidePoint point = (AudioGuidePoint)source;
            type = CreatePinFragment.indexOfValue(4, point.getResourceType());
            title = point.getTtsContent();
        }
        // Types 0 and 1 take the source's first audio as attachment, or null when it has none;
        // every other type keeps attachment null.
        if ((type == 0) || (type == 1)) {
            ArrayList<AudioItem> comments = source.getAudios();
            attachment = comments.size() > 0 ? comments.get(0) : null;
        }
    }

    public int getPosition() {
        return position;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public AudioItem getAttachment() {
        return attachment;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }


    public PointModel getSource() {
        return source;
    }

    public int getType() {
        return type;
    }

    public float getScale() {
        return scale;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
