/*
 * Shows one map point (pin) in a bottom sheet that moves between hidden, collapsed, anchored and
 * expanded states. A small map with zoom gestures turned off sits above a three-column
 * RecyclerView of details, media, check-in status and comments. Callers set the group, the viewing
 * member and a listener, pass the map lifecycle calls (onCreate, onResume, onPause, onDestroy)
 * through, then call showCollapsed, showAnchored or showExpanded. Each of these runs refreshPin,
 * which binds the card, distance, countdown, item lists and check-in button, then measures the
 * collapsed card again to set the peek height. Actions that leave the panel go out through
 * PinActionListener, and a main-looper Handler updates the countdown text every second.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Path;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.audio.AudioCallback;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.fragment.group.adapter.CommentEntry;
import com.alrivel.doweing.fragment.group.adapter.PinItem;
import com.alrivel.doweing.fragment.group.adapter.PinSheetAdapter;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInAdapter;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInItem;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.data.callback.LinkSimpleConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.FNExpandableTextView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import com.alrivel.doweing.api.ApiError;

/**
 * Builds all of its content in code: a map layer from buildLayout, then a drag container that
 * holds the RecyclerView. The two card layouts are inflated once in the constructor and the
 * adapter gets the same views back every time, so the view fields bound from them stay valid for
 * as long as the panel exists. pinItems always keeps the main-layout entry at index 0, and
 * refreshLists reads it back with get(0) before it clears the list.
 */
public class GroupPinSlidingUpPanel extends SlidingUpPanel {
    static final String TAG = GroupPinSlidingUpPanel.class.getSimpleName();

    // 主要畫面
    private ResponsiveScaler scaler;
    private PinSheetAdapter pinAdapter;
    /**
     * Registered as the drag view; clicks on the collapsed card are forwarded to it with
     * callOnClick.
     */
    private LinearLayout dragContainer;       // "拖拉區塊"
    private RecyclerView recyclerView;
    /**
     * Card root that is measured to set the collapsed panel height, once at construction and again
     * after every refreshPin.
     */
    private View collapseRoot;
    /**
     * Round overlay buttons on the map; updateSlideState shows them only while the panel is
     * anchored or expanded.
     */
    private FrameLayout hideButtonLayout;
    private FrameLayout moreButtonLayout;

    /**
     * Top bar shown while the pin title is scrolled out of view. It is null whenever dismissed,
     * and dismissPopup and showActionBar both rely on that.
     */
    private PopupWindow actionBarPopup;       // 置頂工具列
    /**
     * Shared speech instance. showPinWithState registers speechCallback on it and panelListener
     * clears the callback when the panel hides.
     */
    private SpeechManager speechManager = SpeechManager.getInstance();
    private TextView pinTitle;
    private TextView distanceText;
    private TextView summaryText;               // 重要的摘要
    private TextView emojiText;
    private TextView specialInfoText;
    private TextView specialInfo2Text;
    private TextView timeText;
    private TextView voiceDurationText;         // 語音評論時間
    private TextView addressText;               // 地址
    private TextView speedLimitText;
    private TextView ownerNameText;             // 「標記文章」者姓名
    private TextView checkInText;

    private FNExpandableTextView descriptionView;   // 內容說明
    private ImageView favoriteButton;
    private ImageView moreButton;               // "⋮"
    private ImageView moreButton2;              // "⋮"
    private ImageView voicePlayButton;
    private ImageView directionButton;          // "定向"
    private ImageView audioPlayButton;          // "語音唸讀"
    private FNCropImageView avatarImage;
    private FNCropImageView coverImage;

    private FrameLayout emojiLayout;
    private FrameLayout speedCamLayout;

    private RelativeLayout addressLayout;       // 地址
    private RelativeLayout checkInMembersLayout;
    private FrameLayout checkInLayout;
    private ProgressBar checkInProgress;

    private FNCropRelativeLayout collapseView;

    // 浮動列表
    private FNCropRelativeLayout checkInPanel;
    private TextView checkInCountText;          // 3人築到
    private TextView noCheckInCountText;        // ．其他人沒築到
    private TextView checkInTab;                // 築到
    private TextView noCheckInTab;              // 沒築到
    private TextView allTab;                    // 全部
    private Spinner sortSpinner;                // 排序
    private RecyclerView checkInRecycler;
    private CheckInAdapter checkInAdapter;


    /**
     * May be null. Every call site checks it first, and onCommentSubmitted returns false when
     * there is none.
     */
    private PinActionListener listener;
    private FNMapView mapView;
    /**
     * Null until the map reports it is ready in onCreate. drawPinOnMap does nothing before then,
     * and the ready callback draws currentPin itself.
     */
    private MapProvider mapProvider;

    /**
     * Compared by reference in showPinWithState to tell when a different pin is shown.
     */
    PointModel currentPin;
    private Collection<UserLocation> members;       // 目前群組「成員」地理位置
    /**
     * Needed for check-in, and for refreshLists unless the panel is read-only. checkIn and
     * updateCheckInState return early while it is null.
     */
    private UserLocation userMember;                // User 在群組內的「狀態」
    private Group group;

    private String speechText;
    /**
     * Plain comments paired with their authors; the whole list goes to PinCommentFragment when the
     * more row is tapped.
     */
    private ArrayList<CommentEntry> commentEntries = new ArrayList<>();
    /**
     * Backing list of pinAdapter, in this order: the main layout at index 0, media cells, the
     * check-in rows, the add-comment row, and up to ten comments.
     */
    private ArrayList<PinItem> pinItems = new ArrayList<>();
    /**
     * Every check-in entry of the current pin, unfiltered and in insertion order; this is the list
     * handed to CheckInListFragment.
     */
    private ArrayList<CheckInItem> checkInItems = new ArrayList<>();
    /**
     * Given to checkInAdapter at construction and refilled in place by refreshCheckInList;
     * refreshCheckInView then calls notifyDataSetChanged.
     */
    private ArrayList<CheckInItem> filteredCheckInItems = new ArrayList<>();

    /**
     * Running sum of the RecyclerView's dy, never below 0. onBackPressed treats a value above 10
     * as scrolled and returns the list to the top first.
     */
    private int scrollY = 0;
    /**
     * Set just before actions that open another screen (comments, media, edit, navigation,
     * check-in list), so the next onSaveInstanceState keeps the list position. Any change to a
     * resting panel state clears it.
     */
    private boolean saveScrollState = false;
    /**
     * Prevents a second per-second countdown from starting. It is false while a countdown message
     * loop runs, and goes back to true when the loop reaches its target, when the pin changes, or
     * when the panel hides.
     */
    private boolean countdownReady = true;
    /**
     * True between startCheckIn and stopCheckIn; while it is set, updateCheckInState disables the
     * button and shows the progress bar.
     */
    private boolean checkInInProgress = false;
    /**
     * Set by the scroll listener when the title leaves the window, so onAttachedToWindow can bring
     * the top bar back.
     */
    private boolean titleScrolledOut = false;
    private int filterMode = 1;     // 0:全部、1:築到、2:沒築到
    /**
     * 0 is newest first, 1 oldest first, 2 name ascending, 3 name descending; refreshCheckInList
     * sorts any other value newest first.
     */
    private int sortMode = 0;       // 初始值為「以時間新至舊排序」

    /**
     * Index from CreatePinFragment.indexOfValue for the audio guide's resource type. With 0 or 1
     * the button plays the attached audio file, with 2 it speaks speechText, and with -1 a click
     * does nothing.
     */
    private int audioResourceIndex = -1;

    public GroupPinSlidingUpPanel(Context context) {
        this(context, null);
    }


    public GroupPinSlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here. The map layer is added first and the drag container second; then both
     * card layouts are measured with unspecified specs to get the collapsed height before any data
     * is bound. In the layout editor it stops after setting that height, so no adapter or
     * listeners are created.
     */
    public GroupPinSlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The fixed pixel numbers in this class are applied to views that are later passed through
        // this scaler's scaleTree.
        scaler = new ResponsiveScaler(context, 1080, 1920, 0);
        // 從程式碼產生 Layout
        View main = buildLayout(context);
        scaler.scaleTree(main);
        addView(main);

        dragContainer = new LinearLayout(context);
        recyclerView = new RecyclerView(context);

        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setBackgroundResource(R.color.dw_gray7);

        dragContainer.addView(recyclerView);
        addView(dragContainer);
        setDragView(dragContainer);
        setScrollableView(recyclerView);

        // 預讀並測出「排版初始欲呈現內容」(R.layout.adapter_group_pin_sliding_up_item1)
        final View pinView = LayoutInflater.from(context).inflate(R.layout.adapter_group_pin_sliding_up_item1, null, false);
        final View checkInView = LayoutInflater.from(context).inflate(R.layout.fragment_check_in_list, null, false);
        // measure(0, 0) passes MeasureSpec.UNSPECIFIED on both axes, so the measured height is the
        // content's natural height.
        pinView.measure(0, 0);
        checkInView.measure(0, 0);

        collapseRoot = pinView.findViewById(R.id.collapse_view);
        // Initial peek height. refreshPin sets it again after binding, because the text and images
        // change the card's height.
        setPanelHeight(collapseRoot.getMeasuredHeight());

        if (isInEditMode()) return;

        bindPinViews(pinView);
        bindCheckInViews(checkInView);

        // The adapter callbacks route user actions. The more row opens the full comment list, a
        // pin tap runs checkIn, a submitted comment goes to listener.onPinAction with report
        // false, and a media tap sends every media item along with the one tapped.
        pinAdapter = new PinSheetAdapter(pinItems, scaler, new PinSheetAdapter.Listener() {
            @Override
            public View getMainLayout(ViewGroup parent) {
                return pinView;
            }

            @Override
            public View getCheckInLayout(ViewGroup parent) {
                return checkInView;
            }

            @Override
            public void  onMoreClicked() {
                saveScrollState = true;
                PinCommentFragment.show(commentEntries, false);
            }

            @Override
            public void onPinClicked(PointModel pin) {
                checkIn(pin);
            }

            @Override
            public boolean onCommentSubmitted(String comment) {
                if (listener != null) {
                    return listener.onPinAction(GroupPinSlidingUpPanel.this, currentPin, comment, false);
                }

                return false;
            }

            @Override
            public void onMediaClicked(CachedFile media) {
                saveScrollState = true;
                dismissPopup(false);
                if (listener != null) {
                    // Collects only TYPE_MEDIA entries in list order. Two videos and one photo
                    // give an array of three, with the videos first, because refreshLists adds
                    // them in that order.
                    ArrayList<CachedFile> mediaList = new ArrayList<>();
                    for (PinItem item : pinItems) {
                        if (item.type == PinItem.PinItemType.TYPE_MEDIA) {
                            mediaList.add(item.media);
                        }
                    }

                    listener.onMediaClicked(GroupPinSlidingUpPanel.this, currentPin, mediaList.toArray(new CachedFile[0]), media);
                }
            }
        });

        // Three columns: each media thumbnail takes one cell, and every other item spans the full
        // row of three.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3) {
        };

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (pinItems.get(position).type == PinItem.PinItemType.TYPE_MEDIA ? 1 : 3);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pinAdapter);

        // Puts the main layout at index 0. refreshLists reads this entry back with get(0), so it
        // has to exist before the first refresh.
        pinItems.add(PinItem.createMainLayout());
    }

    /**
     * Returns a frame holding the map view and two 115-pixel round buttons set 46 pixels in from
     * the top corners. The left button hides the panel and the right one opens the more dialog;
     * updateSlideState decides when they are visible.
     */
    private View buildLayout(Context ctx) {
        FrameLayout container = new FrameLayout(ctx);

        mapView = new FNMapView(ctx);
        hideButtonLayout = new FrameLayout(ctx);
        final ImageView hideButton = new ImageView(ctx);

        FrameLayout.LayoutParams hideButtonLayoutParams = new FrameLayout.LayoutParams(115, 115, Gravity.TOP | Gravity.START);
        hideButtonLayoutParams.leftMargin = 46;
        hideButtonLayoutParams.topMargin = 46;
        hideButtonLayout.setLayoutParams(hideButtonLayoutParams);
        hideButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        hideButtonLayout.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        hideButton.setImageResource(R.drawable.ic_basic_arrow_down_dk_normal);
        hideButtonLayout.addView(hideButton);

        moreButtonLayout = new FrameLayout(ctx);
        final ImageView moreButton = new ImageView(ctx);

        FrameLayout.LayoutParams moreButtonLayoutParams = new FrameLayout.LayoutParams(115, 115, Gravity.TOP | Gravity.END);
        moreButtonLayoutParams.rightMargin = 46;
        moreButtonLayoutParams.topMargin = 46;
        moreButtonLayout.setLayoutParams(moreButtonLayoutParams);
        moreButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        moreButtonLayout.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        moreButton.setImageResource(R.drawable.ic_basic_more_dk_normal);
        moreButtonLayout.addView(moreButton);

        container.addView(mapView);
        container.addView(hideButtonLayout);
        container.addView(moreButtonLayout);

        hideButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hidePanel();
            }
        });

        moreButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMoreDialog();
            }
        });

        return container;
    }

    /**
     * Skips the lookup when the view's tag already equals currentPin. Otherwise it first writes
     * the raw coordinates, for example "1.5, 2.25", and then starts AddressLookupTask on a new
     * thread with this panel, the position, the pin and the view.
     */
    private void loadAddress(final TextView view, final PointModel pin, LatLng2 latLng2) {
        Tracker.start();

        Object tag = view.getTag();

        if (!(tag != null && tag.equals(currentPin))) {
            view.setText(String.format("%s, %s", latLng2.latitude, latLng2.longitude));
            Thread thread = new Thread(new AddressLookupTask(GroupPinSlidingUpPanel.this, latLng2, pin, view));
            thread.start();
        }
    }

    /**
     * 以指定狀態展示某點
     * @param pin        點
     * @param members    成員
     * @param openState  狀態
     */
    private void showPinWithState(PointModel pin, Collection<UserLocation> members, PanelState openState) {
        Tracker.start();

        // A null pin or member list leaves the previous content on screen unchanged.
        if (pin == null || members == null) return;

        speechManager.setCallback(speechCallback);

        // 不同的「點」更新狀態資訊
        if (pin != currentPin) {
            // 復原 pin 顯示狀態
            countdownReady = true;
            // Stops both countdown message types and any audio that belonged to the previous pin
            // before it is replaced.
            countdownHandler.removeMessages(0);
            countdownHandler.removeMessages(1);
            AudioPlayer.getInstance().stop();
            recyclerView.smoothScrollToPosition(0);
        }

        currentPin = pin;
        this.members = members;
        // Returns the expandable description to its collapsed form before the new content is
        // bound.
        descriptionView.collapse(false);
        refreshPin();

        // The state changes only when the panel is hidden. A visible panel keeps its state, so
        // showExpanded on a collapsed panel just refreshes the content.
        if (getPanelState() == PanelState.HIDDEN) {
            setPanelState(openState);
        }

        // Fetches the latest copy of the pin and refreshes again on success; on error the first
        // render stays. The callback refreshes currentPin, so if another pin was shown in the
        // meantime, that pin is the one redrawn.
        PointManager.pullPoint(pin, new LinkSimpleConsumer() {
            @Override
            public void onDataReady(ApiError error, PointModel pin) {
                if (error != null) {
                    return;
                }

                refreshPin();    // 再次刷新
            }
        });
    }


    /**
     * Returns at once when there is no popup. Otherwise it sets the fade style (or none),
     * dismisses the popup and clears the field, so showActionBar builds a new one next time.
     */
    private void dismissPopup(final boolean animation) {
        if (actionBarPopup == null) return;
        actionBarPopup.setAnimationStyle(animation ? R.style.fade_in_fade_out_animation : 0);
        actionBarPopup.dismiss();
        actionBarPopup = null;
    }

    /**
     * 計算欲呈現數量面板，Recycler 專用
     */
    private void refreshCheckInList() {
        boolean displayShowMore = false;
        // 過濾 CheckInItem
        filteredCheckInItems.clear();

        // 處理排序
        ArrayList<CheckInItem> sortedItems = new ArrayList<>(checkInItems);
        // Sorts a copy, so checkInItems keeps its insertion order for CheckInListFragment.
        Collections.sort(sortedItems, new Comparator<CheckInItem>() {
            @Override
            public int compare(CheckInItem o1, CheckInItem o2) {
                if (sortMode == 0) return Long.compare(o2.time, o1.time);

                if (sortMode == 1) return Long.compare(o1.time, o2.time);

                if (sortMode == 2) return o1.name.compareTo(o2.name);

                if (sortMode == 3) return o2.name.compareTo(o1.name);

                return Long.compare(o2.time, o1.time);
            }
        });

        // Takes at most six matching rows; a seventh match sets displayShowMore and ends the loop.
        // Filter 0 accepts any item, filter 1 accepts types 1 and 2, and filter 2 accepts type 0.
        switch (filterMode) {
            case 0:
                for (CheckInItem item : sortedItems) {
                    if (filteredCheckInItems.size() == 6) {
                        displayShowMore = true;
                        break;
                    } else {
                        filteredCheckInItems.add(item);
                    }
                }
                break;
            case 1:
                for (CheckInItem item : sortedItems) {
                    if (item.type == 1 || item.type == 2) {
                        if (filteredCheckInItems.size() == 6) {
                            displayShowMore = true;
                            break;
                        } else {
                            filteredCheckInItems.add(item);
                        }
                    }
                }
                break;
            case 2:
                for (CheckInItem item : sortedItems) {
                    if (item.type == 0) {
                        if (filteredCheckInItems.size() == 6) {
                            displayShowMore = true;
                            break;
                        } else {
                            filteredCheckInItems.add(item);
                        }
                    }
                }
                break;
        }

        int checkInCount = filteredCheckInItems.size();

        // With the checked-in filter and no matches, a single type-2 row is added and the height
        // is sized as if for 5 rows. Otherwise, after an overflow, a type-1 row follows the six,
        // which gives 7. With 3 matches and no overflow the count stays 3.
        if (filterMode == 1 && filteredCheckInItems.size() == 0) {
            filteredCheckInItems.add(new CheckInItem(2, null, null, 0, 0));
            checkInCount = 5;
        } else if (displayShowMore) {
            filteredCheckInItems.add(new CheckInItem(1, null, null, 0, 0));
            checkInCount = filteredCheckInItems.size();
        }

        // 依螢幕比例設定面板高度與圓角
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) checkInPanel.getLayoutParams();
        // Scale factor is the shorter screen side divided by 1080; a 1440 by 2560 screen gives
        // 1440 / 1080 ≈ 1.333.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int v1 = metrics.widthPixels;
        int v2 = metrics.heightPixels;
        double ratio = (double) (v1 < v2 ? v1 : v2) / 1080;

        int widthReal = lp.width;
        int headH = 400;
        int itemH = 182;
        // Height is (400 + 182 × rows) × ratio. For 7 rows at ratio 1.333 that is (400 + 1274) ×
        // 1.333 ≈ 2232 pixels, and the top margin of 29 is scaled by the same ratio.
        int heightReal = lp.height = (int) ((headH + itemH * checkInCount) * ratio);
        lp.topMargin = (int) (29 * ratio);
        checkInPanel.setLayoutParams(lp);
        // Corner radii are passed as fractions of the panel size: 72 / 5 = 14.4 divided by the
        // width and by the height, for example 14.4 / 1022 ≈ 0.014.
        checkInPanel.setRoundRectCrop(0, 0, 1, 1, 72f / 5 / widthReal, 72f / 5 / heightReal, Path.Direction.CW);
    }

    /**
     * 重新整理點資訊與列表，並更新面板高度
     */
    private void refreshPin() {
        bindPinDetails(currentPin, members);
        updateDistance(currentPin, members);
        updateCountdown(currentPin);
        refreshLists(currentPin, members);
        updateCheckInState(currentPin);
        // Measured again after binding, because the card's natural height depends on which rows
        // this pin type shows.
        collapseRoot.measure(0, 0);
        setPanelHeight(collapseRoot.getMeasuredHeight());
    }

    /**
     * 「更多」按鈕產生之底部對話盒
     */
    private void showMoreDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);

        scaler.scaleTree(contentView);
        dialog.setContentView(contentView);

        final TextView editButton = ((TextView) contentView.findViewById(R.id.txt_edit));
        final TextView resendButton = (TextView) contentView.findViewById(R.id.txt_resend);
        final TextView deleteButton = (TextView) contentView.findViewById(R.id.txt_delete);
        TextView cancelButton = (TextView) contentView.findViewById(R.id.txt_cancel);
        final TextView shareButton = (TextView) contentView.findViewById(R.id.txt_share);

        editButton.setVisibility(View.VISIBLE);
        // Resend never shows here. Edit and delete are always visible, but they only get click
        // listeners when canEdit is true.
        resendButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        // Uses the full screen width, so the bottom dialog spans edge to edge.
        params.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        // Needs group to have been set through setGroup. Owners, administrators and the pin's own
        // author may edit or delete.
        MemberRole2 role = group.getRole();
        boolean canEdit = role == MemberRole2.OWNER ||
                role == MemberRole2.ADMINISTRATOR ||
                currentPin.isOwn();

        if (canEdit) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    saveScrollState = true;
                    dialog.dismiss();
                    if (listener != null)
                        listener.onEditClicked(GroupPinSlidingUpPanel.this, currentPin);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    dialog.dismiss();
                    if (listener != null)
                        listener.onDeleteClicked(GroupPinSlidingUpPanel.this, currentPin);
                }
            });
        } else {
            // Without rights the two entries are only greyed out; they have no listener, so a tap
            // does nothing and the dialog stays open.
            deleteButton.setTextColor(getResources().getColor(R.color.dw_gray5));
            editButton.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dialog.dismiss();
            }
        });

        // Sharing is greyed out, with no listener, for a pin that has a parent id inside a SECRET
        // group; every other pin gets a working share entry.
        if (currentPin.getParentId() != null && group.getType() == com.alrivel.doweing.enums.Visibility.SECRET) {
            shareButton.setTextColor(getResources().getColor(R.color.dw_gray5));
        } else {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (listener != null) listener.onShareClicked(GroupPinSlidingUpPanel.this, currentPin);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Returns whether the check-in list must be redrawn. A new filter resets sortMode to its
     * default (name ascending for filters 0 and 2, newest first for 1) and loads the matching
     * entries into the spinner. With the same filter it returns true only when sort differs from
     * sortMode; clickListener passes sortMode itself, so a tap on the active tab returns false.
     */
    private boolean setFilterMode(int filter, int sort) {
        boolean res = false;
        if (filterMode != filter) {
            filterMode = filter;
            Integer sortArray = null;
            switch (filterMode) {
                case 0:
                case 2:
                    sortMode = 2;
                    sortArray = R.array.check_in_sort2;
                    break;
                case 1:
                    sortMode = 0;
                    sortArray = R.array.check_in_sort1;
                    break;
            }

            if (sortArray != null) {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), sortArray, android.R.layout.simple_spinner_dropdown_item);
                sortSpinner.setAdapter(adapter);
            }

            res = true;
        }

        if (sortMode != sort) {
            res = true;
        }

        return res;
    }

    /**
     * Lists the navigation apps found by package name, followed by a cancel entry, in an
     * AlertDialog, and starts a directions intent from the user's position to the pin for the
     * chosen app. The dialog opens even when no app is found. It returns true only when at least
     * one app is listed, since the cancel entry is always present.
     */
    private boolean showNavigationChooser(final LatLng2 currentPoint, final LatLng2 destinationPoint) {
        Tracker.start();

        final ArrayList<String> apps = new ArrayList<>();
        if (isPackageInstalled("com.google.android.apps.maps")) {
            apps.add("谷歌地图");
        }

        if (isPackageInstalled("com.baidu.BaiduMap")) {
            apps.add("百度地图");
        }

        if (isPackageInstalled("com.autonavi.minimap")) {
            apps.add("高德地图");
        }

        apps.add(getContext().getString(R.string.confirm_cancel));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(apps.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by its label text, so these strings must stay identical to
                // the ones added above.
                if (apps.get(which).equals("谷歌地图")) {
                    // Each launch marks the list position to be saved, because another app opens
                    // on top.
                    saveScrollState = true;
                    String saddr = "saddr=" + currentPoint.latitude + "," + currentPoint.longitude;
                    String daddr = "daddr=" + destinationPoint.latitude + "," + destinationPoint.longitude;
                    Uri uri = Uri.parse("http://maps.google.com/maps?" + saddr + "&" + daddr);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    getContext().startActivity(it);
                } else if (apps.get(which).equals("百度地图")) {
                    saveScrollState = true;
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("baidumap://map/direction?region=beijing&origin=" + currentPoint.latitude + "," + currentPoint.longitude + "&destination=" + destinationPoint.latitude + "," + destinationPoint.longitude + "&mode=walking"));
                    getContext().startActivity(intent);
                } else if (apps.get(which).equals("高德地图")) {
                    saveScrollState = true;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("amapuri://route/plan/?slat=" + currentPoint.latitude + "&slon=" + currentPoint.longitude + "&dlat=" + destinationPoint.latitude + "&dlon=" + destinationPoint.longitude + "&dev=0&t=3"));
                    getContext().startActivity(intent);
                }
            }
        });
        builder.show();

        return apps.size() > 1;
    }

    /**
     * Scans getInstalledApplications(0) and compares package names one by one; an empty or null
     * name returns false without querying.
     */
    private boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        List<ApplicationInfo> packages = getContext().getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageName.equals(packageInfo.packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the check-in panel views, attaches an adapter over filteredCheckInItems, fills the
     * spinner with the check_in_sort1 entries that match the starting filterMode of 1, and wires
     * up the tabs, the sort spinner and the adapter's more row.
     */
    private void bindCheckInViews(View view) {
        checkInPanel = (FNCropRelativeLayout) view.findViewById(R.id.crl_check_in_layout);
        checkInCountText = (TextView) view.findViewById(R.id.tv_check_in_count);
        noCheckInCountText = (TextView) view.findViewById(R.id.tv_no_check_in_count);
        checkInTab = (TextView) view.findViewById(R.id.tv_check_in);
        noCheckInTab = (TextView) view.findViewById(R.id.tv_no_check_in);
        allTab = (TextView) view.findViewById(R.id.tv_all);
        sortSpinner = (Spinner) view.findViewById(R.id.sp_sort);
        checkInRecycler = (RecyclerView) view.findViewById(R.id.rv_check_in);

        checkInPanel.setRoundRectCrop(0, 0, 1, 1, 0.028f, 0.028f, Path.Direction.CW);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) checkInPanel.getLayoutParams();
        // Starting size and margin before scaleTree runs at the end of this method;
        // refreshCheckInList later replaces them with values computed from the screen size.
        lp.width = 1022;
        lp.height = 1125;
        lp.topMargin = 29;
        checkInPanel.setLayoutParams(lp);

        // 設定 checkIn 列表
        checkInRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        checkInAdapter = new CheckInAdapter(filteredCheckInItems);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.check_in_sort1, android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);

        checkInRecycler.setAdapter(checkInAdapter);
        refreshCheckInView();

        checkInTab.setOnClickListener(clickListener);
        noCheckInTab.setOnClickListener(clickListener);
        allTab.setOnClickListener(clickListener);
        sortSpinner.setOnItemSelectedListener(sortSelectedListener);

        checkInAdapter.setMoreListener(moreClickListener);
        scaler.scaleTree(view);
    }

    /**
     * 初始呈現「最上層」工具列
     */
    private void showActionBar(final boolean animation) {
        // Returns when a popup is already showing, so repeated scroll events do not stack popups.
        if (actionBarPopup != null && actionBarPopup.isShowing()) return;

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_popup_post_actionbar_item, null);
        // Non-focusable popup at full width, placed at the top of the window relative to
        // dragContainer.
        actionBarPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        actionBarPopup.setAnimationStyle(animation ? R.style.fade_in_fade_out_animation : 0);
        actionBarPopup.showAtLocation(dragContainer, Gravity.TOP, 0, 0);
        actionBarPopup.setOutsideTouchable(true);

        TextView titleView = (TextView) contentView.findViewById(R.id.tv_title);
        titleView.setText(currentPin.getTitle());

        // Read-only viewers get no more button; the hide button always works.
        if (isReadOnly()) {
            contentView.findViewById(R.id.iv_more).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.iv_more).setOnClickListener(clickListener);
        }
        contentView.findViewById(R.id.iv_hide).setOnClickListener(clickListener);
        scaler.scaleTree(contentView);
    }

    /**
     * Finds the card views in the pre-inflated layout, applies circular and rounded crops,
     * attaches the shared clickListener, and hides member-only controls for read-only viewers. The
     * second more button and the check-in button start hidden; updateCheckInState shows the
     * check-in button for CHECK_IN pins.
     */
    private void bindPinViews(View view) {
        pinTitle = (TextView) view.findViewById(R.id.txt_pin_title);
        distanceText = (TextView) view.findViewById(R.id.txt_pin_distance);
        summaryText = (TextView) view.findViewById(R.id.txt_pin_summary);
        specialInfoText = (TextView) view.findViewById(R.id.txt_pin_special_info);
        specialInfo2Text = (TextView) view.findViewById(R.id.txt_pin_special_info2);
        emojiText = (TextView) view.findViewById(R.id.txt_pin_emoji);
        ImageView emojiBg = (ImageView) view.findViewById(R.id.img_pin_emoji_bg);

        favoriteButton = (ImageView) view.findViewById(R.id.img_favorite);
        moreButton = (ImageView) view.findViewById(R.id.img_more);
        moreButton2 = (ImageView) view.findViewById(R.id.img_more2);
        moreButton2.setVisibility(View.GONE);
        voicePlayButton = (ImageView) view.findViewById(R.id.img_voice_play);
        directionButton = (ImageView) view.findViewById(R.id.img_direction2);
        audioPlayButton = (ImageView) view.findViewById(R.id.img_audio_play);

        descriptionView = (FNExpandableTextView) view.findViewById(R.id.etv_pin_description);

        timeText = (TextView) view.findViewById(R.id.txt_pin_time);
        voiceDurationText = (TextView) view.findViewById(R.id.txt_voice_duration);

        avatarImage = (FNCropImageView) view.findViewById(R.id.img_member_avatar);
        coverImage = (FNCropImageView) view.findViewById(R.id.img_pin_cover);

        addressLayout = (RelativeLayout) view.findViewById(R.id.rl_pin_address);
        checkInMembersLayout = (RelativeLayout) view.findViewById(R.id.rl_check_in_members);
        addressText = (TextView) view.findViewById(R.id.txt_pin_address);
        speedLimitText = (TextView) view.findViewById(R.id.txt_speed_cam_limit);
        ownerNameText = (TextView) view.findViewById(R.id.txt_pin_owner_name);
        checkInText = (TextView) view.findViewById(R.id.txt_check_in);

        emojiLayout = (FrameLayout) view.findViewById(R.id.fl_pin_emoji);
        speedCamLayout = (FrameLayout) view.findViewById(R.id.fl_pin_speed_cam);

        checkInLayout = (FrameLayout) view.findViewById(R.id.fl_check_in);
        checkInLayout.setVisibility(View.GONE);
        checkInProgress = (ProgressBar) view.findViewById(R.id.pb_check_in);

        collapseView = (FNCropRelativeLayout) view.findViewById(R.id.crl_collapse_view);

        // Tapping anywhere on the card acts like tapping the drag container.
        collapseRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dragContainer.callOnClick();
            }
        });
        // Crop values are fractions of the view: a circle centred at (0.5, 0.5) with radius 0.5.
        avatarImage.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setRoundRectCrop(0, 0, 1, 1, 0.1f, 0.1f, Path.Direction.CW);

        collapseView.setRoundRectCrop(0, 0, 1, 1, 0.028f, 0.046f, Path.Direction.CW);

        favoriteButton.setOnClickListener(clickListener);
        voicePlayButton.setOnClickListener(clickListener);
        directionButton.setOnClickListener(clickListener);
        audioPlayButton.setOnClickListener(clickListener);
        addressLayout.setOnClickListener(clickListener);
        checkInMembersLayout.setOnClickListener(clickListener);

        moreButton.setOnClickListener(clickListener);
        moreButton2.setOnClickListener(clickListener);
        checkInLayout.setOnClickListener(clickListener);

        // isReadOnly is false until setGroup has been called, so bindPinDetails and
        // updateCheckInState apply the same hiding again on every refresh.
        if(isReadOnly()) {
            checkInMembersLayout.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            directionButton.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            moreButton2.setVisibility(View.GONE);
            checkInLayout.setVisibility(View.GONE);
        }

        scaler.scaleTree(view);
    }

    /**
     * Checks run in a fixed order, and each failure shows its own toast and stops: already checked
     * in, outside the valid period, then out of range. Only after that does the button switch to
     * its progress state, connectivity get checked, and a comment built from
     * CheckInComment.METHODS[0] get posted. Whatever the result, stopCheckIn runs first, and the
     * card, lists and button are rebound from the pin the request returns; the listener is told
     * only on success.
     */
    private void checkIn(final PointModel pin) {
        Tracker.start();

        // Returns silently when there is no pin or no user member.
        if (pin == null || userMember == null) return;

        boolean isCheckInRange = SpeedCamManager.isInRange(pin);
        boolean isCheckInTime = SpeedCamManager.isWithinValidPeriod(pin);
        boolean isCheckedIn = SpeedCamManager.hasPinWithId(pin, userMember.getUserId());
        if (isCheckedIn) {
            ToastHelper.showToast(getContext(), getContext().getString(R.string.title_checked_in), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isCheckInTime) {
            ToastHelper.showToast(getContext(), getContext().getString(R.string.point_checkin_card_not_in_period), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isCheckInRange) {
            ToastHelper.showToast(getContext(), getContext().getString(R.string.point_checkin_card_not_in_range), Toast.LENGTH_SHORT).show();
            return;
        }

        startCheckIn();

        ConnectionReceiver.checkConnectivity(getContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChecked(boolean hasNetwork) {
                if (hasNetwork) {
                    final String message = CheckInComment.buildCheckInParams(CheckInComment.METHODS[0]);
                    PointManager.newPointComment(pin, message, new LinkAttachmentConsumer() {
                        @Override
                        public void onDataReady(ApiError error, PointModel pin, CommentItem item) {
                            Tracker.start();
                            stopCheckIn();
                            if (error == null) {
                                ToastHelper.showToast(getContext(), getContext().getString(R.string.msg_manual_check_in_success), Toast.LENGTH_SHORT).show();
                                if (listener != null) listener.onCheckInSuccess(pin, item);
                            } else {
                                ToastHelper.showToast(getContext(), getContext().getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();
                            }

                            bindPinDetails(pin, members);
                            refreshLists(pin, members);
                            updateCheckInState(pin);
                        }
                    });
                } else {
                    // With no network, the progress state is cleared and nothing is sent.
                    ToastHelper.showToast(getContext(), getContext().getString(R.string.msg_no_network), Toast.LENGTH_SHORT).show();
                    stopCheckIn();
                }
            }
        });
    }

    /**
     * Centres the camera on the pin at zoom 16, builds a marker icon from a small view chosen by
     * pin type, clears every marker and adds only this one. Does nothing until the map is ready,
     * or when the pin has no position.
     */
    private void drawPinOnMap(PointModel pin) {
        if (pin == null || mapProvider == null) return;

        LatLng2 latLng2 = pin.getLatLng();

        if (latLng2 == null) return;

        CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
        builder.target(latLng2);
        builder.zoom(16.0f);
        CameraState cameraState = builder.build();

        mapProvider.updateCamera(CameraUpdateFactory2.cameraPosition(cameraState));

        FrameLayout layout = new FrameLayout(getContext());
        // CHECK_IN pins get a fixed icon. SPEED_CAM pins show their speed limit, or "??" when the
        // object is not a SpeedCamPoint. Every other type shows its emoji.
        switch (pin.getType()) {
            case CHECK_IN:
                layout.setLayoutParams(new ViewGroup.LayoutParams(141, 141));
                layout.setBackgroundResource(R.drawable.oval_normal);

                ImageView icon = new ImageView(getContext());
                icon.setLayoutParams(new FrameLayout.LayoutParams(130, 130, Gravity.CENTER_HORIZONTAL));
                icon.setImageResource(R.drawable.icon_img_auto_checkin_1);
                layout.addView(icon);
                break;
            case SPEED_CAM:
                final String limit;
                if (pin instanceof SpeedCamPoint) {
                    limit = String.valueOf(((SpeedCamPoint) pin).getSpeedLimit());
                } else {
                    limit = "??";
                }

                layout.setLayoutParams(new ViewGroup.LayoutParams(141, 141));
                layout.setBackgroundResource(R.drawable.oval_normal);
                TextView speedLimitView = new TextView(getContext());
                speedLimitView.setLayoutParams(new FrameLayout.LayoutParams(130, 130, Gravity.CENTER_HORIZONTAL));
                speedLimitView.setBackgroundResource(R.drawable.icon_speed_limit_s);
                speedLimitView.setGravity(Gravity.CENTER);
                speedLimitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34.56f);
                speedLimitView.setText(limit);
                layout.addView(speedLimitView);
                break;
            default:
                TextView tv = new TextView(getContext());
                tv.setLayoutParams(new ViewGroup.LayoutParams(130, 130));
                tv.setGravity(Gravity.CENTER);
                tv.setText(pin.getEmoji());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dw_title2));
                tv.setBackgroundResource(R.drawable.oval_normal);
                layout.addView(tv);
                break;
        }
        // Scaled before being turned into the marker icon.
        scaler.scaleTree(layout);

        mapProvider.clear();
        MarkerConfig markerConfig = new MarkerConfig();
        markerConfig.setIcon(BitmapDescriptorFactory2.fromView(layout));
        // Anchor (0.5, 1.0) puts the bottom centre of the icon on the pin's position.
        markerConfig.setAnchor(0.5f, 1.0f);
        markerConfig.setPosition(latLng2);
        mapProvider.addMarker(markerConfig);
    }

    /**
     * When collapsed, the card's own more button shows and the map overlay buttons hide; when
     * anchored or expanded, it is the reverse. Collapsed and anchored also drop the top bar, while
     * expanded keeps it because the title may be scrolled out. DRAGGING and HIDDEN change nothing.
     */
    private void updateSlideState() {
        if (getPanelState() == PanelState.COLLAPSED) {
            titleScrolledOut = false;
            dismissPopup(true);

            moreButton.setVisibility(View.VISIBLE);
            hideButtonLayout.setVisibility(View.GONE);
            moreButtonLayout.setVisibility(View.GONE);
        } else if (getPanelState() == PanelState.ANCHORED || getPanelState() == PanelState.EXPANDED) {
            if (getPanelState() == PanelState.ANCHORED) {
                titleScrolledOut = false;
                dismissPopup(true);
            }

            moreButton.setVisibility(View.INVISIBLE);
            hideButtonLayout.setVisibility(View.VISIBLE);
            moreButtonLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Writes counts[0] into the checked-in header and counts[1] into the not-checked-in header by
     * replacing ${NUM}. The tab for the current filterMode gets the pressed style with white text;
     * the other two get the outline style.
     */
    private void updateFilterTabs() {
        // 設定第一排與第二排之數量
        int[] counts = SpeedCamManager.countMatchingPins(members, currentPin);
        String checkedIn = getContext().getString(R.string.title_checked_in_number);
        String notCheckedIn = "．" + getContext().getString(R.string.title_no_check_in_number);
        checkInCountText.setText(checkedIn.replace("${NUM}", String.valueOf(counts[0])));
        noCheckInCountText.setText(notCheckedIn.replace("${NUM}", String.valueOf(counts[1])));

        switch (filterMode) {
            case 0:
                checkInTab.setBackgroundResource(R.drawable.filter_shape_border);
                checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
                noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border);
                noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
                allTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
                allTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));
                break;
            case 1:
                checkInTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
                checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));
                noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border);
                noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
                allTab.setBackgroundResource(R.drawable.filter_shape_border);
                allTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
                break;
            case 2:
                checkInTab.setBackgroundResource(R.drawable.filter_shape_border);
                checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
                noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
                noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));
                allTab.setBackgroundResource(R.drawable.filter_shape_border);
                allTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
                break;
        }
    }


    /**
     * Both start and stop set the flag and redraw the button immediately; updateCheckInState
     * returns early if userMember is null.
     */
    private void startCheckIn() {
        checkInInProgress = true;
        updateCheckInState(currentPin);
    }

    private void stopCheckIn() {
        checkInInProgress = false;
        updateCheckInState(currentPin);
    }


    /**
     * Listeners are added here and removed in onDetachedFromWindow, which also dismisses the
     * popup. If the title was still scrolled out, the top bar is shown again here without
     * animation.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        addPanelSlideListener(panelListener);
        recyclerView.addOnScrollListener(scrollListener);
        updateSlideState();

        if (titleScrolledOut) {
            showActionBar(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removePanelSlideListener(panelListener);
        recyclerView.removeOnScrollListener(scrollListener);
        dismissPopup(false);

        super.onDetachedFromWindow();
    }

    /**
     * Reads the Bundle written by onSaveInstanceState. It restores the list position when one was
     * saved, and restores scrollY only when it is positive, which skips the -999 written when
     * nothing was saved. updateSlideState is posted so it runs after this restore finishes.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable listState = bundle.getParcelable("recyclerViewState");
            int scrollY = bundle.getInt("scrollYPosition");

            if (listState != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }

            if (scrollY > 0) {
                this.scrollY = scrollY;
            }

            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);

        post(new Runnable() {
            @Override
            public void run() {
                updateSlideState();
            }
        });
    }

    /**
     * Saves the list position and scrollY only when saveScrollState was set by an action that
     * opens another screen, and then clears the flag. Otherwise it stores a null list state and
     * -999. The superclass state is nested under superState.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        int tmpScrollY;
        if (recyclerView.getLayoutManager() != null && saveScrollState) {
            saveScrollState = false;
            bundle.putParcelable("recyclerViewState", recyclerView.getLayoutManager().onSaveInstanceState());
            tmpScrollY = this.scrollY;
        } else {
            bundle.putParcelable("recyclerViewState", null);
            tmpScrollY = -999;
        }

        bundle.putInt("scrollYPosition", tmpScrollY);

        return bundle;
    }

    /**
     * The map provider is set only here. Once the map is ready, zoom gestures, the compass and the
     * my-location button are turned off, and currentPin is drawn if one is already shown.
     */
    public void onCreate(Bundle bundle) {
        mapView.onCreate(bundle);
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider mapProvider) {
                GroupPinSlidingUpPanel.this.mapProvider = mapProvider;
                MapUiSettings uiSettings = mapProvider.getUiSettings();
                uiSettings.setZoomGesturesEnabled(false);
                uiSettings.setCompassEnabled(false);
                uiSettings.setMyLocationButtonEnabled(false);

                drawPinOnMap(currentPin);
            }
        });
    }

    /**
     * A user with no role in the group (a public channel seen from outside) only reads: no
     * check-in, comments or item actions.
     */
    private boolean isReadOnly() {
        // False while group is null.
        return group != null && group.getRole() == MemberRole2.EMPTY;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setUserMember(UserLocation user) {
        this.userMember = user;
    }

    /**
     * Only CHECK_IN pins that are CheckInPoint instances change the summary, and both times are
     * parsed as UTC. A future start shows the whole days left, or starts a per-second countdown
     * when under one day. A passed end shows the ended text. An open window shows the days until
     * the end or a countdown. A started pin with no end, or one with no times at all, shows the
     * no-limit text.
     */
    public void updateCountdown(PointModel pin) {
        if(pin.getType()== PoiType.CHECK_IN && pin instanceof CheckInPoint){
            CheckInPoint cip = (CheckInPoint) pin;
            if(cip.getStartTime().length()>0 || cip.getEndTime().length()>0){
                Date startTime = null;
                if(cip.getStartTime().length()>0)
                    startTime = TimeFormatter.parseUtc(cip.getStartTime(), "yyyy-MM-dd HH:mm:ss");
                Date endTime = null;
                if(cip.getEndTime().length()>0)
                    endTime = TimeFormatter.parseUtc(cip.getEndTime(),"yyyy-MM-dd HH:mm:ss");
                if(startTime!=null && startTime.getTime()>System.currentTimeMillis()){
                    // Whole days by truncation: 2.5 days gives 2, and 0.9 gives 0, which switches
                    // to the per-second countdown.
                    int days = (int)((startTime.getTime()-System.currentTimeMillis())/86400000L);
                    if(days>0){
                        summaryText.setText(summaryText.getContext().getString(R.string.point_checkin_card_duration_not_yet).replace("${DAY}", String.valueOf(days)));
                    }else{
                        // A running countdown is left alone; countdownReady stays false until it
                        // finishes or the pin changes.
                        if(!countdownReady)return;
                        if(countdownHandler.hasMessages(DURATION_NOT_YET))
                            countdownHandler.removeMessages(DURATION_NOT_YET);
                        countdownReady = false;
                        Message msg = new Message();
                        msg.what = DURATION_NOT_YET;
                        // The message carries the target time in milliseconds; the handler
                        // re-sends it each second with the same target.
                        msg.obj = startTime.getTime();
                        countdownHandler.sendMessage(msg);
                    }
                    return;
                }else if(endTime!=null && endTime.getTime()<System.currentTimeMillis()){
                    if(countdownHandler.hasMessages(DURATION_END)){
                        countdownHandler.removeMessages(DURATION_END);
                        countdownReady = true;
                    }
                    summaryText.setText(R.string.point_checkin_card_duration_end);
                    return;
                }else if(startTime==null || endTime!=null){
                    // Reached when an end is still ahead or no start was parsed; a pending start
                    // countdown is cancelled first.
                    if(countdownHandler.hasMessages(DURATION_NOT_YET)){
                        countdownHandler.removeMessages(DURATION_NOT_YET);
                        countdownReady = true;
                    }
                    if(endTime==null){
                        endTime = new Date();
                    }
                    int days = (int)((endTime.getTime()-System.currentTimeMillis())/86400000L);
                    if(days>0){
                        summaryText.setText(summaryText.getContext().getString(R.string.point_checkin_card_duration_remaining).replace("${DAY}", String.valueOf(days)));
                    }else{
                        if(!countdownReady)return;
                        if(countdownHandler.hasMessages(DURATION_END))
                            countdownHandler.removeMessages(DURATION_END);
                        countdownReady = false;
                        Message msg = new Message();
                        msg.what = DURATION_END;
                        msg.obj = endTime.getTime();
                        countdownHandler.sendMessage(msg);
                    }
                    return;
                }
                // 只有開始時間且已開始
                if(countdownHandler.hasMessages(DURATION_NOT_YET)){
                    countdownHandler.removeMessages(DURATION_NOT_YET);
                    countdownReady = true;
                }
            }
            // Also reached when both time strings are empty.
            summaryText.setText(R.string.title_check_in_forever);
        }
    }

    /**
     * Same as showCollapsed.
     */
    public void showPin(PointModel pin, Collection<UserLocation> members) {
        showPinWithState(pin, members, PanelState.COLLAPSED);
    }

    /**
     * While a request runs, the button is disabled and shows a progress bar with no text.
     * Otherwise it shows only for CHECK_IN pins, uses the normal background when shouldAlert is
     * true and the disabled one otherwise, and is enabled again. After that, the viewer's own
     * status row is notified with payload 1 during a request and 0 otherwise. The button is hidden
     * at the end for read-only viewers.
     */
    public void updateCheckInState(PointModel pin) {
        Tracker.start();

        if (pin == null || userMember == null) return;

        if (checkInInProgress) {
            checkInLayout.setEnabled(false);
            checkInText.setText("");
            checkInProgress.setVisibility(View.VISIBLE);
        } else {
            // isInRange comes from shouldAlert and isCheckInTime from hasPinWithId; the second one
            // only picks the button text.
            boolean isInRange = SpeedCamManager.shouldAlert(pin, userMember.getUserId());
            boolean isCheckInTime = SpeedCamManager.hasPinWithId(pin, userMember.getUserId());

            // 顯示「築到」相關設定
            checkInLayout.setVisibility(pin.getType() == PoiType.CHECK_IN ? View.VISIBLE : View.GONE);

            checkInLayout.setBackgroundResource(isInRange ?
                                                R.drawable.shape_background_mini :
                                                R.drawable.shape_background_mini_disable);
            checkInLayout.setEnabled(true);
            checkInText.setText(isCheckInTime ? R.string.title_checked_in : R.string.title_check_in);
            checkInProgress.setVisibility(View.GONE);
        }

        switch (pin.getType()) {
            case CHECK_IN:
                for (int i = 0; i < pinItems.size(); i++) {
                    // Matches on the author's user id, so only the viewer's own status row gets
                    // the partial update.
                    if (pinItems.get(i).type == PinItem.PinItemType.TYPE_CHECK_STATUS &&
                            pinItems.get(i).author.getUserId() == userMember.getUserId()) {
                        pinAdapter.notifyItemChanged(i, checkInInProgress ? 1 : 0);
                    }
                }
                break;
        }

        if(isReadOnly()){
            checkInLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Straight-line distance from the last GPS fix to currentPin, using Location.distanceBetween.
     * Under 1000 it shows metres with two decimals, for example 850.456 becomes "850.46 m";
     * otherwise kilometres, for example 2500 becomes "2.50 km". Without a fix or a pin position it
     * shows "?? km".
     */
    public void updateDistance(PointModel pin, Collection<UserLocation> members) {
        if (pin == null || members == null) return;

        LatLng2 latLng2 = currentPin.getLatLng();
        Location currentLocation = GpsManager.getInstance().getLastLocation();
        float[] results = new float[1];
        String distance;

        if (latLng2 != null && currentLocation != null) {
            Location.distanceBetween(latLng2.latitude, latLng2.longitude, currentLocation.getLatitude(), currentLocation.getLongitude(), results);
            if (results[0] > -1) {
                if (results[0] < 1000) {
                    distance = String.format(Locale.getDefault(), "%.2f m", results[0]);
                } else {
                    results[0] = results[0] / 1000;
                    distance = String.format(Locale.getDefault(), "%.2f km", results[0]);
                }
            } else {
                distance = "?? km";
            }
        } else {
            distance = "?? km";
        }

        distanceText.setText(distance);

        switch (pin.getType()){
            case SPEED_CAM:
                String speedCamSummary = getContext().getString(R.string.point_speed_cam_card_current_speed_title);

                float kmhSpeed = 0.0f;
                if (listener != null && userMember != null) {
                    float mpsSpeed = listener.getUserSpeed(userMember.getUserId());
                    if (mpsSpeed > 0) {
                        // Converts metres per second to km/h: 12.1 × 3600 / 1000 = 43.56, which is
                        // rounded up to 44 for display. A speed of zero or below, or no listener
                        // or user member, shows 0.
                        kmhSpeed = mpsSpeed * 3600f / 1000f;
                    }
                }

                // 計算方式 3.6f * mpsSpeed (m/s)
                summaryText.setText(speedCamSummary.replace("${SPEED}", String.valueOf((int) Math.ceil(kmhSpeed))));
                break;
        }
    }


    /**
     * Fills the card for one pin: the map marker, the owner's avatar and name found among members
     * by user id, the update time, the voice button, the address, the description and a block for
     * the pin type. An owner who is not in members gets an empty name and the guest avatar.
     * Read-only hiding runs last so it overrides what the type block set.
     */
    public void bindPinDetails(PointModel pin, Collection<UserLocation> members) {
        if (pin == null || members == null) return;
        drawPinOnMap(pin);

        ImageLoaderManager loaderManager = ImageLoaderManager.getInstance();
        ArrayList<AudioItem> audios = pin.getAudios();
        LatLng2 latLng2 = pin.getLatLng();
        Picture pic = null;
        String name = null;
        for (UserLocation user : members) {
            if (user.getUserId() == pin.getUserId()) {
                pic = user.getPicture();
                name = user.getDisplayName();
                break;
            }
        }

        // 標記文章圖案
        emojiText.setText(pin.getEmoji());
        moreButton.setVisibility(View.VISIBLE);
        timeText.setText(TimeFormatter.formatMillis(pin.getUpdatedTime(), "yyyy-MM-dd HH:mm"));
        ownerNameText.setText(name == null ? "" : name);

        if (pic == null || !loaderManager.displayFile(pic, avatarImage)) {
            avatarImage.setImageResource(R.drawable.group_avatar_guest);
        }

        // 語音資訊
        if (pin.getType() == PoiType.AUDIO_GUIDE || audios.size() <= 0) {
            voicePlayButton.setVisibility(View.INVISIBLE);
            voiceDurationText.setVisibility(View.INVISIBLE);
        } else {
            // Keeps the first attached audio in the tag for clickListener. AUDIO_GUIDE pins and
            // pins without audio hide this button and use audioPlayButton instead.
            voicePlayButton.setTag(R.id.audio, audios.get(0));
            // Shows the shared player's current state, which may come from any caller of
            // AudioPlayer.getInstance().
            if (AudioPlayer.getInstance().isPlaying()) {
                voicePlayButton.setImageResource(R.drawable.btn_com_paulse_black);
                voiceDurationText.setText(TimeFormatter.formatDuration(AudioPlayer.getInstance().getPosition() / 1000));
            } else {
                voicePlayButton.setImageResource(R.drawable.btn_com_play_voice_black);
                voiceDurationText.setText(TimeFormatter.formatDuration(0));
            }

            voicePlayButton.setVisibility(View.VISIBLE);
            voiceDurationText.setVisibility(View.VISIBLE);
        }

        // 地址
        if (latLng2 != null) {
            loadAddress(addressText, pin, latLng2);
            addressLayout.setVisibility(View.VISIBLE);
        } else {
            addressLayout.setVisibility(View.GONE);
        }

        // 說明。(Header layout - description. expandable)
        if (pin.getDescription() != null && !pin.getDescription().equals("")) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(pin.getDescription());
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // 依據點的類型呈現
        switch (pin.getType()) {
            case NORMAL:
                specialInfoText.setVisibility(View.GONE);
                specialInfo2Text.setVisibility(View.GONE);
                speedCamLayout.setVisibility(View.GONE);
                audioPlayButton.setVisibility(View.GONE);
                checkInMembersLayout.removeAllViews();

                // 若有圖片資訊，設為呈現
                boolean imageLoaded = false;
                // The cover shows only if the first photo actually loads; otherwise the emoji
                // block takes its place.
                if (pin.getPhotos().size() > 0) {
                    Picture pictureInfo = pin.getPhotos().get(0);
                    if (pictureInfo != null)
                        imageLoaded = loaderManager.displayFile(pictureInfo, coverImage);
                }
                if (imageLoaded) {
                    coverImage.setVisibility(View.VISIBLE);
                    emojiLayout.setVisibility(View.GONE);
                } else {
                    coverImage.setVisibility(View.GONE);
                    emojiLayout.setVisibility(View.VISIBLE);
                }

                favoriteButton.setVisibility(View.GONE);
                pinTitle.setText(pin.getTitle());

                // An empty description falls back to the default text.
                summaryText.setText((pin.getDescription() == null || pin.getDescription().equals("")) ? getContext().getString(R.string.point_description_default_value) : pin.getDescription());
                break;
            // The cover is always visible, with a default background when the photo fails to load.
            // The counts come from countMatchingPins and the avatars from selectTopPins.
            case CHECK_IN:
                String checkInNum = getContext().getString(R.string.title_checked_in_number);
                String noCheckInNum = "．" + getContext().getString(R.string.title_no_check_in_number);
                specialInfoText.setVisibility(View.VISIBLE);
                specialInfo2Text.setVisibility(View.VISIBLE);
                speedCamLayout.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
                emojiLayout.setVisibility(View.GONE);
                audioPlayButton.setVisibility(View.GONE);
                checkInMembersLayout.removeAllViews();

                // 若有圖片資訊，設為呈現
                imageLoaded = false;
                if (pin.getPhotos().size() > 0) {
                    Picture pictureInfo = pin.getPhotos().get(0);
                    if (pictureInfo != null)
                        imageLoaded = loaderManager.displayFile(pictureInfo, coverImage);
                }
                if (!imageLoaded) {
                    coverImage.setImageResource(R.drawable.default_image_background);
                }
                favoriteButton.setVisibility(View.GONE);
                pinTitle.setText(pin.getTitle());

                int[] counts = SpeedCamManager.countMatchingPins(members, pin);
                specialInfoText.setText(checkInNum.replace("${NUM}", String.valueOf(counts[0])));
                specialInfo2Text.setText(noCheckInNum.replace("${NUM}", String.valueOf(counts[1])));

                ArrayList<UserLocation> pinMembers = SpeedCamManager.selectTopPins(members, pin);

                if (pinMembers.size() > 0) {
                    // Draws at most two avatars, overlapping 63 pixels apart at margins 0 and 63.
                    // A third member turns slot 2, at margin 126, into a rotated more icon and
                    // ends the loop.
                    for (int i = 0; i < pinMembers.size(); i++) {
                        if (i == 2) {
                            FrameLayout frameLayout = new FrameLayout(getContext());
                            frameLayout.setBackgroundResource(R.drawable.ic_avatar_circel_white_shadow);
                            RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(95, 95);
                            frameLayoutParams.setMarginStart(i * 63);
                            frameLayout.setLayoutParams(frameLayoutParams);

                            FNCropImageView moreAvatar = new FNCropImageView(getContext());
                            moreAvatar.setLayoutParams(new FrameLayout.LayoutParams(95, 95));
                            moreAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            moreAvatar.setImageResource(R.drawable.ic_basic_more_normal);
                            moreAvatar.setRotation(-90);
                            frameLayout.addView(moreAvatar);
                            scaler.scaleTree(frameLayout);
                            checkInMembersLayout.addView(frameLayout);
                            break;
                        }

                        Picture avatarPic = pinMembers.get(i).getPicture();
                        FNCropImageView avatar = new FNCropImageView(getContext());
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(95, 95);
                        layoutParams.setMarginStart(i * 63);
                        avatar.setLayoutParams(layoutParams);
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

                        if (avatarPic == null || !loaderManager.displayFile(avatarPic, avatar)) {
                            avatar.setImageResource(R.drawable.group_avatar_guest);
                        }

                        scaler.scaleTree(avatar);
                        checkInMembersLayout.addView(avatar);
                    }
                }

                break;
            case AUDIO_GUIDE:
                specialInfoText.setVisibility(View.GONE);
                specialInfo2Text.setVisibility(View.GONE);
                speedCamLayout.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
                emojiLayout.setVisibility(View.GONE);
                checkInMembersLayout.removeAllViews();

                imageLoaded = false;
                if (pin.getPhotos().size() > 0) {
                    Picture pictureInfo = pin.getPhotos().get(0);
                    if (pictureInfo != null)
                        imageLoaded = loaderManager.displayFile(pictureInfo, coverImage);
                }
                if (!imageLoaded) {
                    coverImage.setImageResource(R.drawable.default_image_background);
                }

                if (pin instanceof AudioGuidePoint) {
                    AudioGuidePoint audioPoint = (AudioGuidePoint) pin;
                    audioPlayButton.setVisibility(View.VISIBLE);
                    // The returned index decides how clickListener plays this guide.
                    audioResourceIndex = CreatePinFragment.indexOfValue(4, audioPoint.getResourceType());
                    speechText = audioPoint.getTtsContent();

                    // For cases 0 and 1 the first audio file goes in the tag (null when there is
                    // none), and the icon shows stop while the shared player is playing. For case
                    // 2 it shows stop while speechManager is speaking.
                    switch (audioResourceIndex) {
                        case 0:
                        case 1:
                            if (audios.size() > 0) {
                                audioPlayButton.setTag(R.id.audio, audios.get(0));
                                AudioPlayer player = AudioPlayer.getInstance();
                                audioPlayButton.setImageResource(player.isPlaying() ? R.drawable.btn_square_media_stop_normal : R.drawable.btn_square_media_play_normal);
                            } else {
                                audioPlayButton.setTag(R.id.audio, null);
                            }
                            break;
                        case 2:
                            audioPlayButton.setImageResource(speechManager.isSpeaking() ? R.drawable.btn_square_media_stop_normal : R.drawable.btn_square_media_play_normal);
                            break;
                    }
                } else {
                    audioPlayButton.setVisibility(View.GONE);
                    audioResourceIndex = -1;
                    speechText = null;
                }

                favoriteButton.setVisibility(View.GONE);
                pinTitle.setText(pin.getTitle());

                summaryText.setText((pin.getDescription() == null || pin.getDescription().equals("")) ? getContext().getString(R.string.point_description_default_value) : pin.getDescription());
                break;
            case SPEED_CAM:
                String empty = getContext().getString(R.string.point_unselected_item);
                String speedCamTitle = getContext().getString(R.string.point_speed_cam_card_title);

                specialInfoText.setVisibility(View.VISIBLE);
                specialInfo2Text.setVisibility(View.GONE);
                speedCamLayout.setVisibility(View.VISIBLE);
                coverImage.setVisibility(View.GONE);
                emojiLayout.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.VISIBLE);
                audioPlayButton.setVisibility(View.GONE);
                favoriteButton.setImageResource(R.drawable.icon_sign_exclamationmark_error_red);
                checkInMembersLayout.removeAllViews();

                if (pin instanceof SpeedCamPoint) {
                    SpeedCamPoint speedCamPoint = (SpeedCamPoint) pin;
                    ArrayList<String> summaryData = new ArrayList<>();
                    String direction;

                    // A direction of "none" shows the all-directions text; any other value gets a
                    // degree sign, so "90" becomes "90°". Direction and height are passed, with
                    // the unselected-item text, to CommonUtils.joinStrings.
                    if (speedCamPoint.getDirection().equals("none")) {
                        direction = getContext().getString(R.string.point_speed_cam_direction_all_directions);
                    } else {
                        direction = speedCamPoint.getDirection() + "°";
                    }

                    String height = SpeedCamPoint.getLocalizedLabel(getContext(), speedCamPoint.getAltitude());
                    summaryData.add(direction);
                    summaryData.add(height);

                    pinTitle.setText(speedCamTitle.replace("${TYPE}", SpeedCamPoint.getLocalizedLabel(getContext(), speedCamPoint.getCameraType())));
                    specialInfoText.setText(CommonUtils.joinStrings(summaryData, "．", empty));
                    speedLimitText.setText(String.valueOf(speedCamPoint.getSpeedLimit()));
                }

                break;
        }

        // Hides member-only controls after the type block, so the read-only state wins.
        if (isReadOnly()) {
            checkInMembersLayout.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            directionButton.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            moreButton2.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds pinItems around the kept main entry: videos, then photos, as media cells, plus
     * comment rows for members. Returns at once when there is no user member, unless the panel is
     * read-only. Comments whose authors are not in members are skipped. Check-in comments go to
     * checkInItems, with 1 as the last value for METHODS[0] and 2 otherwise, and the viewer's own
     * is remembered. Other comments become rows sorted newest first.
     */
    public void refreshLists(PointModel pin, Collection<UserLocation> members) {
        Tracker.start();

        if (pin == null || members == null || (userMember == null && !isReadOnly())) return;

        PinItem main = pinItems.get(0);
        commentEntries.clear();
        checkInItems.clear();
        this.pinItems.clear();
        this.pinItems.add(main);
        int numCount = 0;

        for (VideoItem video : pin.getVideos()) {
            pinItems.add(PinItem.createMedia(video));
        }

        for (Picture picture : pin.getPhotos()) {
            pinItems.add(PinItem.createMedia(picture));
        }

        // Read-only viewers get the media cells only.
        if(!isReadOnly()) {
            // 顯示「最新其他評論」。處理Comment相關之列表
            ArrayList<PinItem> commentItems = new ArrayList<>();
            CheckInComment ownCheckInComment = null;
            for (CommentItem item : pin.getComments()) {
                UserLocation user = null;
                for (UserLocation member : members) {
                    if (item.getUserId() == member.getUserId()) {
                        user = member;
                        break;
                    }
                }

                if (item instanceof CheckInComment) {
                    CheckInComment c = (CheckInComment) item;
                    if (c.isOwn()) {
                        ownCheckInComment = c;
                    }

                    if (user != null) {
                        Picture picture = user.getPicture();
                        String name = user.getDisplayName();

                        if (c != null) {
                            long createdTime = c.getCreatedTime();
                            int isRealCheckIn = c.getMethod().equals(CheckInComment.METHODS[0]) ? 1 : 2;
                            checkInItems.add(new CheckInItem(0, picture, name, createdTime, isRealCheckIn));
                        } else {
                            checkInItems.add(new CheckInItem(0, picture, name, 0, 0));
                        }
                    }
                } else {
                    if (user != null) {
                        commentEntries.add(new CommentEntry(user, item));
                        commentItems.add(PinItem.createComment(item, user));
                    }
                }
            }

            Collections.sort(commentItems, new Comparator<PinItem>() {
                @Override
                public int compare(PinItem lhs, PinItem rhs) {
                    return Long.compare(rhs.comment.getCreatedTime(), lhs.comment.getCreatedTime());
                }
            });

            // For CHECK_IN pins, the viewer's status row and the check-in panel row go before the
            // comment input, and the panel is refreshed from the new checkInItems.
            switch (pin.getType()) {
                case CHECK_IN:
                    pinItems.add(PinItem.createCheckStatus(ownCheckInComment, userMember, pin));
                    pinItems.add(PinItem.createCheckInLayout());
                    refreshCheckInView();
                    break;
            }

            pinItems.add(PinItem.createAddComment(userMember));

            // Shows the ten newest comments; when there are more, one more-button row is added, so
            // 25 comments give 10 rows plus the button.
            for (PinItem item : commentItems) {
                if (numCount >= 10) {
                    pinItems.add(PinItem.createMoreButton());
                    break;
                } else {
                    pinItems.add(item);
                    numCount++;
                }
            }
            pinAdapter.notifyDataSetChanged();
        }
    }

    public void setListener(PinActionListener listener) {
        this.listener = listener;
    }

    /* ************************************************ Control Methods ************************************************ */
    public void hidePanel() {
        Tracker.start();
        dismissPopup(false);
        setPanelState(PanelState.HIDDEN);
        countdownReady = true;
        countdownHandler.removeMessages(DURATION_NOT_YET);
        countdownHandler.removeMessages(DURATION_END);
    }

    public void showCollapsed(PointModel pin, Collection<UserLocation> members) {
        showPinWithState(pin, members, PanelState.COLLAPSED);
    }


    public void showAnchored(PointModel pin, Collection<UserLocation> members) {
        showPinWithState(pin, members, PanelState.ANCHORED);
    }

    public boolean isExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }

    public void showExpanded(final PointModel pin, final Collection<UserLocation> members) {
        showPinWithState(pin, members, PanelState.EXPANDED);
    }

    public boolean isHidden() {
        return getPanelState() == PanelState.HIDDEN;
    }

    public PointModel getCurrentPin() {
        return currentPin;
    }

    public Collection<UserLocation> getMembers() {
        return members;
    }

    /**
     * Returns true when it handled the press. A list scrolled more than 10 pixels goes back to the
     * top first. Otherwise each press steps one state down, from expanded to anchored to collapsed
     * to hidden, and a press during dragging is swallowed. Only a hidden panel returns false.
     */
    public boolean onBackPressed() {
        Tracker.start();

        if(scrollY>10){
            recyclerView.smoothScrollToPosition(0);
            scrollY = 0;
            return true;
        }
        switch (getPanelState()) {
            case EXPANDED:
                setPanelState(PanelState.ANCHORED);
                return true;
            case ANCHORED:
                setPanelState(PanelState.COLLAPSED);
                return true;
            case COLLAPSED:
                setPanelState(PanelState.HIDDEN);
                countdownReady = true;
                countdownHandler.removeMessages(DURATION_NOT_YET);
                countdownHandler.removeMessages(DURATION_END);
                return true;
            case DRAGGING:
                return true;
        }

        return false;
    }

    /**
     * Passes the host's lifecycle calls on to the map view.
     */
    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    /**
     * Does nothing before bindCheckInViews has created the adapter. Otherwise it redraws the tab
     * counts and styles, rebuilds filteredCheckInItems, resizes the panel and notifies the
     * adapter.
     */
    public void refreshCheckInView() {
        if (checkInAdapter == null) return;
        updateFilterTabs();
        refreshCheckInList();
        checkInAdapter.notifyDataSetChanged();
    }

    /**
     * Drives the voice-comment button and its time label. onProgress divides its value by 1000
     * before formatting, as bindPinDetails does with getPosition. Completion, stop and error all
     * reset the button to the play icon and the label to 0.
     */
    private AudioCallback voiceCallback = new AudioCallback() {
        @Override
        public void onProgress(int second) {
            Tracker.start();
            voiceDurationText.setText(TimeFormatter.formatDuration(second / 1000));
        }

        @Override
        public void onStart(AudioPlayer player) {
            Tracker.start();
            voicePlayButton.setImageResource(R.drawable.btn_com_paulse_black);
        }

        @Override
        public void onComplete(AudioPlayer player) {
            Tracker.start();
            voicePlayButton.setImageResource(R.drawable.btn_com_play_voice_black);
            voiceDurationText.setText(TimeFormatter.formatDuration(0));
        }

        @Override
        public void onStop(AudioPlayer player) {
            Tracker.start();
            voicePlayButton.setImageResource(R.drawable.btn_com_play_voice_black);
            voiceDurationText.setText(TimeFormatter.formatDuration(0));
        }

        @Override
        public void onError(AudioPlayer player) {
            Tracker.start();
            voicePlayButton.setImageResource(R.drawable.btn_com_play_voice_black);
            voiceDurationText.setText(TimeFormatter.formatDuration(0));
        }
    };

    /**
     * Switches the audio-guide button between stop while playing and play otherwise; progress is
     * ignored.
     */
    private AudioCallback mediaCallback = new AudioCallback() {
        @Override
        public void onStart(AudioPlayer player) {
            Tracker.start();
            audioPlayButton.setImageResource(R.drawable.btn_square_media_stop_normal);
        }

        @Override
        public void onComplete(AudioPlayer player) {
            Tracker.start();
            audioPlayButton.setImageResource(R.drawable.btn_square_media_play_normal);
        }

        @Override
        public void onStop(AudioPlayer player) {
            Tracker.start();
            audioPlayButton.setImageResource(R.drawable.btn_square_media_play_normal);
        }

        @Override
        public void onError(AudioPlayer player) {
            Tracker.start();
            audioPlayButton.setImageResource(R.drawable.btn_square_media_play_normal);
        }

        @Override
        public void onProgress(int second) {
        }
    };

    /**
     * One listener for the card, the top-bar popup and the check-in tabs; it dispatches on the
     * view id.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Tracker.start();

            int id = view.getId();
            if (id == R.id.img_more || id == R.id.iv_more) {
                showMoreDialog();
            } else if (id == R.id.img_audio_play) {
                // Stops the shared player when it is preparing or playing. Otherwise it starts the
                // tagged audio and shows stop, or does nothing when there is no file. The speech
                // case pauses while speaking, or else starts speaking speechText.
                if (audioResourceIndex > -1) {
                    switch (audioResourceIndex) {
                        case 0:
                        case 1:
                            AudioItem audio = (AudioItem) view.getTag(R.id.audio);
                            AudioPlayer player = AudioPlayer.getInstance();
                            if (player.isPreparing() || player.isPlaying()) {
                                player.stop();
                            } else {
                                if (audio == null) break;
                                player.play(audio.getRemoteUrl(), mediaCallback);
                                audioPlayButton.setImageResource(R.drawable.btn_square_media_stop_normal);
                                break;
                            }
                            // Reached only after stopping, because the play branch breaks out
                            // earlier.
                            audioPlayButton.setImageResource(R.drawable.btn_square_media_play_normal);
                            break;
                        case 2:
                            if (speechManager.isSpeaking()) {
                                speechManager.pause();
                            } else {
                                if (speechText == null) break;
                                speechManager.speak(SpeechManager.Mode.NORMAL, speechText);
                                audioPlayButton.setImageResource(R.drawable.btn_square_media_stop_normal);
                                break;
                            }
                            audioPlayButton.setImageResource(R.drawable.btn_square_media_play_normal);
                            break;
                    }
                }
            } else if (id == R.id.img_voice_play) {
                AudioItem audio = (AudioItem) view.getTag(R.id.audio);
                AudioPlayer player = AudioPlayer.getInstance();
                // The voice button toggles the same shared player, using voiceCallback.
                if (player.isPreparing() || player.isPlaying()) {
                    player.stop();
                    voicePlayButton.setImageResource(R.drawable.btn_com_play_voice_black);
                    voiceDurationText.setText(TimeFormatter.formatDuration(0));
                } else {
                    voicePlayButton.setImageResource(R.drawable.btn_com_paulse_black);
                    player.play(audio.getRemoteUrl(), voiceCallback);
                }
            } else if (id == R.id.img_favorite) {
                // The report button sends the localized quick-error-report title as the comment,
                // with report set to true.
                if (listener != null)
                    listener.onPinAction(GroupPinSlidingUpPanel.this, currentPin, getContext().getString(R.string.alert_quick_error_report_title), true);
            } else if (id == R.id.img_direction2 || id == R.id.rl_pin_address) {
                // Directions need a GPS fix. Without one, or when no navigation app is listed, a
                // toast is shown instead.
                Location location = GpsManager.getInstance().getLastLocation();
                LatLng2 destinationPoint = currentPin.getLatLng();

                Toast th = null;
                if (location == null) {     // 無法取得定位狀態
                    th = ToastHelper.showToast(getContext(), "無法取得當前位置", Toast.LENGTH_SHORT);
                } else {
                    LatLng2 currentPoint = new LatLng2(location.getLatitude(), location.getLongitude());
                    boolean hasNavigator = showNavigationChooser(currentPoint, destinationPoint);

                    if (!hasNavigator) {
                        th = ToastHelper.showToast(getContext(), "此裝置未偵測到具有導航功能的地圖", Toast.LENGTH_SHORT);
                    }
                }

                if (th != null)
                    th.show();
            } else if (id == R.id.iv_hide) {
                hidePanel();
            } else if (id == R.id.fl_check_in) {
                checkIn(currentPin);
            } else if (id == R.id.tv_all) {
                // Each tab redraws the list only when setFilterMode reports a change.
                if (!setFilterMode(0, sortMode)) return;
                refreshCheckInView();
            } else if (id == R.id.tv_check_in) {
                if (!setFilterMode(1, sortMode)) return;
                refreshCheckInView();
            } else if (id == R.id.tv_no_check_in) {
                if (!setFilterMode(2, sortMode)) return;
                refreshCheckInView();
            } else if (id == R.id.rl_check_in_members) {
                if (listener != null) listener.onCheckInMembersClicked(currentPin);
            }
        }
    };

    private static final int DURATION_NOT_YET = 0;
    private static final int DURATION_END = 1;
    /**
     * Runs on the main looper and ticks once per second while a countdown is active. Each message
     * carries the target time. Once that time has passed, countdownReady is reset and
     * updateCountdown picks the next text; otherwise the remaining time is written as hh:mm:ss and
     * the same target is sent again after 1000 ms.
     */
    private Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message msgN = null;
            String countdownStr = "";
            int h = 0;
            int m = 0;
            int s = 0;
            long time;
            String summaryStr = null;
            int seconds = 0;
            switch (msg.what) {
                case DURATION_NOT_YET:
                    time = (long) msg.obj;
                    if (time <= System.currentTimeMillis()) {
                        countdownReady = true;
                        updateCountdown(currentPin);
                        break;
                    }
                    // Example: 3725 seconds left gives h = 1, then m = 2 from the remaining 125,
                    // then s = 5, shown as "01:02:05".
                    seconds = (int) (time - System.currentTimeMillis()) / 1000;
                    h = seconds / 3600;
                    seconds = seconds - (h * 3600);
                    m = seconds / 60;
                    seconds = seconds - (m * 60);
                    s = seconds;
                    countdownStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
                    summaryStr = getContext().getString(R.string.point_checkin_card_duration_not_yet_countdown).replace("${NUM}", countdownStr);
                    msgN = new Message();
                    msgN.what = DURATION_NOT_YET;
                    msgN.obj = time;
                    break;
                case DURATION_END:
                    time = (long) msg.obj;
                    if (time <= System.currentTimeMillis()) {
                        countdownReady = true;
                        updateCountdown(currentPin);
                        break;
                    }
                    seconds = (int) (time - System.currentTimeMillis()) / 1000;
                    h = seconds / 3600;
                    seconds = seconds - (h * 3600);
                    m = seconds / 60;
                    seconds = seconds - (m * 60);
                    s = seconds;
                    countdownStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
                    summaryStr = getContext().getString(R.string.point_checkin_card_duration_remaining_countdown).replace("${NUM}", countdownStr);
                    msgN = new Message();
                    msgN.what = DURATION_END;
                    msgN.obj = time;
                    break;
            }

            if(summaryStr!=null)
                summaryText.setText(summaryStr);
            if (msgN != null)
                sendMessageDelayed(msgN, 1000);
        }
    };
    /**
     * Maps the spinner position to sortMode. For filters 0 and 2, position 0 is name ascending (2)
     * and position 1 is name descending (3). For filter 1 the position is used as is: 0 newest
     * first, 1 oldest first. The list is redrawn after every selection.
     */
    private AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (filterMode == 0 || filterMode == 2) {
                if (position == 0) {
                    sortMode = 2;
                } else if (position == 1) {
                    sortMode = 3;
                }
            } else if (filterMode == 1) {
                sortMode = position;
            }
            refreshCheckInView();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Opens the full check-in list with the unfiltered items and the same counts used in the
     * header, and marks the list position to be saved for the return.
     */
    private CheckInAdapter.OnMoreClickListener moreClickListener = new CheckInAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick() {
            saveScrollState = true;
            int[] counts = SpeedCamManager.countMatchingPins(GroupPinSlidingUpPanel.this.members, currentPin);
            CheckInListFragment.show(checkInItems, counts, false);
        }
    };
    /**
     * Registered in showPinWithState and cleared when the panel hides; it switches the audio-guide
     * button icon when speech starts and when it completes.
     */
    private SpeechManager.SpeechCallback speechCallback = new SpeechManager.SpeechCallback() {
        @Override
        public void onError(int utteranceId) {
        }

        @Override
        public void onStart(int utteranceId) {
            if (audioPlayButton != null)
                audioPlayButton.setImageResource(R.drawable.btn_square_media_stop_normal);
        }

        @Override
        public void onComplete(int utteranceId) {
            if (audioPlayButton != null)
                audioPlayButton.setImageResource(R.drawable.btn_square_media_play_normal);
        }

        @Override
        public void onProgress(int utteranceId) {
        }
    };

    /**
     * Updates scrollY and checks whether the pin title is still visible. A window location of (0,
     * 0), or a top that sits more than the title's height above the window, counts as scrolled out
     * and shows the top bar with animation; otherwise the bar fades away.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            scrollY = Math.max(0, scrollY + dy);
            int[] border = new int[2];
            pinTitle.getLocationInWindow(border);

            if ((border[0] == 0 && border[1] == 0) || (border[1] < -pinTitle.getHeight())) {       // Is scrolled off
                titleScrolledOut = true;
            } else {           // Visible
                titleScrolledOut = false;
            }

            if (titleScrolledOut) {
                showActionBar(true);
            } else {
                dismissPopup(true);
            }
        }
    };


    /**
     * On HIDDEN it drops the saved-position flag, jumps the list to the top, stops audio, detaches
     * the speech callback and pauses any speech. On any visible resting state it clears the flag
     * and updates the overlay buttons.
     */
    private PanelSlideListener panelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    saveScrollState = false;
                    recyclerView.scrollToPosition(0);
                    AudioPlayer.getInstance().stop();
                    speechManager.setCallback((SpeechManager.SpeechCallback) null);
                    if(speechManager.isSpeaking()){
                        speechManager.pause();
                    }
                    break;
                case EXPANDED:
                case ANCHORED:
                case COLLAPSED:
                    saveScrollState = false;
                    updateSlideState();
                    break;
            }
        }
    };

    /**
     * Actions the host handles. onPinAction receives either a typed comment with report false,
     * whose result goes back through onCommentSubmitted, or the quick error report with report
     * true. updateDistance treats the value from getUserSpeed as metres per second.
     */
    public interface PinActionListener {
        void onCheckInMembersClicked(PointModel pin);

        boolean onPinAction(GroupPinSlidingUpPanel panel, PointModel pin, String comment, boolean report);

        void onMediaClicked(GroupPinSlidingUpPanel panel, PointModel pin, CachedFile[] medias, CachedFile current);

        void onCheckInSuccess(PointModel pin, CommentItem comment);

        void onShareClicked(GroupPinSlidingUpPanel slidingContainer, PointModel pin);

        void onEditClicked(GroupPinSlidingUpPanel slidingContainer, PointModel pin);

        void onDeleteClicked(GroupPinSlidingUpPanel groupSlidingUpPanel, PointModel currentPin);

        float getUserSpeed(long userId);
    }

}
