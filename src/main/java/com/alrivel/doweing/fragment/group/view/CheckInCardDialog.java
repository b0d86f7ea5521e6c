/*
 * Shows a paged dialog of point cards, one page per PointModel in cards, where the user can check
 * in, hide a card or open its details. The inner adapter binds each page from its card and the
 * shared members collection: the checked-in and not-checked-in counts, a row of up to seven
 * avatars plus a "more" marker, the first photo, and a period text that a per-holder timer
 * rewrites every second. Taps are reported through CheckInListener, and dialogCallback forwards
 * the dialog's own dismissal to that listener. addCard, addCards and removeCard change cards and
 * then call notifyDataSetChanged. getPin reads cards at the pager's current position, so the list
 * and the pager must stay in step.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Path;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.dialog.SlidingDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class CheckInCardDialog extends PinItemView {
    private Context context;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Only conceal is called through this instance; every other SpeedCamManager call in this file
     * is static.
     */
    private SpeedCamManager helper = SpeedCamManager.getInstance();
    private ResponsiveScaler scaler;
    private UserItem groupData;
    /**
     * Shared by every page; counts and avatar rows are recomputed from it on each bind, so changes
     * appear after the next notifyDataSetChanged.
     */
    private Collection<UserLocation> members;
    private CheckInListener listener;
    /**
     * Backing list for the adapter: page i shows cards.get(i), and getPin and removeCard depend on
     * that one-to-one mapping.
     */
    private ArrayList<PointModel> cards = new ArrayList<>();
    /**
     * Only onDismiss does any work; page selection and scroll callbacks are ignored.
     */
    private SlidingDialog.DialogPageListener dialogCallback = new SlidingDialog.DialogPageListener() {
        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (listener != null) {
                listener.onDismiss();
            }
        }
    };

    /**
     * Every call site checks listener for null, so running without a listener is allowed.
     */
    public interface CheckInListener {
        void onDismiss();
        void onMembersClicked(PointModel model);
        void onInfoClicked(PointModel model);
        void onConcealed(PointModel model);
        void onCheckInSuccess(PointModel model, CommentItem comment);
    }

    class CheckInAdapter extends RecyclerView.Adapter<CheckInAdapter.CheckInViewHolder> {
        /**
         * Shared by the members, conceal and info areas of every page, so each branch acts on
         * getPin(), the card currently on screen, not on the holder it was bound to.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_check_in_members:
                        if (listener != null) {
                            listener.onMembersClicked(getPin());
                        }
                        break;
                    // The model is read before removeCard because removeCard moves the pager, and
                    // a later getPin could then return a neighbouring card.
                    case R.id.rl_no_check_in: { // 不想再看到這個標記 (打勾)
                        PointModel model = getPin();
                        helper.conceal(model.getId());
                        ToastHelper.showToastWithGravity(context, context.getString(R.string.msg_check_in_conceal_remind), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0).show();
                        if (listener != null) {
                            listener.onConcealed(model);
                        }
                        removeCard(model);
                        break;
                    }
                    // Dismisses first, then reports the card at the current position.
                    case R.id.rl_info:
                        dismiss();
                        if (listener != null) {
                            listener.onInfoClicked(getPin());
                        }
                        break;
                }
            }
        };

        /**
         * Builds the period line for CheckInPoint cards only and returns "" for any other model. A
         * start in the future gives a day count or an hh:mm:ss countdown to the start; an end in
         * the past gives the ended text; otherwise, if an end exists, it gives the remaining days
         * or countdown; a started card with no end, or one with neither time string, gets the
         * forever text.
         */
        private String countdownText(PointModel model) {
            String text = "";
            if (model instanceof CheckInPoint) {
                CheckInPoint pin = (CheckInPoint) model;
                if (pin.getStartTime().length() > 0 || pin.getEndTime().length() > 0) {
                    Date start = pin.getStartTime().length() > 0 ? TimeFormatter.parseUtc(pin.getStartTime(), "yyyy-MM-dd HH:mm:ss") : null;
                    Date end = pin.getEndTime().length() > 0 ? TimeFormatter.parseUtc(pin.getEndTime(), "yyyy-MM-dd HH:mm:ss") : null;
                    if (start != null && start.getTime() > System.currentTimeMillis()) {
                        // Whole days by integer division with 86400000 ms per day, e.g. 2 days 5
                        // hours ahead gives 190800000 / 86400000 = 2, so under one full day falls
                        // to the clock format.
                        int period = (int) ((start.getTime() - System.currentTimeMillis()) / 86400000);
                        if (period > 0) {
                            text = context.getString(R.string.point_checkin_card_duration_not_yet).replace("${DAY}", String.valueOf(period));
                        } else {
                            // Example: 18187 s ahead gives hour 5, min (18187 - 18000) / 60 = 3,
                            // sec 7, formatted as "05:03:07".
                            int second = (int) ((start.getTime() - System.currentTimeMillis()) / 1000);
                            long hour = second / 3600;
                            long min = (second - (3600 * hour)) / 60;
                            long sec = second - (3600 * hour) - (60 * min);
                            String timeString = String.format(Locale.getDefault(),"%02d:%02d:%02d",hour,min,sec);
                            text = context.getString(R.string.point_checkin_card_duration_not_yet_countdown).replace("${NUM}", timeString);
                        }
                    } else if (end != null && end.getTime() < System.currentTimeMillis()) {
                        text = context.getString(R.string.point_checkin_card_duration_end);
                    } else if (start == null || end != null) {
                        // With no end, the current time is used, so the countdown below comes out
                        // as zero.
                        if (end == null) {
                            end = new Date();
                        }
                        int period = (int) ((end.getTime() - System.currentTimeMillis()) / 86400000);
                        if (period > 0) {
                            text = context.getString(R.string.point_checkin_card_duration_remaining).replace("${DAY}", String.valueOf(period));
                        } else {
                            int second = (int) ((end.getTime() - System.currentTimeMillis()) / 1000);
                            long hour = second / 3600;
                            long min = (second - (3600 * hour)) / 60;
                            long sec = second - (3600 * hour) - (60 * min);
                            String timeString = String.format(Locale.getDefault(),"%02d:%02d:%02d",hour,min,sec);
                            text = context.getString(R.string.point_checkin_card_duration_remaining_countdown).replace("${NUM}", timeString);
                        }
                    } else {
                        text = context.getString(R.string.title_check_in_forever);
                    }
                } else {
                    text = context.getString(R.string.title_check_in_forever);
                }
            }
            return text;
        }

        /**
         * Rescales the dialog's width from the layout by the short-side ratio over the long-side
         * ratio against a 1080x1920 reference, giving the same result in either orientation.
         * Example: on 1080x2340, widthScale is 1.0 and heightScale is 2340 / 1920 = 1.21875, so a
         * width of 900 becomes (int) (900 / 1.21875) = 738.
         */
        private void adjustDialogWidth(View rootView) {
            final View dialogView = rootView.findViewById(R.id.crl_dialog);
            ViewGroup.LayoutParams params = dialogView.getLayoutParams();
            // Without layout params there is no width to adjust, so the view is left as inflated.
            if (params == null) {
                return;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels, height = metrics.heightPixels, base, current;
            double widthScale, heightScale;
            if (width < height) {
                base = 1080;
                current = 1920;
                widthScale = (double)width / base;
                heightScale = (double) height / current;
            } else {
                base = 1920;
                current = 1080;
                widthScale = (double) height / current;
                heightScale = (double)width / base;
            }
            int currentWidth = params.width;
            params.width = (int) (currentWidth / heightScale * widthScale);
            dialogView.setLayoutParams(params);
        }

        @NonNull
        @Override
        public CheckInViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // adjustDialogWidth runs after scaleTree, so it reads whatever width the view holds
            // once scaling is done.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_check_in, parent, false);
            scaler.scaleTree(view);
            adjustDialogWidth(view);
            return new CheckInViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final CheckInAdapter.CheckInViewHolder holder, int position) {
            final PointModel card = cards.get(position);

            // Re-applied on every bind because holders are recycled between cards.
            holder.dialogLayout.setRoundRectCrop(0f, 0f, 1f, 1f, 0.015f, 0.008f, Path.Direction.CW);
            holder.titleText.setText(card.getTitle());
            // isCheckIn picks only the button label, while canBeCheckIn picks its colour and icon,
            // so the two are set independently.
            boolean isCheckIn = SpeedCamManager.hasPinWithId(card, groupData.getUserId());
            boolean canBeCheckIn = SpeedCamManager.shouldAlert(card, groupData.getUserId());
            String checkInNumberText = context.getString(R.string.title_checked_in_number);
            String notCheckInNumberText = "．" + context.getString(R.string.title_no_check_in_number);
            // numbers[0] fills the checked-in template and numbers[1] the not-checked-in one, each
            // replacing ${NUM}.
            final int[] numbers = SpeedCamManager.countMatchingPins(members, card);
            holder.checkInCountText.setText(checkInNumberText.replace("${NUM}", String.valueOf(numbers[0])));
            holder.noCheckInCountText.setText(notCheckInNumberText.replace("${NUM}", String.valueOf(numbers[1])));
            holder.checkInButtonText.setText(isCheckIn ? R.string.title_checked_in : R.string.title_check_in);
            holder.checkInButtonText.setTextColor(context.getResources().getColor(canBeCheckIn ? R.color.dw_primary : R.color.dw_gray3));
            holder.checkInImage.setImageResource(canBeCheckIn ? R.drawable.btn_aci_dialog_check : R.drawable.btn_aci_dialog_check_disable);

            // 處理下方團員標記的頭像圖片
            holder.membersLayout.removeAllViews();
            // The avatar row is rebuilt from scratch on each bind; old views were just removed so
            // a recycled holder does not keep another card's avatars.
            ArrayList<UserLocation> currentCheckInMembers = SpeedCamManager.selectTopPins(members, card);
            if (currentCheckInMembers.size() > 0) {

                for (int i = 0; i < currentCheckInMembers.size(); i++) {
                    // Indices 0 to 6 get avatars, and only an eighth entry adds the rotated "more"
                    // icon in slot 7 at margin 7 * 63 = 441 before the loop stops; with seven or
                    // fewer members no marker appears.
                    if (i == 7) {
                        FrameLayout avatarFrame = new FrameLayout(context);
                        avatarFrame.setBackgroundResource(R.drawable.ic_avatar_circel_white_shadow);
                        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(95, 95);
                        // The 63 px step is smaller than the 95 px size, so neighbouring circles
                        // overlap.
                        frameParams.setMarginStart(i * 63);
                        avatarFrame.setLayoutParams(frameParams);

                        FNCropImageView avatarImage = new FNCropImageView(context);
                        avatarImage.setLayoutParams(new FrameLayout.LayoutParams(95, 95));
                        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatarImage.setImageResource(R.drawable.ic_basic_more_normal);
                        avatarImage.setRotation(-90);
                        avatarFrame.addView(avatarImage);
                        scaler.scaleTree(avatarFrame);

                        holder.membersLayout.addView(avatarFrame);
                        break; // 多於七人，表示多餘不顯示，故結束迴圈
                    }

                    UserLocation member = currentCheckInMembers.get(i);
                    Picture avatarPic = member.getPicture();
                    FNCropImageView avatarImage = new FNCropImageView(context);
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(95, 95);
                    imageParams.setMarginStart(i * 63);
                    avatarImage.setLayoutParams(imageParams);
                    avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatarImage.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

                    // Falls back to the guest avatar when the member has no picture or displayFile
                    // returns false.
                    if (avatarPic == null || !imageLoader.displayFile(avatarPic, avatarImage)) {
                        avatarImage.setImageResource(R.drawable.group_avatar_guest);
                    }
                    scaler.scaleTree(avatarImage);
                    holder.membersLayout.addView(avatarImage);
                }
            }

            holder.membersLayout.setOnClickListener(clickListener);
            holder.noCheckInLayout.setOnClickListener(clickListener);
            // Check-in gets its own listener because it needs this holder for the progress bar and
            // button state.
            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performCheckIn(holder, card);
                }
            });
            holder.infoLayout.setOnClickListener(clickListener);

            ArrayList<Picture> photos = card.getPhotos();
            Picture pic;
            // The placeholder is used when there are no photos, the first entry is null or loading
            // it fails; the condition short-circuits, so photos.get(0) runs only when the list is
            // not empty.
            if (photos.size() <= 0 || (pic = photos.get(0)) == null || !imageLoader.displayFile(pic, holder.placeholderImage)) {
                holder.placeholderImage.setImageResource(R.drawable.place_holder_pic1);
            }

            // A rebound holder would otherwise keep an old timer writing the previous card's
            // period text into this page.
            if (holder.countDownTimer != null) {
                holder.countDownTimer.cancel();
            }
            // The timer runs 60 seconds with a 1 second tick, and onFinish starts it again, so the
            // period text refreshes every second while the dialog is showing and the holder is
            // not rebound.
            holder.countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long l) {
                    // Stops ticking once the dialog is no longer showing; onFinish also checks
                    // this, so the timer does not restart.
                    if (!isShowing()) {
                        cancel();
                        return;
                    }
                    holder.periodText.setText(countdownText(card));
                }

                @Override
                public void onFinish() {
                    if (isShowing()) {
                        holder.countDownTimer.start();
                    }
                }
            };
            holder.countDownTimer.start();
        }

        /**
         * Checks in the given card after local checks pass. The checks run in order (already
         * checked in, outside the valid period, out of range), and only the first failing one
         * shows its toast. When all pass, it checks connectivity and then posts a check-in
         * comment.
         */
        private void performCheckIn(final CheckInViewHolder holder, final PointModel card) {
            Tracker.start();
            if (card == null) {
                return;
            }

            boolean inRange = SpeedCamManager.isInRange(card);
            boolean inPeriod = SpeedCamManager.isWithinValidPeriod(card);
            if (SpeedCamManager.hasPinWithId(card, groupData.getUserId())) {
                // 已經打卡過
                ToastHelper.showToastWithGravity(context, context.getString(R.string.title_checked_in), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0).show();
            } else if (!inPeriod) {
                // 當前時間不在標記期限內
                ToastHelper.showToastWithGravity(context, context.getString(R.string.point_checkin_card_not_in_period), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0).show();
            } else if (!inRange) {
                // 當前定位不在標記週圍
                ToastHelper.showToastWithGravity(context, context.getString(R.string.point_checkin_card_not_in_range), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0).show();
            } else {
                // 本機網路連接中
                holder.progressBar.setVisibility(View.VISIBLE);
                // Disabled until a callback below re-enables it, so repeated taps cannot send
                // several check-ins while one is pending.
                holder.checkInLayout.setEnabled(false);
                ConnectionReceiver.checkConnectivity(context, new ConnectionReceiver.ConnectionListener() {
                    @Override
                    public void onConnectionChecked(boolean isUp) {
                        if (isUp) {
                            // Always uses the first entry of CheckInComment.METHODS as the
                            // check-in method.
                            String method = CheckInComment.METHODS[0];
                            String payload = CheckInComment.buildCheckInParams(method);
                            // 送出留言
                            PointManager.newPointComment(card, payload, new LinkAttachmentConsumer() {
                                @Override
                                public void onDataReady(ApiError apiError, PointModel point, CommentItem comment) {
                                    Tracker.start();
                                    // Progress and the button are restored before the result is
                                    // examined, so both success and failure leave the page usable.
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.checkInLayout.setEnabled(true);
                                    if (apiError == null) {
                                        ToastHelper.showToastWithGravity(context, context.getString(R.string.msg_manual_check_in_success), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0).show();
                                        // Rebinds every page so counts and button state are
                                        // recomputed after the check-in.
                                        refreshCards();
                                        if (listener != null) {
                                            listener.onCheckInSuccess(card, comment);
                                        }
                                    } else {
                                        ToastHelper.showToastWithGravity(context, context.getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0).show();
                                    }
                                }
                            });
                        } else {
                            ToastHelper.showToastWithGravity(context, context.getString(R.string.msg_no_network), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0).show();
                            // The offline path restores the same state as the server callback.
                            holder.progressBar.setVisibility(View.GONE);
                            holder.checkInLayout.setEnabled(true);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        class CheckInViewHolder extends RecyclerView.ViewHolder {
            FNCropRelativeLayout dialogLayout;
            TextView titleText, checkInCountText, noCheckInCountText, periodText, checkInButtonText;
            RelativeLayout membersLayout, noCheckInLayout, checkInLayout, infoLayout;
            ImageView placeholderImage, checkInImage;
            FrameLayout progressBar;
            CountDownTimer countDownTimer;

            CheckInViewHolder(View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.tv_title);
                checkInCountText = itemView.findViewById(R.id.tv_check_in_count);
                noCheckInCountText = itemView.findViewById(R.id.tv_no_check_in_count);
                periodText = itemView.findViewById(R.id.tv_period);
                checkInButtonText = itemView.findViewById(R.id.tv_check_in);
                membersLayout = itemView.findViewById(R.id.rl_check_in_members);
                RelativeLayout photosLayout = itemView.findViewById(R.id.rl_photos);
                ViewPager2 viewpager = itemView.findViewById(R.id.vp_photos);
                noCheckInLayout = itemView.findViewById(R.id.rl_no_check_in);
                checkInLayout = itemView.findViewById(R.id.rl_check_in);
                infoLayout = itemView.findViewById(R.id.rl_info);
                placeholderImage = itemView.findViewById(R.id.iv_place_holder);
                checkInImage = itemView.findViewById(R.id.iv_check_in);
                dialogLayout = itemView.findViewById(R.id.crl_dialog);
                progressBar = itemView.findViewById(R.id.fl_progress_bar);
            }
        }
    }

    /**
     * Builds the dialog for one group; groupData supplies the user id for the per-card check-in
     * state and members supplies counts and avatars.
     */
    public CheckInCardDialog(Context context, UserItem groupItem, Collection<UserLocation> members) {
        super(context, 1);
        this.context = context;
        this.groupData = groupItem;
        this.members = members;
        // Layout sizes are handled against a 1080x1920 base, the same reference adjustDialogWidth
        // uses.
        this.scaler = new ResponsiveScaler(context, 1080, 1920, 1);
        setAdapter(new CheckInAdapter());
        // Registers dialogCallback so a dismissal of the dialog reaches CheckInListener.onDismiss.
        setListener(dialogCallback);
    }

    /**
     * True only for a non-null card of type CHECK_IN already in cards (by equals); a null card or
     * one of another type returns false, so addCard and addCards skip only repeated CHECK_IN
     * cards.
     */
    private boolean isCheckedIn(PointModel card) {
        return card != null && card.getType() == PoiType.CHECK_IN && cards.contains(card);
    }

    public void setListener(CheckInListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike addCards, this adds even while the dialog is hidden; show then rebinds the list.
     */
    public void addCard(PointModel card) {
        Tracker.start();
        if (isCheckedIn(card)) {
            return;
        }
        cards.add(card);
        getAdapter().notifyDataSetChanged();
    }

    public void addCards(ArrayList<PointModel> cards) {
        Tracker.start();
        // Incoming lists are dropped entirely when empty, when the dialog is not showing or when
        // there is no pager.
        if (cards.size() == 0 || !isShowing() || getPager() == null) {
            return;
        }
        // Duplicates inside the incoming list are caught too: once the first copy of a CHECK_IN
        // card is added, cards.contains sees it for the second.
        for (PointModel card : cards) {
            if (isCheckedIn(card)) {
                continue;
            }
            // The parameter shadows the field, so this.cards is the dialog's list.
            this.cards.add(card);
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Removes a card with an animation; a card not in the list is ignored, and removing the last
     * remaining card dismisses the dialog instead.
     */
    public void removeCard(final PointModel card) {
        Tracker.start();
        final int index = cards.indexOf(card);

        if (index != -1) {
            if (cards.size() == 1) {
                dismiss();
            } else {
                // Moves to the previous page first, e.g. removing index 1 of [A, B, C] shows A;
                // for index 0 the pager stays on page 0, which shows B once A is removed.
                getPager().setCurrentItem(index != 0 ? index - 1 : 0, true);
                // 在書籤滑動動畫結束後，移除該書籤
                getPager().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the index captured before the delay, 200 ms after the page change
                        // starts.
                        cards.remove(index);
                        getAdapter().notifyDataSetChanged();
                        getPager().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A zero-distance fake drag cycles the pager through a drag
                                // without changing its position.
                                getPager().beginFakeDrag();
                                getPager().fakeDragBy(0f);
                                getPager().endFakeDrag();
                            }
                        }, 100);
                    }
                }, 200);
            }
        }
    }

    @Override
    public void show() {
        // Rebinds after showing so pages reflect cards added while hidden.
        super.show();
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public PointModel getPin() {
        return cards.get(getCurrentPosition());
    }

    /**
     * Rebinds every page, then 100 ms later runs the same zero-distance fake drag that removeCard
     * uses.
     */
    public void refreshCards() {
        getAdapter().notifyDataSetChanged();
        getPager().postDelayed(new Runnable() {
            @Override
            public void run() {
                getPager().beginFakeDrag();
                getPager().fakeDragBy(0f);
                getPager().endFakeDrag();
            }
        }, 100);
    }
}
