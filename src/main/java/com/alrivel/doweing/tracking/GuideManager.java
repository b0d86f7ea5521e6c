/*
 * Walks the user through numbered in-app tour steps (0 to 5), each made of numbered hints that
 * highlight a view with a TourGuide overlay and a tooltip. For each step, the singleton keeps a
 * stored preference flag saying whether the step's tour is still pending, plus an in-memory index
 * of the furthest hint reached. show() checks the flag and the index, reuses or builds the guide,
 * and plays it on the given view. Tapping the overlay clears it, moves that step's index on by one
 * and, on the UI thread, tells every registered SizeListener the step and its new index so the
 * screen can call show() for the next hint.
 */
package com.alrivel.doweing.tracking;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.callback.SizeListener;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Single shared instance; its state is not saved, so the hint indexes reset to 0 when the process
 * restarts, while the per-step flags persist through PreferenceStore.
 */
public class GuideManager {
    /**
     * The guide currently on screen, reused while show() is called for the same activity; the
     * click listener cleans it up.
     */
    TourGuide guide;
    /**
     * Held weakly so a finished activity can be collected; once collected, get() returns null and
     * show() builds a new guide.
     */
    private WeakReference<Activity> guideActivity;
    ArrayList<SizeListener> listeners = new ArrayList<>();
    private int channelIndex = 0;
    private int groupIndex = 0;
    private int privateGroupIndex = 0;
    private int groupPageIndex = 0;
    private int groupSettingIndex = 0;
    private int attachChannelIndex = 0;
    private static GuideManager instance;

    private GuideManager() {
    }

    /**
     * Maps a step number to its index field; any step outside 0..5 yields -1.
     */
    private int getStepIndex(int step) {
        int index = -1;
        switch (step) {
            case 0:
                index = channelIndex;
                break;
            case 1:
                index = groupIndex;
                break;
            case 2:
                index = privateGroupIndex;
                break;
            case 3:
                index = groupPageIndex;
                break;
            case 4:
                index = groupSettingIndex;
                break;
            case 5:
                index = attachChannelIndex;
                break;
        }
        return index;
    }

    /**
     * Counterpart of getStepIndex; an unknown step is ignored without error.
     */
    final void setStepIndex(int step, int index) {
        switch (step) {
            case 0:
                channelIndex = index;
                break;
            case 1:
                groupIndex = index;
                break;
            case 2:
                privateGroupIndex = index;
                break;
            case 3:
                groupPageIndex = index;
                break;
            case 4:
                groupSettingIndex = index;
                break;
            case 5:
                attachChannelIndex = index;
                break;
        }
    }

    public static GuideManager getInstance() {
        synchronized (CheckInManager.class) {
            if (instance == null) {
                instance = new GuideManager();
            }
        }
        return instance;
    }

    /**
     * Returns the stored flag for the step, defaulting to true when nothing has been written yet.
     * show() proceeds only while it is true. Steps outside 0..5 return false, so show() does
     * nothing for them.
     */
    private boolean isTourShown(int step) {
        String key = "";
        switch (step) {
            case 0:
                key = "tourguide_channel";
                break;
            case 1:
                key = "tourguide_group";
                break;
            case 2:
                key = "tourguide_private_group";
                break;
            case 3:
                key = "tourguide_group_page";
                break;
            case 4:
                key = "tourguide_group_setting";
                break;
            case 5:
                key = "tourguide_group_attach_channel";
                break;
            default:
                return false;
        }
        return PreferenceStore.getBooleanPref(key, true);
    }

    /**
     * Writes the step's flag; show() passes false after playing, which makes later show() calls
     * for that step return at their first check.
     */
    private void showTour(int step, boolean show) {
        String key = "";
        switch (step) {
            case 0:
                key = "tourguide_channel";
                break;
            case 1:
                key = "tourguide_group";
                break;
            case 2:
                key = "tourguide_private_group";
                break;
            case 3:
                key = "tourguide_group_page";
                break;
            case 4:
                key = "tourguide_group_setting";
                break;
            case 5:
                key = "tourguide_group_attach_channel";
                break;
            default:
                return;
        }
        PreferenceStore.setBooleanPref(key, show);
    }

    /**
     * Hint 1 of step 0 and hint 1 of step 2 are gated on step 1: they appear only after step 1's
     * flag has been written false. Every other step and hint combination passes.
     */
    private boolean shouldShow(int step, int index) {
        if (step == 0 && index == 1) {
            boolean tourShown = isTourShown(1);
            return !tourShown;
        }
        if (step == 2 && index == 1) {
            boolean tourShown = isTourShown(1);
            return !tourShown;
        }
        return true;
    }

    /**
     * Builds a guide in CLICK mode for the activity with the tooltip for this hint; the overlay is
     * attached later by show().
     */
    private TourGuide createGuide(Activity activity, int step, int index) {
        TourGuide guide = TourGuide.init(activity);
        guide.with(TourGuide.Technique.CLICK);
        ToolTip tip = createTipContent(activity, step, index);
        guide.setToolTip(tip);
        return guide;
    }

    /**
     * Chooses the tooltip text and its placement for a step and hint. An unmatched combination
     * keeps an empty description and centred gravity. Some strings are hard-wrapped at a fixed
     * width, such as 13 characters for the step 1, hint 1 text, and others are used as they are.
     */
    private ToolTip createTipContent(Activity activity, int step, int index) {
        String hint = "";
        int gravity = Gravity.CENTER;
        switch (step) {
            case 0:
                if (index == 1) {
                    hint = wrapText(activity.getString(R.string.guide_channel_subscribed), 7);
                    gravity = Gravity.START | Gravity.BOTTOM;
                }
                break;
            case 1:
                switch (index) {
                    case 1:
                        hint = wrapText(activity.getString(R.string.guide_channel), 13);
                        gravity = Gravity.END | Gravity.TOP;
                        break;
                    case 2:
                        hint = wrapText(activity.getString(R.string.guide_group), 12);
                        gravity = Gravity.TOP;
                        break;
                    case 3:
                        hint = wrapText(activity.getString(R.string.guide_account), 12);
                        gravity = Gravity.START | Gravity.TOP;
                        break;
                    case 4:
                        hint = wrapText(activity.getString(R.string.guide_group_create_button), 8);
                        gravity = Gravity.START | Gravity.BOTTOM;
                        break;
                }
                break;
            case 2:
                if (index == 1) {
                    hint = wrapText(activity.getString(R.string.guide_group_created), 13);
                    gravity = Gravity.START | Gravity.BOTTOM;
                }
                break;
            case 3:
                if (index == 1) {
                    hint = activity.getString(R.string.guide_group_clicked_setting);
                    gravity = Gravity.START | Gravity.BOTTOM;
                }
                break;
            case 4:
                switch (index) {
                    case 1:
                        hint = activity.getString(R.string.guide_group_add_friends);
                        gravity = Gravity.START | Gravity.BOTTOM;
                        break;
                    case 2:
                        hint = activity.getString(R.string.guide_group_attach_channel);
                        gravity = Gravity.BOTTOM;
                        break;
                }
                break;
            case 5:
                if (index == 1) {
                    hint = activity.getString(R.string.guide_group_attach_channel);
                    gravity = Gravity.START | Gravity.BOTTOM;
                }
                break;
        }
        ToolTip tip = new ToolTip(false);
        tip.setDescription(hint);
        tip.setGravity(gravity);
        return tip;
    }

    /**
     * Splits text into lines of at most number characters, for example "abcdefghij" with 4 gives
     * "abcd\nefgh\nij". Null or empty input returns "". Breaks fall at character positions, not at
     * word boundaries.
     */
    private String wrapText(String strBig, int number) {
        String strSmall = null;
        if (strBig != null && strBig.length() >= 1) {
            StringBuilder builder = new StringBuilder();
            while (strBig.length() > number) {
                strSmall = strBig.substring(0, number);
                builder.append(strSmall);
                builder.append("\n");
                strBig = strBig.substring(number);
            }
            builder.append(strBig);
            strSmall = builder.toString();
        }
        if (strSmall == null) {
            strSmall = "";
        }
        return strSmall;
    }

    /**
     * Overlay click handler bound to the step and hint that were shown.
     */
    class GuideClickListener implements View.OnClickListener {
        private final int step;
        private final int index;

        GuideClickListener(int step, int index) {
            this.step = step;
            this.index = index;
        }

        /**
         * Order matters: the overlay is removed and the index advanced before listeners run, so
         * they read the new index.
         */
        @Override
        public void onClick(View view) {
            guide.cleanUp();
            setStepIndex(step, index + 1);
            MyApplication.runOnUiThread(new GuideNotifier());
        }

        /**
         * Reads getStepIndex when it runs rather than capturing index + 1, so listeners see
         * whatever value is stored by then.
         */
        private class GuideNotifier implements Runnable {
            @Override
            public void run() {
                for (SizeListener listener : listeners) {
                    listener.onSizeChanged(step, getStepIndex(step));
                }
            }
        }
    }

    /**
     * Guards run in order: the step's flag must still be true, the cross-step gate must pass, and
     * a hint lower than one already reached is skipped. For example, if step 1 is at index 3,
     * show(…, 1, 2, …) returns while show(…, 1, 3, …) replays.
     */
    public void show(Activity activity, View view, final int step, final int index, boolean showTour) {
        if (!isTourShown(step)) {
            return;
        }
        if (!shouldShow(step, index)) {
            return;
        }
        if (getStepIndex(step) > index) {
            return;
        }
        setStepIndex(step, index);
        // One guide object is reused across steps in the same activity, and only its tip is replaced.
        if (guide == null || guideActivity.get() != activity) {
            guide = createGuide(activity, step, index);
            guideActivity = new WeakReference<>(activity);
        } else {
            ToolTip tip = createTipContent(activity, step, index);
            guide.setToolTip(tip);
        }
        // Hole radius 100 around the target view. CUSTOM_CLICK routes overlay taps to the listener
        // set below.
        Overlay options = new Overlay();
        options.setHoleRadius(100);
        options.disableClick(true, Overlay.ClickMode.CUSTOM_CLICK);// Set custom click listener widget

        options.setOnClickListener(new GuideClickListener(step, index));

        guide.setOverlay(options);
        guide.playOn(view);
        // The flag is cleared only when the caller asks, so a step can play several hints before
        // it is marked done.
        if (showTour) {
            showTour(step, false);
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener is notified once per click.
     */
    public void addListener(SizeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SizeListener listener) {
        listeners.remove(listener);
    }

}
