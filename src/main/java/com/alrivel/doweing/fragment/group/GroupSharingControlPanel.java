/*
 * Panel that lets the user turn location sharing for one GroupLocation on or off and pick its
 * duration, update interval and precision. Each seek bar position is an index into a list of
 * OptionItem label/value pairs. A user change builds a TrackRecord from the new value plus the
 * location's other current values and passes it to CheckInManager. When the manager answers true,
 * the matching GroupLocation fields are written on a RealmWorkerThread and the manager's callback
 * is posted back to the UI thread; on false the callback runs at once. setData must be called
 * before refresh, isSharing, updateCountdown or any user change, because all of them read
 * locationSharing.
 */
package com.alrivel.doweing.fragment.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.enums.LocationPrecision;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.callback.SwitchListener;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNSwitch;

import java.util.ArrayList;

public class GroupSharingControlPanel extends ScrollView {

    // Eight hours in milliseconds
    private static final long OFFSET_8_HR = 28800000L;

    /**
     * Shared CheckInManager instance. Its getActiveIds set decides whether this location counts as
     * sharing.
     */
    private CheckInManager sharingManager = CheckInManager.getInstance();
    /**
     * Location whose settings the panel shows and updates. It is written only from
     * RealmWorkerThread tasks started after the manager reports true.
     */
    private GroupLocation locationSharing;
    private Activity activity;

    private TextView contentText, timeText, frequencyText, accuracyText;
    private FNSwitch sharingSwitch;
    private SeekBar timeSeekBar, frequencySeekBar, accuracySeekBar;
    /**
     * Values are in milliseconds, and list order matches seek bar progress. For example, time
     * progress 2 maps to the 1-hour entry, 3,600,000 ms.
     */
    private ArrayList<OptionItem<Long>> timeOptions = new ArrayList<>(), frequencyOptions = new ArrayList<>();
    private ArrayList<OptionItem<LocationPrecision>> accuracyOptions = new ArrayList<>();

    public GroupSharingControlPanel(Context context) {
        this(context, null, 0);
    }

    public GroupSharingControlPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupSharingControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_sharing_group_control, this, true);

        // In the layout editor only the inflated layout is shown. Lookups, option lists and
        // listeners are skipped.
        if (isInEditMode()) {
            return;
        }

        contentText = findViewById(R.id.txt_location_sharing_content);
        timeText = findViewById(R.id.txt_location_sharing_time_content);
        frequencyText = findViewById(R.id.txt_location_sharing_frequency_content);
        accuracyText = findViewById(R.id.txt_location_sharing_accuracy_content);
        sharingSwitch = findViewById(R.id.sw_location_sharing);
        timeSeekBar = findViewById(R.id.sb_location_sharing_time);
        frequencySeekBar = findViewById(R.id.sb_location_sharing_frequency);
        accuracySeekBar = findViewById(R.id.sb_location_sharing_accuracy);

        // Time
        timeOptions.add(new OptionItem<>(getContext().getString(R.string.unit_min).replace("${NUM}", "10"), (long) 10 * 60 * 1000));
        timeOptions.add(new OptionItem<>(getContext().getString(R.string.unit_min).replace("${NUM}", "30"), (long) 30 * 60 * 1000));
        timeOptions.add(new OptionItem<>(getContext().getString(R.string.unit_hr).replace("${NUM}", "1"), (long) 1 * 60 * 60 * 1000));
        timeOptions.add(new OptionItem<>(getContext().getString(R.string.unit_hr).replace("${NUM}", "8"), (long) 8 * 60 * 60 * 1000));
        timeOptions.add(new OptionItem<>(getContext().getString(R.string.unit_hr).replace("${NUM}", "24"), (long) 24 * 60 * 60 * 1000));

        // Frequency
        frequencyOptions.add(new OptionItem<>(getContext().getString(R.string.unit_sec).replace("${NUM}", "5"), (long) 5 * 1000));
        frequencyOptions.add(new OptionItem<>(getContext().getString(R.string.unit_sec).replace("${NUM}", "20"), (long) 20 * 1000));
        frequencyOptions.add(new OptionItem<>(getContext().getString(R.string.unit_min).replace("${NUM}", "2"), (long) 2 * 60 * 1000));
        frequencyOptions.add(new OptionItem<>(getContext().getString(R.string.unit_min).replace("${NUM}", "10"), (long) 10 * 60 * 1000));
        frequencyOptions.add(new OptionItem<>(getContext().getString(R.string.unit_hr).replace("${NUM}", "1"), (long) 1 * 60 * 60 * 1000));

        // Accuracy
        accuracyOptions.add(new OptionItem<>(getContext().getString(R.string.unit_precise), LocationPrecision.PRECISE));
        accuracyOptions.add(new OptionItem<>(getContext().getString(R.string.unit_blur), LocationPrecision.BLUR));

        sharingSwitch.setOnTouchListener(touchListener);
        sharingSwitch.setOnCheckedChangeListener(switchListener);

        // Max is size minus one, so progress always stays a valid index for get. Five time options
        // give a range of 0 to 4.
        timeSeekBar.setMax(timeOptions.size() - 1);
        timeSeekBar.setOnTouchListener(touchListener);
        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        frequencySeekBar.setMax(frequencyOptions.size() - 1);
        frequencySeekBar.setOnTouchListener(touchListener);
        frequencySeekBar.setOnSeekBarChangeListener(seekBarListener);

        accuracySeekBar.setMax(accuracyOptions.size() - 1);
        accuracySeekBar.setOnTouchListener(touchListener);
        accuracySeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On finger down, the panel's parent is asked not to intercept the gesture, so
            // dragging a seek bar or switch is not taken over as a scroll. Returning false leaves
            // the touch to the view's own handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }
    };

    private FNSwitch.OnCheckedChangeListener switchListener = new FNSwitch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(FNSwitch s, boolean on) {
            if (on) {
                // Turning sharing on always uses the fixed eight-hour span, whatever the time
                // slider shows, and keeps the stored interval and precision. Because the stored
                // duration then equals the 8-hour time option, refresh selects that option, index
                // 3.
                final long endTime = System.currentTimeMillis() + OFFSET_8_HR;
                TrackRecord record = new TrackRecord(locationSharing.getId(), endTime, locationSharing.getInterval(), locationSharing.getPrecision());

                sharingManager.startCheckInRecord(activity, record, new SwitchListener() {
                    @Override
                    public void onToggle(boolean on, final Runnable callback) {
                        // The location is updated only when the manager answers true. Either way
                        // the manager's callback runs, posted to the UI thread after the worker
                        // finishes, or directly otherwise.
                        if (on) {
                            RealmWorkerThread task = new RealmWorkerThread(new RealmThreadTask() {
                                @Override
                                public void run() {
                                    locationSharing.setEnabled(true);
                                    locationSharing.setDuration(OFFSET_8_HR);
                                    locationSharing.setEndTime(endTime);

                                    post(callback);
                                }
                            });
                            task.start();
                        } else {
                            callback.run();
                        }
                    }
                });
            } else {
                // Turning sharing off asks the manager to remove this location's check-in by id.
                // Only a true answer marks the location disabled.
                sharingManager.removeCheckIn(locationSharing.getId(), new SwitchListener() {
                    @Override
                    public void onToggle(boolean on, final Runnable callback) {
                        if (on) {
                            RealmWorkerThread task = new RealmWorkerThread(new RealmThreadTask() {
                                @Override
                                public void run() {
                                    locationSharing.setEnabled(false);
                                    post(callback);
                                }
                            });
                            task.start();
                        } else {
                            callback.run();
                        }
                    }
                });
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, final boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.sb_location_sharing_time: {
                    final OptionItem<Long> item = timeOptions.get(progress);
                    timeText.setText(item.label);
                    if (fromUser) {
                        // A new duration restarts the countdown from now. For example, choosing 30
                        // minutes sets endTime to the current time plus 1,800,000 ms, and interval
                        // and precision are kept.
                        final long endTime = System.currentTimeMillis() + item.value;
                        TrackRecord record = new TrackRecord(locationSharing.getId(),
                                endTime,
                                locationSharing.getInterval(), locationSharing.getPrecision());

                        sharingManager.startCheckInRecord(activity, record, new SwitchListener() {
                            @Override
                            public void onToggle(boolean on, final Runnable callback) {
                                if (on) {
                                    RealmWorkerThread task = new RealmWorkerThread(new RealmThreadTask() {
                                        @Override
                                        public void run() {
                                            locationSharing.setDuration(item.value);
                                            locationSharing.setEndTime(endTime);
                                            post(callback);
                                        }
                                    });
                                    task.start();
                                } else {
                                    callback.run();
                                }
                            }
                        });
                    }
                }
                break;
                case R.id.sb_location_sharing_frequency: {
                    final OptionItem<Long> item = frequencyOptions.get(progress);
                    frequencyText.setText(item.label);
                    if (fromUser) {
                        // Frequency changes keep the existing end time and precision and replace
                        // only the interval. For example, progress 1 sends 20,000 ms.
                        TrackRecord record = new TrackRecord(locationSharing.getId(),
                                locationSharing.getEndTime(),
                                item.value, locationSharing.getPrecision());

                        sharingManager.startCheckInRecord(activity, record, new SwitchListener() {
                            @Override
                            public void onToggle(boolean on, final Runnable callback) {
                                if (on) {
                                    RealmWorkerThread task = new RealmWorkerThread(new RealmThreadTask() {
                                        @Override
                                        public void run() {
                                            locationSharing.setInterval(item.value);
                                            post(callback);
                                        }
                                    });
                                    task.start();
                                } else {
                                    callback.run();
                                }
                            }
                        });
                    }
                }
                break;
                case R.id.sb_location_sharing_accuracy: {
                    final OptionItem<LocationPrecision> item = accuracyOptions.get(progress);
                    accuracyText.setText(item.label);
                    if (fromUser) {
                        // Accuracy changes keep end time and interval and swap only the precision
                        // value.
                        TrackRecord record = new TrackRecord(locationSharing.getId(), locationSharing.getEndTime(), locationSharing.getInterval(), item.value);

                        sharingManager.startCheckInRecord(activity, record, new SwitchListener() {
                            @Override
                            public void onToggle(boolean on, final Runnable callback) {
                                if (on) {
                                    RealmWorkerThread task = new RealmWorkerThread(new RealmThreadTask() {
                                        @Override
                                        public void run() {
                                            locationSharing.setPrecision(item.value);
                                            post(callback);
                                        }
                                    });
                                    task.start();
                                } else {
                                    callback.run();
                                }
                            }
                        });
                    }
                }
                break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Stores the activity passed to startCheckInRecord and the location to edit. It does not
     * update the views; call refresh afterwards.
     */
    public void setData(Activity activity, GroupLocation location) {
        this.activity = activity;
        this.locationSharing = location;
    }

    /**
     * Sharing is judged by the manager's active id set, not by the location's enabled flag.
     */
    public boolean isSharing() {
        Tracker.start();
        return sharingManager.getActiveIds().contains(locationSharing.getId());
    }

    public void refresh() {
        Tracker.start();
        // Time falls back to the last option (24 hours) when the stored duration matches none.
        // Frequency and accuracy fall back to index 0.
        int selectTime = timeOptions.size() - 1, selectFrequency = 0, selectAccuracy = 0;

        int index = 0;
        for (OptionItem<Long> item : timeOptions) {
            if (locationSharing.getDuration() == item.value) {
                selectTime = index;
                break;
            }
            index++;
        }

        // The counter stops at the first match. When nothing matches it reaches the list size; for
        // example, an interval of 15,000 ms counts to 5 and is reset to 0 below.
        for (OptionItem<Long> item : frequencyOptions) {
            if (locationSharing.getInterval() == item.value) {
                break;
            }
            selectFrequency++;
        }
        // Fall back to the first option when nothing matches
        if (selectFrequency == frequencyOptions.size()) {
            selectFrequency = 0;
        }

        for (OptionItem<LocationPrecision> item : accuracyOptions) {
            if (locationSharing.getPrecision() == item.value) {
                break;
            }
            selectAccuracy++;
        }
        // Fall back to the first option when nothing matches
        if (selectAccuracy == accuracyOptions.size()) {
            selectAccuracy = 0;
        }

        // Labels are set directly, because setProgress to an unchanged position does not call
        // onProgressChanged.
        timeText.setText(timeOptions.get(selectTime).label);
        timeSeekBar.setProgress(selectTime);
        frequencyText.setText(frequencyOptions.get(selectFrequency).label);
        frequencySeekBar.setProgress(selectFrequency);
        accuracyText.setText(accuracyOptions.get(selectAccuracy).label);
        accuracySeekBar.setProgress(selectAccuracy);

        // Active sharing shows the time left, end time minus now, and enables every control.
        // Otherwise a placeholder is shown and all three seek bars and their labels are disabled.
        if (sharingManager.getActiveIds().contains(locationSharing.getId())) {
            contentText.setText(TimeFormatter.formatDuration(locationSharing.getEndTime() - System.currentTimeMillis()));
            contentText.setEnabled(true);
            sharingSwitch.setChecked(true);
            timeText.setEnabled(true);
            timeSeekBar.setEnabled(true);
            frequencyText.setEnabled(true);
            frequencySeekBar.setEnabled(true);
            accuracyText.setEnabled(true);
            accuracySeekBar.setEnabled(true);
        } else {
            contentText.setText("--:--");
            contentText.setEnabled(false);
            sharingSwitch.setChecked(false);
            timeText.setEnabled(false);
            timeSeekBar.setEnabled(false);
            frequencyText.setEnabled(false);
            frequencySeekBar.setEnabled(false);
            accuracyText.setEnabled(false);
            accuracySeekBar.setEnabled(false);
        }
    }

    /**
     * Recomputes the remaining time from the current clock on each call. It does not check whether
     * sharing is active.
     */
    public void updateCountdown() {
        Tracker.start();
        contentText.setText(TimeFormatter.formatDuration(locationSharing.getEndTime() - System.currentTimeMillis()));
    }

    /**
     * Pairs a display label with the value applied when its seek bar position is chosen. Both
     * fields are final, so an option cannot change after setupViews builds the lists.
     */
    private class OptionItem<T> {

        public final String label;
        public final T value;

        OptionItem(String label, T value) {
            this.label = label;
            this.value = value;
        }
    }
}
