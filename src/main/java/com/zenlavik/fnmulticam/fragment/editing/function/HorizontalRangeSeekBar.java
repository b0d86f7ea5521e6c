/*
 * Builds a vertical widget for picking a time range: a row of start, length and end labels sits
 * above a track list, with a two-thumb seek bar laid over the track. Thumb drags and track scrolls
 * arrive through the two listener fields. These turn progress and pixel positions into absolute
 * times, snap them to multiples of 100, clamp them to the edges and to the min/max length limits,
 * update the labels and report to a HorizontalRangeSeekBarListener. The public setters work the
 * other way: each stores a value and calls refreshLayout, which maps times back onto thumb
 * progress. When duration exceeds scrollableTime the track scrolls and the thumbs cover only a
 * scrollableTime window offset by xPosition; onLayout replays the setters once the width is known.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrivel.fnediting.util.TimeFormatUtils;

import java.util.ArrayList;

public class HorizontalRangeSeekBar extends LinearLayout {
    private Context context;
    private LinearLayout labelRow;
    private RelativeLayout thumbContainer;

    /**
     * Two-thumb bar drawn over the track; its progress values are read against getMax(), so 0 and
     * getMax() mark the visible edges.
     */
    private HorizontalRangeSeekBar2 thumbSeekBar;
    /**
     * Track whose getStartX() and getEndX() give the visible pixel span and scroll offset used in
     * every time conversion.
     */
    private RangeSeekBarTrack listView;
    private ThumbAdapter thumbAdapter;

    private TextView startLabel, endLabel, rangeLabel;

    private HorizontalRangeSeekBarListener listener;

    /**
     * All times share one unit; trackTime places the third thumb, shown only while trackVisible is
     * set.
     */
    private float duration, scrollableTime, startTime, endTime, minTimeLimit, maxTimeLimit, trackTime;
    /**
     * xPosition is the track scroll offset in pixels, taken from onTrackChanged or setXPosition.
     */
    private int stepCount, xPosition;
    /**
     * pixelScale is the pixel width of one step, so pixelScale * stepCount is the full track
     * width; rangeTime is the length kept fixed while the track scrolls.
     */
    private float stepDuration, pixelScale, rangeTime;

    /**
     * Backing list shared with thumbAdapter, so each change must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<ThumbItem> thumbs;

    private int measuredWidth, measuredHeight;

    /**
     * isInitialized marks a pending scroll that onLayout applies once; isScrollable is true when
     * duration exceeds scrollableTime.
     */
    private boolean isInitialized, isScrollable, isLaidOut, trackVisible;


    /**
     * Both callbacks use the same position formula and clamp ladder, one for each thumb.
     */
    private OnHorizontalRangeSeekBarThumbListener thumbListener = new OnHorizontalRangeSeekBarThumbListener() {

        @Override
        public void onStartThumbChanged(HorizontalRangeSeekBar2 rangeSeekBar, int startProgress, int endProgress) {
            int viewMaxProgress = listView.getEndX() - listView.getStartX();
            int maxProgress = thumbSeekBar.getMax();
            float percentage = ((float) startProgress / (float) maxProgress);
            // Pixel offset in the visible span over full track width, times duration; e.g. a 1000
            // px track of 10 steps at 100 px, duration 40000, thumb at half of a 1000 px span: 500
            // / 1000 * 40000 = 20000.
            float scrolledTime = ((viewMaxProgress * percentage) / (pixelScale * stepCount)) * duration;
            // Time at the left edge of the visible track, derived from its scroll start.
            float scrolIndexStartTime = listView.getStartX() / (pixelScale * stepCount) * duration;

            // Snaps to the nearest multiple of 100: 12345 becomes round(123.45) = 123, then 12300.
            startTime = Math.round(((scrolledTime + scrolIndexStartTime) * 10 / 1000)) * 100;

            // Only the first matching case overrides the snapped value: edge positions are tested
            // first, then the length limits measured in progress between the two thumbs.
            if (!isScrollable) {
                if (startProgress > 0) {
                    if (startProgress >= rangeSeekBar.getMax()) {
                        startTime = duration;
                    } else if (endProgress - startProgress <= rangeSeekBar.getMinLimit()) {
                        startTime = Math.round(((endTime - minTimeLimit) * 10 / 1000)) * 100;
                    } else if (endProgress - startProgress >= rangeSeekBar.getMaxLimit()) {
                        startTime = Math.round(((endTime - maxTimeLimit) * 10 / 1000)) * 100;
                    }
                } else {
                    startTime = 0;
                }
            } else {
                // While scrolled, the edges map to the visible window rather than to 0 and
                // duration; at the end of the track the window is the last scrollableTime, so
                // progress 0 means duration - scrollableTime.
                if (!listView.isScrolledToStart()) {
                    if (listView.isScrolledToEnd()) {
                        if (startProgress <= 0) {
                            startTime = duration - scrollableTime;
                        } else if (startProgress >= rangeSeekBar.getMax()) {
                            startTime = duration;
                        } else if (endProgress - startProgress <= rangeSeekBar.getMinLimit()) {
                            startTime = Math.round(((endTime - minTimeLimit) * 10 / 1000)) * 100;
                        } else if (endProgress - startProgress >= rangeSeekBar.getMaxLimit()) {
                            startTime = Math.round(((endTime - maxTimeLimit) * 10 / 1000)) * 100;
                        }
                    } else {
                        if (startProgress <= 0) {
                            // Mid-track, the window starts at the scrolled start time and spans
                            // scrollableTime.
                            startTime = scrolIndexStartTime;
                        } else if (startProgress >= rangeSeekBar.getMax()) {
                            startTime = scrolIndexStartTime + scrollableTime;
                        } else if (endProgress - startProgress <= rangeSeekBar.getMinLimit()) {
                            startTime = Math.round(((endTime - minTimeLimit) * 10 / 1000)) * 100;
                        } else if (endProgress - startProgress >= rangeSeekBar.getMaxLimit()) {
                            startTime = Math.round(((endTime - maxTimeLimit) * 10 / 1000)) * 100;
                        }
                    }
                } else {
                    // At the start of the track the window runs from 0 to scrollableTime.
                    if (startProgress > 0) {
                        if (startProgress >= rangeSeekBar.getMax()) {
                            startTime = scrollableTime;
                        } else if (endProgress - startProgress <= rangeSeekBar.getMinLimit()) {
                            startTime = Math.round(((endTime - minTimeLimit) * 10 / 1000)) * 100;
                        } else if (endProgress - startProgress >= rangeSeekBar.getMaxLimit()) {
                            startTime = Math.round(((endTime - maxTimeLimit) * 10 / 1000)) * 100;
                        }
                    } else {
                        startTime = 0;
                    }
                }
            }
            // onTrackChanged keeps the rangeTime stored here fixed while the track scrolls.
            rangeTime = endTime - startTime;
            startLabel.setText(TimeFormatUtils.formatTime(roundToTenth(startTime)));
            rangeLabel.setText(TimeFormatUtils.formatTime(roundToTenth(endTime - startTime)));
            // The new start time is reported through onStopTrackingThumb.
            if (listener != null) listener.onStopTrackingThumb(HorizontalRangeSeekBar.this, startTime);
        }

        @Override
        public void onEndThumbChanged(HorizontalRangeSeekBar2 rangeSeekBar, int startProgress, int endProgress) {
            // Mirrors onStartThumbChanged for the end thumb; here the length limits move endTime
            // relative to startTime, e.g. start 10000 with max 30000 gives 40000.
            int viewMaxProgress = listView.getEndX() - listView.getStartX();
            int maxProgress = thumbSeekBar.getMax();
            float percentage = ((float) endProgress / (float) maxProgress);
            float scrolledTime = ((viewMaxProgress * percentage) / (pixelScale * stepCount)) * duration;
            float scrolIndexStartTime = listView.getStartX() / (pixelScale * stepCount) * duration;

            endTime = Math.round(((scrolledTime + scrolIndexStartTime) * 10 / 1000)) * 100;

            if (!isScrollable) {
                if (endProgress > 0) {
                    if (endProgress >= rangeSeekBar.getMax()) {
                        endTime = duration;
                    } else if (endProgress - startProgress <= rangeSeekBar.getMinLimit()) {
                        endTime = Math.round(((startTime + minTimeLimit) * 10 / 1000)) * 100;
                    } else if (endProgress - startProgress >= rangeSeekBar.getMaxLimit()) {
                        endTime = Math.round(((startTime + maxTimeLimit) * 10 / 1000)) * 100;
                    }
                } else {
                    endTime = 0;
                }
            } else {
                if (!listView.isScrolledToStart()) {
                    if (listView.isScrolledToEnd()) {
                        if (endProgress <= 0) {
                            endTime = duration - scrollableTime;
                        } else if (endProgress >= rangeSeekBar.getMax()) {
                            endTime = duration;
                        } else if (endProgress - startProgress <= rangeSeekBar.getMinLimit()) {
                            endTime = Math.round(((startTime + minTimeLimit) * 10 / 1000)) * 100;
                        } else if (endProgress - startProgress >= rangeSeekBar.getMaxLimit()) {
                            endTime = Math.round(((startTime + maxTimeLimit) * 10 / 1000)) * 100;
                        }
                    } else {
                        if (endProgress <= 0) {
                            endTime = scrolIndexStartTime;
                        } else if (endProgress >= rangeSeekBar.getMax()) {
                            endTime = scrolIndexStartTime + scrollableTime;
                        } else if (endProgress - startProgress <= rangeSeekBar.getMinLimit()) {
                            endTime = Math.round(((startTime + minTimeLimit) * 10 / 1000)) * 100;
                        } else if (endProgress - startProgress >= rangeSeekBar.getMaxLimit()) {
                            endTime = Math.round(((startTime + maxTimeLimit) * 10 / 1000)) * 100;
                        }
                    }
                } else {
                    if (endProgress > 0) {
                        if (endProgress >= rangeSeekBar.getMax()) {
                            endTime = scrollableTime;
                        } else if (endProgress - startProgress <= rangeSeekBar.getMinLimit()) {
                            endTime = Math.round(((startTime + minTimeLimit) * 10 / 1000)) * 100;
                        } else if (endProgress - startProgress >= rangeSeekBar.getMaxLimit()) {
                            endTime = Math.round(((startTime + maxTimeLimit) * 10 / 1000)) * 100;
                        }
                    } else {
                        endTime = 0;
                    }
                }
            }

            rangeTime = endTime - startTime;
            endLabel.setText(TimeFormatUtils.formatTime(roundToTenth(endTime)));
            rangeLabel.setText(TimeFormatUtils.formatTime(roundToTenth(endTime - startTime)));
            // The new end time is reported through onStartTrackingThumb.
            if (listener != null) listener.onStartTrackingThumb(HorizontalRangeSeekBar.this, endTime);
        }

    };


    private OnRangeSeekBarTrackListener listViewListener = new OnRangeSeekBarTrackListener() {

        @Override
        public void onTrackChanged(RangeSeekBarTrack view, int x, int y) {
            // Scroll events are ignored unless the track scrolls, so xPosition and the times stay
            // unchanged for short durations.
            if (isScrollable) {
                xPosition = x;
                // Reads both thumbs as fractions of getMax() and recomputes their times with the
                // new scroll offset, as the thumb callbacks do.
                float startPercentage = ((float) thumbSeekBar.getStartThumbProgress() / (float) thumbSeekBar.getMax());
                float endPercentage = ((float) thumbSeekBar.getEndThumbProgress() / (float) thumbSeekBar.getMax());
                float startScrolledTime = (((view.getEndX() - view.getStartX()) * startPercentage) / (pixelScale * stepCount)) * duration;
                float endScrolledTime = (((view.getEndX() - view.getStartX()) * endPercentage) / (pixelScale * stepCount)) * duration;
                float scrollIndexStartTime = view.getStartX() / (pixelScale * stepCount) * duration;

                startTime = Math.round(((startScrolledTime + scrollIndexStartTime) * 10 / 1000)) * 100;
                endTime = Math.round(((endScrolledTime + scrollIndexStartTime) * 10 / 1000)) * 100;

                if (!view.isScrolledToStart()) {
                    if (view.isScrolledToEnd()) {
                        if (thumbSeekBar.getEndThumbProgress() <= 0) {
                            endTime = duration - scrollableTime;
                        } else if (thumbSeekBar.getEndThumbProgress() >= thumbSeekBar.getMax()) {
                            endTime = duration;
                        } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
                            endTime = Math.round(((startTime + minTimeLimit) * 10 / 1000)) * 100;
                        } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
                            endTime = Math.round(((startTime + maxTimeLimit) * 10 / 1000)) * 100;
                        }
                        // At the end of the track the end is resolved first and the start is
                        // placed rangeTime before it, so the length from the last drag survives
                        // the scroll; e.g. end 90000, range 12000 gives start 78000.
                        startTime = Math.round(((endTime - rangeTime) * 10 / 1000)) * 100;
                    } else {
                        if (thumbSeekBar.getStartThumbProgress() <= 0) {
                            startTime = scrollIndexStartTime;
                        } else if (thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMax()) {
                            startTime = scrollIndexStartTime + scrollableTime;
                        } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
                            startTime = Math.round(((endTime - minTimeLimit) * 10 / 1000)) * 100;
                        } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
                            startTime = Math.round(((endTime - maxTimeLimit) * 10 / 1000)) * 100;
                        }
                        // Elsewhere the start is resolved first and the end follows at start +
                        // rangeTime.
                        endTime = Math.round(((startTime + rangeTime) * 10 / 1000)) * 100;
                    }
                } else {
                    if (thumbSeekBar.getStartThumbProgress() <= 0) {
                        startTime = 0;
                    } else if (thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMax()) {
                        startTime = scrollableTime;
                    } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
                        startTime = Math.round(((endTime - minTimeLimit) * 10 / 1000)) * 100;
                    } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
                        startTime = Math.round(((endTime - maxTimeLimit) * 10 / 1000)) * 100;
                    }
                    endTime = Math.round(((startTime + rangeTime) * 10 / 1000)) * 100;
                }

                startLabel.setText(TimeFormatUtils.formatTime(roundToTenth(startTime)));
                rangeLabel.setText(TimeFormatUtils.formatTime(roundToTenth(endTime - startTime)));
                endLabel.setText(TimeFormatUtils.formatTime(roundToTenth(endTime)));
                // Reports the scroll offset together with both times.
                if (listener != null)
                    listener.onRangeChanged(HorizontalRangeSeekBar.this, xPosition, startTime, endTime);
            }
        }

    };

    public HorizontalRangeSeekBar(Context context) {
        super(context);
        this.context = context;

        // Defaults: the unscrolled window spans 60000 and the length stays between 5000 and 30000;
        // duration stays 0 until setDuration is called.
        scrollableTime = 60000;
        minTimeLimit = 5000;
        maxTimeLimit = 30000;

        thumbs = new ArrayList<>();
        setOrientation(LinearLayout.VERTICAL);
        initViews();
    }

    public HorizontalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Same defaults and view setup as the one-argument constructor.
        scrollableTime = 60000;
        minTimeLimit = 5000;
        maxTimeLimit = 30000;

        thumbs = new ArrayList<>();
        setOrientation(LinearLayout.VERTICAL);
        initViews();
    }

    public HorizontalRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Same defaults and view setup as the one-argument constructor.
        scrollableTime = 60000;
        minTimeLimit = 5000;
        maxTimeLimit = 30000;

        thumbs = new ArrayList<>();
        setOrientation(LinearLayout.VERTICAL);
        initViews();
    }

    /**
     * Divides by 1000 and keeps one decimal: 12345 becomes round(123.45) = 123, then 12.3.
     */
    private float roundToTenth(float value) {
        return Math.round(value * 10 / 1000) / 10.0f;
    }

    /**
     * Builds the label row with three equal-weight labels aligned start, centre and end, then
     * stacks the track and the seek bar in a RelativeLayout.
     */
    private void initViews() {
        //Initialize views
        labelRow = new LinearLayout(context);
        labelRow.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams labelRowLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelRow.setLayoutParams(labelRowLP);

        startLabel = new TextView(context);
        endLabel = new TextView(context);
        rangeLabel = new TextView(context);

        LinearLayout.LayoutParams startLabelLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        startLabelLP.weight = 1;
        startLabelLP.gravity = Gravity.START;
        startLabel.setLayoutParams(startLabelLP);
        startLabel.setGravity(Gravity.START);
        LinearLayout.LayoutParams  rangeLabelLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rangeLabelLP.weight = 1;
        rangeLabelLP.gravity = Gravity.CENTER;
        rangeLabel.setLayoutParams(rangeLabelLP);
        rangeLabel.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams  endLabelLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        endLabelLP.weight = 1;
        endLabelLP.gravity = Gravity.END;
        endLabel.setLayoutParams(endLabelLP);
        endLabel.setGravity(Gravity.END);

        labelRow.addView(startLabel);
        labelRow.addView(rangeLabel);
        labelRow.addView(endLabel);

        thumbContainer = new RelativeLayout(context);
        thumbSeekBar = new HorizontalRangeSeekBar2(context);
        thumbSeekBar.setOnHorizontalRangeSeekBarThumbListener(thumbListener);
        listView = new RangeSeekBarTrack(context);

        // The adapter reads the shared thumbs list, which setDuration and setSourceThumb fill.
        thumbAdapter = new ThumbAdapter(context, thumbs);
        listView.setAdapter(thumbAdapter);
        listView.setOnHorizontalRangeSeekBarListViewListener(listViewListener);

        thumbContainer.addView(listView);
        // Added after the track, so the RelativeLayout draws the thumbs on top of it.
        thumbContainer.addView(thumbSeekBar);

        addView(labelRow);
        addView(thumbContainer);
    }

    private void refreshLayout() {
        // Keeps the length within maxTimeLimit by moving the end, never the start.
        if(endTime - startTime > maxTimeLimit) {
            endTime = startTime + maxTimeLimit;
        }

        rangeTime = endTime - startTime;

        int progressStart;
        int progressEnd;
        int progressTrack;

        // Short durations fit in one window: the thumbs span the whole duration and the track does
        // not scroll.
        if (duration <= scrollableTime) {
            isScrollable = false;
            // Ten steps across the width, so stepCount is normally 10; with duration 0 the
            // divisions give NaN, which the int cast and Math.round turn into 0.
            stepDuration = duration / 10;
            pixelScale = measuredWidth / 10.0f;
            stepCount = (int) Math.ceil(duration / stepDuration);

            // Times become progress as a fraction of duration; e.g. start 10000 of 40000 gives a
            // quarter of getMax().
            progressStart = Math.round((startTime / duration) * thumbSeekBar.getMax());
            progressEnd = Math.round((endTime / duration) * thumbSeekBar.getMax());
            progressTrack = Math.round((trackTime / duration) * thumbSeekBar.getMax());


            listView.setVisibleCount(10);
            listView.setTotalCount(stepCount);
            isInitialized = true;

            thumbSeekBar.setStartThumbProgress(progressStart);
            thumbSeekBar.setEndThumbProgress(progressEnd);
            thumbSeekBar.setTrackThumbProgress(progressTrack);
            thumbSeekBar.setTrackThumbVisible(trackVisible);
            // The length limits are converted with the same ratio, giving progress distances
            // between the thumbs.
            thumbSeekBar.setMinLimit(Math.round((minTimeLimit / duration) * thumbSeekBar.getMax()));
            thumbSeekBar.setMaxLimit(Math.round((maxTimeLimit / duration) * thumbSeekBar.getMax()));

            // The start label shows the track thumb time while it is visible, and the start time
            // otherwise.
            startLabel.setText(TimeFormatUtils.formatTime(roundToTenth(trackVisible ? trackTime : startTime)));
        } else {
            isScrollable = true;
            // Each step is a tenth of scrollableTime, and stepCount rounds up; e.g. duration
            // 100000 / 6000 = 16.67 gives 17 steps.
            stepDuration = scrollableTime / 10;
            pixelScale = measuredWidth / 10.0f;
            stepCount = (int) Math.ceil(duration / stepDuration);

            // Subtracts the time at the scroll offset and divides by scrollableTime, so progress
            // is relative to the window; e.g. offset time 30000 and start 42000 give 12000 /
            // 60000, a fifth of getMax().
            progressStart = Math.round(((startTime - (xPosition / (pixelScale * stepCount) * duration)) / scrollableTime) * thumbSeekBar.getMax());
            progressEnd = Math.round(((endTime - (xPosition / (pixelScale * stepCount) * duration)) / scrollableTime) * thumbSeekBar.getMax());
            progressTrack = Math.round(((trackTime - (xPosition / (pixelScale * stepCount) * duration)) / scrollableTime) * thumbSeekBar.getMax());

            listView.setVisibleCount(10);
            listView.setTotalCount(stepCount);
            // Marks a pending scroll that onLayout applies by moving the track to xPosition.
            isInitialized = true;

            thumbSeekBar.setStartThumbProgress(progressStart);
            thumbSeekBar.setEndThumbProgress(progressEnd);
            thumbSeekBar.setTrackThumbProgress(progressTrack);
            thumbSeekBar.setTrackThumbVisible(trackVisible);
            // The limits are taken relative to the window: 5000 / 60000 is one twelfth of
            // getMax().
            thumbSeekBar.setMinLimit(Math.round(minTimeLimit * thumbSeekBar.getMax() / scrollableTime));
            thumbSeekBar.setMaxLimit(Math.round(maxTimeLimit * thumbSeekBar.getMax() / scrollableTime));

            startLabel.setText(TimeFormatUtils.formatTime(roundToTenth(trackVisible ? trackTime : startTime)));
        }

        // The range and end labels are updated in both modes.
        rangeLabel.setText(TimeFormatUtils.formatTime(roundToTenth(endTime - startTime)));
        endLabel.setText(TimeFormatUtils.formatTime(roundToTenth(endTime)));

    }

    public float getDuration() {
        return duration;
    }

    public float getEndTime() {
        return endTime;
    }

    public float getMaxTimeLimit() {
        return maxTimeLimit;
    }

    public float getMinTimeLimit() {
        return minTimeLimit;
    }

    public float getScrollableTime() {
        return scrollableTime;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getTrackTime() {
        return trackTime;
    }

    public int getXPosition() {
        return xPosition;
    }

    /**
     * Marks the view laid out; when bounds change, replays every setter so stored times are
     * remapped with the new width, setDuration first because it sets stepCount and the thumb list,
     * and setXPosition last. Any pending scroll is then applied once.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        isLaidOut = true;
        if(changed) {
            setDuration(duration);
            setMinTimeLimit(minTimeLimit);
            setMaxTimeLimit(maxTimeLimit);
            setStartTime(startTime);
            setEndTime(endTime);
            setXPosition(xPosition);
        }

        if (isInitialized) {
            listView.scrollToX(xPosition);
            isInitialized = false;
        }
    }

    /**
     * Takes the size part of each spec as the final size whatever the mode, so the parent's
     * offered size is used; measuredWidth feeds pixelScale in refreshLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int desiredWidth = measuredWidth;
        int desiredHeight = measuredHeight;

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Remaps the thumbs, then rebuilds the track items only after the first layout.
     */
    public void setDuration(float duration) {
        this.duration = duration;

        refreshLayout();
        if(isLaidOut) {
            thumbs.clear();
            // With a listener, the step count and rounded step duration go to onRangeSet and the
            // list is left empty here.
            if (listener != null)
                listener.onRangeSet(HorizontalRangeSeekBar.this, stepCount, Math.round(stepDuration));
            else {
                for (int i = 0; i < stepCount; i++) {
                    // Without one, each step is labelled with its start divided by 1000 and
                    // rounded; steps of 6000 give 0, 6, 12 and so on.
                    ThumbItem thumbItem = new ThumbItem(null, String.valueOf(Math.round(i * stepDuration / 1000)));
                    thumbs.add(thumbItem);
                }
            }
        }
        
        // The adapter is notified on every call, even before layout.
        thumbAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters: refreshLayout clamps against the current start, so with start 0 and max
     * 30000, setEndTime(40000) stores 30000, and a later setStartTime(20000) does not bring back
     * 40000.
     */
    public void setEndTime(float endTime) {
        this.endTime = endTime;
        refreshLayout();
    }

    public void setMaxTimeLimit(float maxTimeLimit) {
        this.maxTimeLimit = maxTimeLimit;
        refreshLayout();
    }

    public void setMinTimeLimit(float minTimeLimit) {
        this.minTimeLimit = minTimeLimit;
        refreshLayout();
    }

    public void setOnHorizontalRangeSeekBarListener(HorizontalRangeSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Appends one item; a setDuration call after layout clears the list, dropping items added
     * before it.
     */
    public void setSourceThumb(ThumbItem thumbItem) {
        thumbs.add(thumbItem);
        thumbAdapter.notifyDataSetChanged();
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
        refreshLayout();
    }

    /**
     * Toggles the track thumb and makes the start label show trackTime instead of startTime.
     */
    public void setStatus(boolean trackVisible) {
        this.trackVisible = trackVisible;
        refreshLayout();
    }

    public void setTrackTime(float trackTime) {
        this.trackTime = trackTime;
        refreshLayout();
    }

    /**
     * Changes only the time mapping here; the track itself scrolls to the offset at the next
     * onLayout, since refreshLayout marks a pending scroll.
     */
    public void setXPosition(int xPosition) {
        this.xPosition = xPosition;
        refreshLayout();
    }
}
