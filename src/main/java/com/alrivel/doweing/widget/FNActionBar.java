/*
 * A custom action bar view that inflates a fixed layout and lets screens fill start and end slots,
 * a single, dual or editable title, a hint, a no-network strip, a tracking indicator and a
 * group-sharing indicator. The sharing indicator is driven by the CheckInManager singleton: a
 * TrackIdListener, registered while the view is attached, shows or hides it as active ids change.
 * refreshShareHint fills the indicator's text and the SharingPopup's group list. groupId,
 * groupStopListener, session and sharingManager are package-visible state, read by
 * ShareActionListener and StopClickListener to handle popup and stop actions. setMainLayout links
 * a sibling layout whose position changes with cover mode.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.channel.SharingPopup;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.callback.TrackIdListener;
import com.alrivel.doweing.model.TrackRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class FNActionBar extends LinearLayout {

    private static final String TAG = FNActionBar.class.getSimpleName();

    /**
     * Singleton session whose getEnvironment supplies the user for group queries, here and in the
     * helper listeners; those callers check it for null.
     */
    SocialEnvironment session = SocialEnvironment.getInstance();

    private RelativeLayout rlIndicator, rlContainer, rlNoNetwork;
    private ImageView imgStart, imgEndFirst, imgEndSecond, imgEndThird;
    private ImageView imgIndicator, imgTrackingIndicator;
    private ImageView imgNoNetworkClose, imgNewApprove;
    private TextView txtStart, txtEnd, txtHint, txtIndicator;
    private TextView txtFirst, txtSecond, txtThird, txtStop, txtHide;
    private View.OnClickListener groupIndicatorListener, trackingIndicatorListener;
    private LinearLayout llStart, llEnd, llEtFirst, llActionBar;
    private EditText etFirst;
    private TextWatcher editTextWatcher;
    private View rootView, marginStartView, marginEndView;
    private View mainLayout;

    /**
     * centerTitle is set by the title setters and read by measureSpacers. coverMode is kept so
     * that setMainLayout can apply it again.
     */
    private boolean centerTitle = false;
    private boolean coverMode = false;
    /**
     * allowIndicator gates every sharing listener callback. indicatorDismissed is set when the
     * user taps hide, and it stops setGroupSharing from showing the indicator until showIndicator
     * clears it.
     */
    private boolean allowIndicator = false;
    private boolean indicatorDismissed = false;

    /**
     * -1 means the indicator follows any active sharing. A value of zero or more makes it follow
     * only that group, and routes indicator taps and stop taps to the group listeners instead of
     * the popup and the confirmation dialog.
     */
    long groupId = -1;

    /**
     * Read by StopClickListener when groupId is zero or more.
     */
    View.OnClickListener groupStopListener;

    /**
     * Null in the layout editor preview, because initViews returns before creating it and
     * shareHelper.
     */
    CheckInManager sharingManager;
    private SharingPopup shareHelper;
    /**
     * Callbacks from CheckInManager, registered only between attach and detach. Id changes
     * re-evaluate visibility, while a map change only refreshes the hint text.
     */
    private TrackIdListener sharingListener = new TrackIdListener() {

        @Override
        public void onTrackIdsChanged(ArrayList<Long> mapDifferences) {
            // Ignores all updates unless setGroupSharing or setAllowIndicatorShown turned the
            // indicator on.
            if (!allowIndicator)
                return;
            boolean show = false;
            // Example: with groupId 12 and active ids [5, 12] the indicator shows; with groupId -1
            // it shows whenever any id is active. This path does not check indicatorDismissed, and
            // showIndicator resets that flag, so an id change brings a hidden strip back.
            if (groupId > -1) {
                show = sharingManager.getActiveIds().contains(groupId);
            } else {
                show = sharingManager.getActiveIds().size() > 0;
            }

            if (show)
                showIndicator();
            else
                hideIndicator();
        }

        @Override
        public void onTrackMapChanged(HashMap<Long, TrackRecord> oldMap) {
            if (!allowIndicator)
                return;
            refreshShareHint();
        }

        @Override
        public void onTrackIdsRemoved(ArrayList<Long> removedIds) {
            // Same visibility rule as onTrackIdsChanged, applied after ids are removed. With
            // groupId -1, an empty active list hides the indicator.
            if (!allowIndicator)
                return;
            boolean show = false;
            if (groupId > -1) {
                show = sharingManager.getActiveIds().contains(groupId);
            } else {
                show = sharingManager.getActiveIds().size() > 0;
            }

            if (show)
                showIndicator();
            else
                hideIndicator();
        }
    };

    /**
     * Handles the popup's stop-all, add-time, group-select and close actions, reaching back into
     * this bar through its owner field.
     */
    private SharingPopup.SharingListener shareListener = new ShareActionListener(this);

    public FNActionBar(Context context) {
        super(context);
        // All three constructors inflate the same layout with attachToRoot true, so this bar is
        // the parent of the inflated views.
        initViews(LayoutInflater.from(context).inflate(R.layout.ui_actionbar, this, true));
    }

    public FNActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(LayoutInflater.from(context).inflate(R.layout.ui_actionbar, this, true));
    }

    public FNActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(LayoutInflater.from(context).inflate(R.layout.ui_actionbar, this, true));
    }

    /**
     * Looks up every child view once. All other methods assume these lookups succeeded, so the
     * layout must contain each id.
     */
    private void initViews(View v) {
        rootView = v.findViewById(R.id.root_view);
        txtStart = (TextView) v.findViewById(R.id.txt_start);
        txtFirst = (TextView) v.findViewById(R.id.txt_first);
        txtSecond = (TextView) v.findViewById(R.id.txt_second);
        txtThird = (TextView) v.findViewById(R.id.txt_third);
        txtEnd = (TextView) v.findViewById(R.id.txt_end);
        txtHint = (TextView) v.findViewById(R.id.txt_hint);

        imgStart = (ImageView) v.findViewById(R.id.img_start);
        imgEndFirst = (ImageView) v.findViewById(R.id.img_end_first);
        imgEndSecond = (ImageView) v.findViewById(R.id.img_end_second);
        imgEndThird = (ImageView) v.findViewById(R.id.img_end_third);
        llActionBar = (LinearLayout) v.findViewById(R.id.ll_action_bar);
        llStart = (LinearLayout) v.findViewById(R.id.ll_start);
        llEnd = (LinearLayout) v.findViewById(R.id.ll_end);
        rlIndicator = (RelativeLayout) v.findViewById(R.id.rl_indicator);
        rlContainer = (RelativeLayout) v.findViewById(R.id.rl_container);
        rlNoNetwork = (RelativeLayout) v.findViewById(R.id.rl_no_network);
        txtIndicator = (TextView) v.findViewById(R.id.txt_indicator);
        etFirst = (EditText) v.findViewById(R.id.et_first);
        llEtFirst = (LinearLayout) v.findViewById(R.id.ll_et_first);
        imgIndicator = (ImageView) v.findViewById(R.id.img_indicator);
        imgTrackingIndicator = (ImageView) v.findViewById(R.id.img_tracking_indicator);
        imgNoNetworkClose = (ImageView) v.findViewById(R.id.img_no_network_close);
        marginStartView = v.findViewById(R.id.margin_start_view);
        marginEndView = v.findViewById(R.id.margin_end_view);
        txtStop = (TextView) v.findViewById(R.id.txt_stop);
        txtHide = (TextView) v.findViewById(R.id.txt_hide);
        imgNewApprove = (ImageView) v.findViewById(R.id.img_new_approve);

        // Setting a null listener still makes the root clickable with no action, so taps on the
        // bar are consumed instead of reaching views beneath it.
        rootView.setOnClickListener(null);

        // Hides every optional element so each screen starts from a blank bar. It runs before the
        // edit-mode check, so the preview shows that state too.
        reset();

        // In the layout editor the sharing helpers are not created, so the methods that use
        // shareHelper or sharingManager expect a running app.
        if (isInEditMode())
            return;

        shareHelper = new SharingPopup(getContext(), shareListener);
        sharingManager = CheckInManager.getInstance();
    }

    // Follows sharing changes only while attached, so the manager lets go of a closed screen's bar.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check covers edit mode, where sharingManager is never assigned.
        if (sharingManager != null)
            sharingManager.addCheckInListener(sharingListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sharingManager != null)
            sharingManager.removeCheckInListener(sharingListener);
    }

    /**
     * Hides the sharing strip, stops its animation if it is running, and closes the group popup so
     * the popup does not stay open over a hidden indicator.
     */
    private void hideIndicator() {
        rlIndicator.setVisibility(View.GONE);
        Drawable drawable = imgIndicator.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }
        if (shareHelper.isShowing()) {
            shareHelper.dismiss();
        }
    }

    /**
     * Counterpart of showTrackingIndicator. reset calls it, so every reset stops the tracking
     * animation.
     */
    private void hideTrackingIndicator() {
        imgTrackingIndicator.setVisibility(View.GONE);
        Drawable drawable = imgTrackingIndicator.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }
    }

    // Sizes the side spacers so that a centered title stays centered between the start and end areas.
    private void measureSpacers() {
        final ViewGroup.LayoutParams startParams = marginStartView.getLayoutParams();
        final ViewGroup.LayoutParams endParams = marginEndView.getLayoutParams();
        // Spacers never go below 1 px.
        int startWidth = 1;
        int endWidth = 1;

        final int widthSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);

        // Example: a 120 px start area and a 48 px end area give a 72 px end spacer and a 1 px
        // start spacer. Each side then comes to about 120 px, and the title sits in the middle.
        // Equal widths, or a title that is not centered, leave both spacers at 1 px.
        if (centerTitle) {
            int leftWidth = llStart.getMeasuredWidth();
            int rightWidth = llEnd.getMeasuredWidth();
            if (leftWidth > rightWidth) {
                endWidth = leftWidth - rightWidth;
            } else if (leftWidth < rightWidth) {
                startWidth = rightWidth - leftWidth;
            } // Skip the equal condition
        }

        // The widths go into the layout params so later layout passes keep them. The spacers are
        // also measured right away so the current pass sees the new sizes.
        startParams.width = startWidth;
        endParams.width = endWidth;
        marginStartView.setLayoutParams(startParams);
        marginEndView.setLayoutParams(endParams);

        final int startWidthSpec = MeasureSpec.makeMeasureSpec(startWidth, MeasureSpec.EXACTLY);
        final int endWidthSpec = MeasureSpec.makeMeasureSpec(endWidth, MeasureSpec.EXACTLY);

        measureChild(marginStartView, startWidthSpec, widthSpec);
        measureChild(marginEndView, endWidthSpec, heightSpec);
    }

    /**
     * Sets the indicator text. With a group id it uses a fixed message. Otherwise it fetches the
     * user's groups asynchronously, collects the GroupLocations whose ids are active, and picks a
     * single-group or multi-group message. It returns with no change when there is no user, and
     * the callback drops the update on an error.
     */
    private void refreshShareHint() {
        if (groupId > -1) {
            txtIndicator.setText(getContext().getString(R.string.sharing_current_group_message));
        } else {
            UserItem user = session.getEnvironment();
            if (user == null)
                return;
            UserRemote.queryUserGroups(user, null, new GenericModelListConsumer<UserItem>() {

                @Override
                public void onDataReady(ApiError error, UserItem user, ArrayList<Group> groups) {
                    if (error != null)
                        return;

                    final ArrayList<Long> activeIds = sharingManager.getActiveIds();
                    ArrayList<GroupLocation> activeGroups = new ArrayList<GroupLocation>();
                    // Ends up holding the name of the last matching group. It is used only when
                    // exactly one id is active, and it stays empty if that id has no matching
                    // group.
                    String displayName = "";
                    for (Group group : groups) {
                        if (group instanceof GroupLocation) {
                            GroupLocation groupLocation = (GroupLocation) group;
                            if (activeIds.contains(groupLocation.getId())) {
                                displayName = groupLocation.getNameOrEmpty();
                                activeGroups.add(groupLocation);
                            }
                        }
                    }

                    // The count comes from the active ids, not the matched groups. Example: active
                    // ids [3, 8] give the multi-group message with ${GROUP_COUNT} replaced by 2.
                    // Id [3], with group 3 named Office, gives the single message with Office.
                    if (activeIds.size() == 1) {
                        txtIndicator.setText(getContext().getString(R.string.sharing_single_group_message)
                                .replace("${GROUP_NAME}", displayName));
                    } else {
                        txtIndicator.setText(getContext().getString(R.string.sharing_multi_groups_message)
                                .replace("${GROUP_COUNT}", String.valueOf(activeIds.size())));
                    }

                    // The popup's list holds only the active GroupLocations found among the
                    // fetched groups.
                    shareHelper.setGroups(activeGroups);
                }
            });
        }
    }

    /**
     * Clears indicatorDismissed, shows the strip, rebinds its three click handlers, starts the
     * looping animation and refreshes the hint text.
     */
    private void showIndicator() {
        indicatorDismissed = false;
        rlIndicator.setVisibility(View.VISIBLE);

        // Add stop sharing function
        txtStop.setOnClickListener(new StopClickListener(this));

        // Hide only dismisses the strip on this bar; sharing goes on. setGroupSharing then keeps
        // the strip hidden until showIndicator runs again.
        txtHide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                indicatorDismissed = true;
                hideIndicator();
            }
        });

        rlIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (groupId > -1) {
                    if (groupIndicatorListener != null)
                        groupIndicatorListener.onClick(v);
                } else {
                    // With no group id, a tap opens the sharing popup anchored on the bar's
                    // parent.
                    shareHelper.show((View) getParent());
                }
            }

        });
        Drawable drawable = imgIndicator.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (!animationDrawable.isRunning()) {
                // Looping is forced on each start, so the drawable animates until hideIndicator
                // stops it.
                animationDrawable.setOneShot(false);
                animationDrawable.start();
            }
        }

        refreshShareHint();
    }

    private void showTrackingIndicator() {
        imgTrackingIndicator.setVisibility(View.VISIBLE);

        Drawable drawable = imgTrackingIndicator.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (!animationDrawable.isRunning()) {
                animationDrawable.setOneShot(false);
                animationDrawable.start();
            }
        }

        // The tap goes to whichever listener setTrackingIndicator stored last, read at click time.
        // A null listener makes taps do nothing.
        imgTrackingIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackingIndicatorListener != null) {
                    trackingIndicatorListener.onClick(v);
                }
            }
        });

    }

    /**
     * Hide the layout.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Set the actionbar end image.
     *
     * @param resId        setting the end image.
     * @param onClickListener this onClickListener will assign to endImage.
     */
    public void setEndImage(int resId, View.OnClickListener onClickListener) {
        // Fills the first of the three end slots that is not visible, so images appear in call
        // order, and a hidden middle slot is reused before later ones. When all three are visible,
        // a fourth image is dropped with a warning. Call hideEndImages or reset to free the slots.
        if (imgEndFirst.getVisibility() != View.VISIBLE) {
            imgEndFirst.setImageResource(resId);
            imgEndFirst.setOnClickListener(onClickListener);
            imgEndFirst.setVisibility(View.VISIBLE);
        } else if (imgEndSecond.getVisibility() != View.VISIBLE) {
            imgEndSecond.setImageResource(resId);
            imgEndSecond.setOnClickListener(onClickListener);
            imgEndSecond.setVisibility(View.VISIBLE);
        } else if (imgEndThird.getVisibility() != View.VISIBLE) {
            imgEndThird.setImageResource(resId);
            imgEndThird.setOnClickListener(onClickListener);
            imgEndThird.setVisibility(View.VISIBLE);
        } else {
            Log.w(TAG, "Need implement ui_actionbar.xml if you want add more than 3 images.");
        }
    }

    /**
     * Set the actionbar title.
     *
     * @param title         setting the title
     * @param textColor     setting the text color of title
     * @param onClickListener this onClickListener will assign to the title.
     */
    public void setTitle(String title, int textColor, int gravity, View.OnClickListener onClickListener) {
        // Only exactly CENTER_HORIZONTAL, or CENTER_HORIZONTAL|CENTER_VERTICAL (equal to
        // Gravity.CENTER), counts as centered here, so CENTER_HORIZONTAL|TOP does not.
        // setEditTitle tests the bit instead.
        centerTitle = (gravity == Gravity.CENTER_HORIZONTAL ||
                gravity == (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));

        txtSecond.setVisibility(View.GONE);
        txtThird.setVisibility(View.GONE);
        llEtFirst.setVisibility(View.GONE);

        // Detaches the edit field's watcher so that changes in the hidden field no longer reach
        // it. The stored field itself stays set.
        if (editTextWatcher != null) {
            etFirst.removeTextChangedListener(editTextWatcher);
        }

        txtFirst.setText(title);
        txtFirst.setTextColor(textColor);
        txtFirst.setGravity(gravity);
        txtFirst.setOnClickListener(onClickListener);
        txtFirst.setVisibility(View.VISIBLE);
    }

    /**
     * Set the actionbar title.
     *
     * @param title         setting the title
     * @param gravity       setting the gravity of title
     * @param onClickListener this onClickListener will assign to the title.
     */
    public void setTitleDefaultColor(String title, int gravity, View.OnClickListener onClickListener) {
        // Wraps setTitle with the dw_gray1 color resource.
        setTitle(title, getResources().getColor(R.color.dw_gray1), gravity, onClickListener);
    }

    /**
     * Set the actionbar end text.
     *
     * @param endText       setting end text
     * @param textColor     setting text color of end text
     * @param onClickListener this onClickListener will assign to the endText.
     */
    public void setEndText(String endText, int textColor, View.OnClickListener onClickListener) {
        txtEnd.setText(endText);
        txtEnd.setTextColor(textColor);
        txtEnd.setOnClickListener(onClickListener);
        txtEnd.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the actionbar end text.
     */
    public void hideEndText() {
        txtEnd.setVisibility(View.GONE);
    }

    public void setEditTitle(String text, int textColor, String editTextHint, int editTextHintColor, int gravity, TextWatcher textWatcher) {
        // Bit test: any gravity that contains CENTER_HORIZONTAL, such as CENTER_HORIZONTAL|TOP,
        // centers the title.
        centerTitle = (gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL;

        txtFirst.setVisibility(View.GONE);
        txtSecond.setVisibility(View.GONE);
        txtThird.setVisibility(View.GONE);

        etFirst.setText(text);
        etFirst.setTextColor(textColor);
        etFirst.setHint(editTextHint);
        etFirst.setHintTextColor(editTextHintColor);

        llEtFirst.setVisibility(View.VISIBLE);

        // The old watcher is removed before the new one is added, so at most one watcher listens
        // at a time; passing null leaves none. setText ran above first, so the old watcher still
        // sees the new text and the new watcher does not.
        if (editTextWatcher != null) {
            etFirst.removeTextChangedListener(editTextWatcher);
        }

        if (textWatcher != null) {
            etFirst.addTextChangedListener(textWatcher);
        }
        editTextWatcher = textWatcher;
    }

    /**
     * Set the dual actionbar title.
     *
     * @param topTitle      setting the top title
     * @param bottomTitle   setting the bottom title
     * @param textColor     setting the text color of title
     * @param onClickListener this onClickListener will assign to the title.
     */
    public void setDualTitle(String topTitle, String bottomTitle, int textColor, int gravity,
                             View.OnClickListener onClickListener) {
        // Same exact-match centering rule as setTitle.
        centerTitle = (gravity == Gravity.CENTER_HORIZONTAL ||
                gravity == (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));

        txtFirst.setVisibility(View.GONE);
        llEtFirst.setVisibility(View.GONE);

        if (editTextWatcher != null) {
            etFirst.removeTextChangedListener(editTextWatcher);
        }

        txtSecond.setText(topTitle);
        txtSecond.setTextColor(textColor);
        txtSecond.setGravity(gravity);
        txtSecond.setOnClickListener(onClickListener);
        txtSecond.setVisibility(View.VISIBLE);

        txtThird.setText(bottomTitle);
        txtThird.setTextColor(textColor);
        txtThird.setGravity(gravity);
        txtThird.setOnClickListener(onClickListener);
        txtThird.setVisibility(View.VISIBLE);
    }

    /**
     * Set the visibility of the no network layout.
     *
     * @param visible       setting it visible is true, otherwise, setting it visible is false.
     */
    public void setNoNetworkVisible(boolean visible) {
        rlNoNetwork.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The close button only hides the strip, and a later call with true shows it again. The
        // listener is rebound on every call.
        imgNoNetworkClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rlNoNetwork.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Cover mode sets the bar to half opacity; normal mode uses full opacity.
     */
    public void setCoverColor(boolean coverMode, int color) {
        applyCover(coverMode, color, coverMode ? 0.5f : 1.0f);
    }

    /**
     * Stores coverMode and colors the bar. With a main layout linked, cover mode clears its BELOW
     * rule (anchor 0) so it sits under the bar, and normal mode places it below the actionbar id.
     * The alpha applies only when a main layout exists. The main layout's params must be
     * RelativeLayout.LayoutParams, since they are cast.
     */
    public void applyCover(boolean coverMode, int color, float alpha) {
        this.coverMode = coverMode;
        setBackgroundColor(color);

        if (mainLayout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, coverMode ? 0 : R.id.actionbar);
            llActionBar.setAlpha(alpha);
            mainLayout.setLayoutParams(params);
        }
    }

    /**
     * Stores the sharing mode and listeners, then decides visibility. With allow false it always
     * hides. Otherwise it shows when the chosen group (or, with id -1, any group) is active and
     * the user has not hidden the strip.
     */
    public void setGroupSharing(boolean allow, long id, View.OnClickListener indicatorListener, View.OnClickListener stopListener) {
        allowIndicator = allow;
        groupId = id;
        groupIndicatorListener = indicatorListener;
        groupStopListener = stopListener;
        boolean show = false;
        if (allow) {
            if (groupId > -1) {
                show = sharingManager.getActiveIds().contains(groupId);
            } else {
                show = sharingManager.getActiveIds().size() > 0;
            }
        }

        if (show && !indicatorDismissed) {
            showIndicator();
        } else {
            hideIndicator();
        }
    }

    /**
     * The listener is stored even when allow is false, and the click handler set in
     * showTrackingIndicator uses it.
     */
    public void setTrackingIndicator(boolean allow, View.OnClickListener indicatorListener) {
        trackingIndicatorListener = indicatorListener;
        if (allow) {
            showTrackingIndicator();
        } else {
            hideTrackingIndicator();
        }
    }

    /**
     * Also hides the new-approve badge.
     */
    public void hideEndImages() {
        imgEndFirst.setVisibility(View.GONE);
        imgEndSecond.setVisibility(View.GONE);
        imgEndThird.setVisibility(View.GONE);

        imgNewApprove.setVisibility(View.GONE);
    }

    public void setStartImage(int resId, View.OnClickListener onClickListener) {
        imgStart.setImageResource(resId);
        imgStart.setOnClickListener(onClickListener);
        imgStart.setVisibility(View.VISIBLE);
    }

    public void setStartText(String startText, int textColor, View.OnClickListener onClickListener) {
        txtStart.setText(startText);
        txtStart.setTextColor(textColor);
        txtStart.setOnClickListener(onClickListener);
        txtStart.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the views that screens added to the container returned by getContainer.
     */
    public void clearContainer() {
        rlContainer.removeAllViews();
    }

    public void hideHint() {
        txtHint.setVisibility(View.GONE);
    }

    /**
     * Reset the layout.
     */
    public void reset() {
        // Leaves the sharing indicator, the no-network strip, the bar's own visibility, groupId
        // and allowIndicator as they are. The tracking indicator is the only indicator it hides.
        centerTitle = false;
        coverMode = false;

        txtStart.setVisibility(View.GONE);
        txtFirst.setVisibility(View.GONE);
        txtSecond.setVisibility(View.GONE);
        txtThird.setVisibility(View.GONE);
        llEtFirst.setVisibility(View.GONE);
        if (editTextWatcher != null) {
            etFirst.removeTextChangedListener(editTextWatcher);
        }
        txtEnd.setVisibility(View.GONE);
        txtHint.setVisibility(View.GONE);
        imgStart.setVisibility(View.GONE);
        imgEndFirst.setVisibility(View.GONE);
        imgEndSecond.setVisibility(View.GONE);
        imgEndThird.setVisibility(View.GONE);
        imgNewApprove.setVisibility(View.GONE);

        hideTrackingIndicator();
    }

    /**
     * show the layout.
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    public RelativeLayout getContainer() {
        return rlContainer;
    }

    public String getEditTitleHintText(){
        return etFirst.getHint().toString();
    }

    public String getEditTitleText() {
        return etFirst.getText().toString();
    }

    /**
     * Returns only the visible end images, in slot order, or an empty list when none are set.
     */
    public ArrayList<ImageView> getEndImage() {
        ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
        if (imgEndFirst.getVisibility() == View.VISIBLE) {
            imageViews.add(imgEndFirst);
        }
        if (imgEndSecond.getVisibility() == View.VISIBLE) {
            imageViews.add(imgEndSecond);
        }
        if (imgEndThird.getVisibility() == View.VISIBLE) {
            imageViews.add(imgEndThird);
        }
        return imageViews;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spacers are sized after the normal measure, so llStart and llEnd already have their
        // measured widths.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spacers might have changed size, so remeasure them.
        measureSpacers();
    }

    /**
     * Turns the indicator on or off for any active group and drops any group listeners set
     * earlier.
     */
    public void setAllowIndicatorShown(boolean show) {
        setGroupSharing(show, -1, null, null);
    }

    @Override
    public void setBackgroundColor(int res) {
        // Colors the inner bar layout rather than this view, so applyCover and setCoverColor tint
        // only that layout.
        llActionBar.setBackgroundColor(res);
    }

    public void setCoverMode(boolean flag) {
        // Always uses dw_white. setMainLayout goes through here, so linking a layout resets the
        // background to that color and the alpha to the value for the stored mode.
        setCoverColor(flag, getResources().getColor(R.color.dw_white));
    }

    public void setHint(String hint) {
        txtHint.setText(hint);
        txtHint.setVisibility(View.VISIBLE);
    }

    /**
     * Attach the specified layout to the FNActionBar. <br>
     * This layout will change it's location for different situations on the
     * actionbar.
     *
     * @param v the layout need to link with FNActionBar.
     */
    public void setMainLayout(View v) {
        // applyCover skips the layout changes while no main layout exists, so cover mode is
        // applied again now. The sharing call also re-evaluates the indicator's visibility.
        mainLayout = v;
        setCoverMode(coverMode);
        setGroupSharing(allowIndicator, groupId, groupIndicatorListener, groupStopListener);
    }

    public void setNewApproveIndicator(boolean hasNewApprove){
        imgNewApprove.setVisibility(hasNewApprove ? View.VISIBLE : View.GONE);
    }

}
