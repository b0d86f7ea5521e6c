/*
 * Shows a paged set of audio guide cards, one per point, and plays each card either as a remote
 * audio file through AudioPlayer or as its title text read sentence by sentence through
 * SpeechManager. The items list is shared with an ItemCursor that is handed to a bound
 * notification service, and that service's buttons come back here through notificationCallback.
 * Page selection drives playback: selecting a page stops whatever is playing, resets that card
 * and, when auto play is on, starts it after a short delay. Completion then moves to the next
 * page. Each NotificationItem holds the progress (count) and the total (position) that the adapter
 * draws into its seek bar.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Path;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.audio.AudioCallback;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.notification.AudioGuideNotificationService;
import com.alrivel.doweing.notification.items.ItemCursor;
import com.alrivel.doweing.notification.items.NotificationItem;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.dialog.SlidingDialog;

import java.util.ArrayList;
import java.util.Locale;
import com.alrivel.doweing.enums.PoiType;

/**
 * A pager of audio guide cards whose playback state is shared by the on-screen controls, the seek
 * bar and the notification service. One AudioPlayer and one SpeechManager instance serve every
 * card, so only the card on the current page is expected to be playing.
 */
public class AudioGuideView extends PinItemView {
    /**
     * Shared singletons: the image loader fills card photos, and the speech and audio players are
     * used by every card, so stopping one card stops the player for all of them.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private SpeechManager speechPlayer = SpeechManager.getInstance();
    private AudioPlayer audioPlayer = AudioPlayer.getInstance();

    /**
     * Backing list for the adapter, the cursor and the notification service alike; every index
     * used below is a position in this list and a pager page.
     */
    private ArrayList<NotificationItem> items = new ArrayList<>();

    private Context context;
    private AudioGuideNotificationService notificationService;
    /**
     * True only between onServiceConnected and unbinding or disconnection. Each notification
     * update checks it together with the null check on notificationService.
     */
    private boolean serviceBound = false;

    private AudioGuideListener listener;

    private ResponsiveScaler layoutHelper;

    private ItemCursor itemCursor;

    private boolean autoPlay;
    /**
     * Set while the user drags a seek bar so that onBindViewHolder does not overwrite the thumb
     * with playback progress that arrives during the drag.
     */
    private boolean seeking = false;

    /**
     * Holds the card and progress captured by savePendingSeek until restorePendingSeek consumes
     * it; null means nothing is saved.
     */
    private PendingSeek pendingSeek;

    public AudioGuideView(Context context) {
        super(context, 1);

        this.context = context;

        // Auto play survives restarts through the preference store and defaults to on when the key
        // has never been written.
        autoPlay = PreferenceStore.getBooleanPref("audio_guide_auto_play", true);

        layoutHelper = new ResponsiveScaler(context, 1080, 1920, 1);

        // The cursor wraps the same list object, so items added or removed later are visible to it
        // and to the service without re-creating it.
        itemCursor = new ItemCursor(items);

        // BIND_AUTO_CREATE starts the service if needed. The connection callbacks fire later, so
        // notificationService is still null for everything that runs before onServiceConnected.
        this.context.bindService(
                new Intent(this.context, AudioGuideNotificationService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        setAdapter(new AudioGuideAdapter());
        setListener(pageChangeListener);
    }

    /**
     * Wires the service to this view once bound: the service gets the cursor and a control
     * callback, and serviceBound is set before any notification update is attempted.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            notificationService = ((AudioGuideNotificationService.ServiceBinder) service).getService();
            notificationService.setPlayerState(itemCursor);
            notificationService.addListener(notificationCallback);
            serviceBound = true;

            // When the app is in the background and cards already exist, the cursor is pointed at
            // the first card so the foreground notification has an item to show.
            if (!MainActivity.isForeground() && items.size() > 0) {
                itemCursor.setIndex(0);
            }

            notificationService.showForegroundNotification();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unregisters the control callback and clears the bound flag; the reference itself is
            // kept, which is why the other code checks serviceBound as well as null.
            notificationService.removeListener(notificationCallback);
            serviceBound = false;
        }
    };

    /**
     * Page callbacks from the hosting dialog. Only page selection and dismissal act; the scroll
     * callbacks are empty.
     */
    private SlidingDialog.DialogPageListener pageChangeListener = new SlidingDialog.DialogPageListener() {
        @Override
        public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int index) {
            // Playback is stopped before the cursor moves, so audio from the previous card never
            // keeps running under the newly selected one.
            stopPlayback();

            // update cursor
            itemCursor.setIndex(index);
            // Resets the newly selected card to a fresh state: progress 0, total 0 (so the
            // duration is re-read on the next start) and not selected.
            itemCursor.getCurrent().setCount(0);
            itemCursor.getCurrent().setPosition(0);
            itemCursor.getCurrent().setSelected(false);

            if (autoPlay) {
                // The 100 ms delay lets the stop above settle before playAt runs. playAt toggles,
                // so it must see an idle player to start rather than stop.
                MyApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AudioGuideView.this.playAt(index);
                    }
                }, 100);
            } else {
                // Without auto play, only the reset card is redrawn, showing a play button and an
                // empty seek bar.
                AudioGuideView.this.getAdapter().notifyItemChanged(index);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Speech rate is a per-card setting applied to the shared SpeechManager, so it is put
            // back to normal speed when the guide closes.
            speechPlayer.setSpeechRate(1f);

            stopPlayback();

            // Tears down the service link only if it is still bound. The callback is removed and
            // the flag cleared so no later event reaches a closed view.
            if (serviceBound) {
                notificationService.onDestroy();
                context.unbindService(serviceConnection);
                notificationService.removeListener(notificationCallback);
                serviceBound = false;
            }

            if (AudioGuideView.this.listener != null) {
                AudioGuideView.this.listener.onDismiss();
            }
        }
    };

    /**
     * Handles the notification's buttons. After each action the notification is redrawn with
     * "action_stop" while anything is active (audio playing or paused, or speech running) and
     * "action_play" otherwise.
     */
    private AudioGuideNotificationService.ControlCallback notificationCallback = new AudioGuideNotificationService.ControlCallback() {
        @Override
        public void onNext() {
            playNext();
            if (notificationService != null && serviceBound) {
                notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
            }
        }

        @Override
        public void onPlayAt(int item) {
            // Ignores indexes outside the adapter, so a stale notification for a removed card does
            // nothing.
            if (item < 0 || item >= AudioGuideView.this.getAdapter().getItemCount())
                return;

            // For the card already on screen, playback is stopped and restarted from the start
            // after 100 ms, because playAt would only toggle it off. Any other card is reached by
            // changing the page instead.
            if (item == AudioGuideView.this.getPager().getCurrentItem()) {
                stopPlayback();
                MyApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AudioGuideView.this.playAt(item);
                    }
                }, 100);
            } else {
                AudioGuideView.this.setPage(item, true);
            }
        }

        @Override
        public void onPlay() {
            // playAt toggles, so this starts the current card when it is idle and stops it when it
            // is already playing.
            AudioGuideView.this.playAt(getPager().getCurrentItem());
            if (notificationService != null && serviceBound) {
                notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
            }
        }

        @Override
        public void onPrevious() {
            playPrevious();
            if (notificationService != null && serviceBound) {
                notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
            }
        }

        // Flips auto play exactly like the on-card button; setAutoPlay also persists it and may
        // start playback.
        @Override
        public void onAutoPlay() {
            AudioGuideView.this.setAutoPlay(!autoPlay);
            if (notificationService != null && serviceBound) {
                notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
            }
        }

        @Override
        public void onStop() {
            // Same toggle as onPlay: with the current card active, playAt stops it.
            AudioGuideView.this.playAt(getPager().getCurrentItem());
            if (notificationService != null && serviceBound) {
                notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
            }
        }
    };

    public void setListener(AudioGuideListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the card from the beginning, or stops it if its player is already active.
     */
    private void playAt(int index) {
        playItem(index, 0);
    }

    /**
     * Toggles playback of one card. progress is the resume point: milliseconds for audio, applied
     * by seekTo once the player starts, or the starting sentence index for speech. Each branch
     * updates the card's selected flag, count and position, redraws only that page and refreshes
     * the notification.
     */
    private void playItem(int index, final int progress) {
        final NotificationItem item = items.get(index);

        // types 0 and 1 are audio files, type 2 is text read by speech
        if (item.getType() == 0 || item.getType() == 1) {
            // Paused audio counts as active here, so a paused card is stopped and reset by this
            // branch rather than resumed.
            if (!audioPlayer.isPlaying() && !audioPlayer.isPaused()) {
                // A card without an attachment has no URL to play, so nothing changes.
                if (item.getAttachment() == null) return;

                audioPlayer.play(item.getAttachment().getRemoteUrl(), new AudioCallback() {
                    @Override
                    public void onProgress(int position) {
                        // Reads the player's own position rather than the callback argument. It
                        // stores milliseconds into count, which is the seek bar progress at bind
                        // time.
                        item.setCount(audioPlayer.getPosition());
                        AudioGuideView.this.getAdapter().notifyItemChanged(index);
                    }

                    @Override
                    public void onStart(AudioPlayer player) {
                        item.setSelected(true);

                        // The duration is recorded only once per card. onPageSelected sets
                        // position back to 0, so the duration is read again after each new
                        // selection.
                        if (item.getPosition() <= 0) {
                            item.setPosition(player.getDuration());
                        }

                        AudioGuideView.this.getAdapter().notifyItemChanged(index);

                        if (AudioGuideView.this.notificationService != null && AudioGuideView.this.serviceBound) {
                            AudioGuideView.this.notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                        }

                        // Resume seeks only after start, because the player has no duration before
                        // then. For example, a save at 61500 ms resumes by seeking to 61500.
                        if (progress > 0) {
                            audioPlayer.seekTo(progress);
                        }
                    }

                    @Override
                    public void onError(AudioPlayer player) {
                        item.setSelected(false);
                        item.setCount(0);
                        AudioGuideView.this.getAdapter().notifyItemChanged(index);

                        if (AudioGuideView.this.notificationService != null && AudioGuideView.this.serviceBound) {
                            AudioGuideView.this.notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                        }
                    }

                    @Override
                    public void onStop(AudioPlayer player) {
                        item.setSelected(false);
                        item.setCount(0);
                        AudioGuideView.this.getAdapter().notifyItemChanged(index);

                        if (AudioGuideView.this.notificationService != null && AudioGuideView.this.serviceBound) {
                            AudioGuideView.this.notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                        }
                    }

                    @Override
                    public void onComplete(AudioPlayer player) {
                        item.setSelected(false);
                        item.setCount(0);
                        AudioGuideView.this.getAdapter().notifyItemChanged(index);

                        if (AudioGuideView.this.notificationService != null && AudioGuideView.this.serviceBound) {
                            AudioGuideView.this.notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                        }

                        // Auto play chains cards: completing one moves to the next page. At the
                        // last card playNext does nothing, so the chain ends there.
                        if (autoPlay) {
                            playNext();
                        }
                    }
                });

                // Marks the card as playing at once, before the start callback arrives, so the
                // stop icon and notification state change without waiting for buffering.
                item.setSelected(true);
                getAdapter().notifyItemChanged(index);

                if (notificationService != null && serviceBound) {
                    notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                }

            } else {
                // Stop path of the toggle: the shared player is stopped and position is cleared,
                // so the next start fetches the duration again.
                audioPlayer.stop();
                item.setSelected(false);
                item.setPosition(0);

                getAdapter().notifyItemChanged(index);

                if (notificationService != null && serviceBound) {
                    notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                }
            }
        } else if (item.getType() == 2) {
            // Speech is paused rather than stopped, and the count is cleared, so the card's bar
            // returns to the first sentence.
            if (speechPlayer.isSpeaking()) {
                speechPlayer.pause();
                item.setSelected(false);
                item.setCount(0);
                getAdapter().notifyItemChanged(index);

                if (notificationService != null && serviceBound) {
                    notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                }

            } else {
                if (item.getTitle() == null) return;

                // A new callback replaces the previous one on the shared SpeechManager, so only
                // the card started last gets speech events. Sentence indexes from onStart and
                // onProgress become the card's count.
                speechPlayer.setCallback(new SpeechManager.SpeechCallback() {
                    @Override
                    public void onStart(int sentenceIndex) {
                        item.setSelected(true);
                        item.setCount(sentenceIndex);
                        getAdapter().notifyItemChanged(index);

                        if (notificationService != null && serviceBound) {
                            notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                        }
                    }

                    @Override
                    public void onComplete(int sentenceIndex) {
                        item.setSelected(false);
                        item.setCount(0);
                        getAdapter().notifyItemChanged(index);

                        if (notificationService != null && serviceBound) {
                            notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                        }

                        if (autoPlay) {
                            playNext();
                        }
                    }

                    @Override
                    public void onError(int code) {
                        item.setSelected(false);
                        item.setCount(0);
                        getAdapter().notifyItemChanged(index);

                        if (notificationService != null && serviceBound) {
                            notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                        }
                    }

                    @Override
                    public void onProgress(int start) {
                        item.setCount(start);
                        getAdapter().notifyItemChanged(index);
                    }
                });

                // Each card's chosen rate (the scale set from the speed menu) is applied before
                // speaking, because the SpeechManager rate is shared.
                speechPlayer.setSpeechRate(item.getScale());
                // The title is split into sentences and spoken from sentence index progress. If
                // speakAll reports failure, the card is left unselected and untouched.
                if (!speechPlayer.speakAll(SpeechManager.Mode.AUDIO_GUIDE, SpeechManager.splitSentences(context, item.getTitle()), progress)) {
                    return;
                }

                // For speech, position holds the sentence count and serves as the seek bar
                // maximum. For example, a five-sentence title gives a bar of 0 to 5.
                item.setPosition(SpeechManager.splitSentences(context, item.getTitle()).length);
                item.setSelected(true);
                getAdapter().notifyItemChanged(index);

                if (notificationService != null && serviceBound) {
                    notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                }
            }
        } else {
            return;
        }
    }

    /**
     * The point of the card on the current page.
     */
    @Override
    public PointModel getPin() {
        return items.get(getPager().getCurrentItem()).getSource();
    }

    /**
     * Stores and persists the new mode. Turning it on while nothing is active starts the current
     * card, and the current page is redrawn to switch the auto play icon.
     */
    private void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;

        PreferenceStore.setBooleanPref("audio_guide_auto_play", autoPlay);

        if (autoPlay && !isPlaybackActive()) {
            playAt(AudioGuideView.this.getPager().getCurrentItem());
        }

        getAdapter().notifyItemChanged(getPager().getCurrentItem());

        ToastHelper.showToast(context, autoPlay ? context.getString(R.string.msg_audio_guide_auto_play) : context.getString(R.string.msg_audio_guide_manual_play), Toast.LENGTH_SHORT).show();
    }

    /**
     * Duplicate check used by addItem and addItems. Null input and points of any type other than
     * AUDIO_GUIDE return false, so only audio guide points are matched against existing cards by
     * equals.
     */
    private boolean containsItem(PointModel pm) {
        if (pm == null) return false;
        if (pm.getType() != PoiType.AUDIO_GUIDE) return false;

        for (int i=0; i<items.size(); i++)
            if (items.get(i).getSource().equals(pm))
                return true;

        return false;
    }

    /**
     * Paused audio counts as active, which keeps the notification on its stop action while audio
     * is paused.
     */
    private boolean isPlaybackActive() {
        return audioPlayer.isPlaying() || audioPlayer.isPaused() || speechPlayer.isSpeaking();
    }

    /**
     * Moves forward one page without wrapping around; from the last card it does nothing.
     */
    private void playNext() {
        int next = getPager().getCurrentItem() + 1;
        if (next < getAdapter().getItemCount())
            setPage(next, true);
    }

    /**
     * Moves back one page; from the first card it does nothing.
     */
    private void playPrevious() {
        int prev = getPager().getCurrentItem() - 1;
        if (prev >= 0)
            setPage(prev, true);
    }

    /**
     * Only active players are touched. Speech uses pause, the same call the toggle in playItem
     * uses.
     */
    private void stopPlayback() {
        if (audioPlayer.isPlaying() || audioPlayer.isPaused()) {
            audioPlayer.stop();
        }

        if (speechPlayer.isSpeaking()) {
            speechPlayer.pause();
        }
    }

    /**
     * Appends one point as a card unless an equal audio guide point is already present. It then
     * pages to the last card after 200 ms, giving the adapter time to lay out the new page.
     */
    public void addItem(PointModel item) {
        Tracker.start();

        if (containsItem(item)) return;
        items.add(new NotificationItem(item));
        getAdapter().notifyDataSetChanged();

        // In the background, the cursor is moved to the new card and the notification redrawn, so
        // the notification reflects the newest point.
        if (!MainActivity.isForeground() && notificationService != null && serviceBound) {
            int index = items.size() - 1;
            NotificationItem newItem = items.get(index);
            itemCursor.setIndex(index);
            notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
        }

        getPager().postDelayed(new Runnable() {
            @Override
            public void run() {
                setPage(getAdapter().getItemCount() - 1, true);
            }
        }, 200);
    }

    /**
     * Bulk add that skips duplicates and then pages to the first card that was new. It returns
     * early when the list is empty, the view is hidden or the pager is missing.
     */
    public void addItems(ArrayList<PointModel> items) {
        Tracker.start();

        if (items.size() == 0 || !isShowing() || getPager() == null) return;

        int added = 0;
        for (PointModel item: items) {
            if (containsItem(item)) continue;
            added ++;
            this.items.add(new NotificationItem(item));
        }

        if (added > 0) {
            getAdapter().notifyDataSetChanged();
            final int finalCount = added;
            getPager().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Points at the first added card. For example, 3 existing cards plus 2 new
                    // gives size 5 and page 5 − 2 = 3.
                    setPage(AudioGuideView.this.items.size() - finalCount, true);
                }
            }, 200);
        }
    }

    /**
     * Removes a card after moving off it. With a single card, the whole view is hidden instead and
     * the list is left as it is.
     */
    public void removeItem(PointModel item) {
        Tracker.start();

        stopPlayback();

        if (items.size() == 1) {
            animateVisibility(false);
        } else {
            for (int i=0; i<items.size(); i++) {
                if (items.get(i).getSource().equals(item)) {
                    // Shows the neighbour before removing: card 2 goes to page 1, while card 0
                    // stays on page 0, since there is no earlier page.
                    setPage(i == 0 ? i : i - 1, true);
                    final int index = i;
                    // The removal waits 200 ms so the page change can finish. The index captured
                    // here is removed then, which assumes the list is unchanged in between.
                    getPager().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AudioGuideView.this.items.remove(index);
                            refreshItems();
                        }
                    }, 200);
                    break;
                }
            }
        }
    }

    /**
     * Rebinds every page, then after 100 ms runs a fake drag of zero pixels on the pager so it
     * settles on the current page with the new data.
     */
    public void refreshItems() {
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

    /**
     * Resumes the saved card at the saved progress only while auto play is on. The saved state is
     * discarded either way.
     */
    public void restorePendingSeek() {
        if (pendingSeek == null) return;

        if (autoPlay) {
            playItem(pendingSeek.position, pendingSeek.progress);
        }

        pendingSeek = null;
    }

    public void savePendingSeek() {
        // Keeps the first saved state; repeated calls before a restore do not overwrite it.
        if (pendingSeek != null) return;

        NotificationItem item = items.get(getPager().getCurrentItem());
        // Captures the current page and its count, in milliseconds for audio or a sentence index
        // for speech, then stops playback and redraws the card in its stopped state.
        pendingSeek = new PendingSeek(getPager().getCurrentItem(), item.getType(), item.getCount());

        stopPlayback();

        getAdapter().notifyItemChanged(getPager().getCurrentItem());
    }

    /**
     * The page index and progress to resume at. The type argument is accepted but not stored.
     */
    private class PendingSeek {
        int position;
        int progress;

        PendingSeek(int position, int type, int progress) {
            this.position = position;
            this.progress = progress;
        }
    }

    /**
     * Builds one card per item. Each card shares the click and seek bar listeners below, which
     * find their card through view tags: the position on the play button and speed area, and the
     * holder on the seek bar.
     */
    class AudioGuideAdapter extends RecyclerView.Adapter<AudioGuideAdapter.AudioGuideViewHolder> {
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_close: {
                        // Closing a card removes the one on the current page, which is the card
                        // whose close button can be tapped.
                        removeItem(getPin());
                        break;
                    }
                    case R.id.iv_auto_play: {
                        AudioGuideView.this.setAutoPlay(!autoPlay);
                        if (notificationService != null && serviceBound) {
                            notificationService.updateNotification(isPlaybackActive() ? "action_stop" : "action_play");
                        }
                        break;
                    }
                    case R.id.iv_play: {
                        // The play button carries its adapter position as a tag, set in
                        // onBindViewHolder.
                        AudioGuideView.this.playAt((int) view.getTag());
                        break;
                    }
                    case R.id.fl_view: {
                        // Opening the point stops playback, hides the guide and hands the current
                        // point to the listener.
                        stopPlayback();
                        animateVisibility(false);

                        if (listener != null) {
                            listener.onPinSelected(getPin());
                        }
                        break;
                    }
                    case R.id.fl_speed: {
                        showSpeedMenu(view);
                        break;
                    }
                }
            }
        };

        private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar's tag is its holder, so the card is found by the holder's current
                // adapter position.
                AudioGuideViewHolder vh = (AudioGuideViewHolder) seekBar.getTag();

                NotificationItem item = items.get(vh.getAdapterPosition());

                if (item.getType() == 0 || item.getType() == 1) {
                    // Audio progress is in milliseconds and is rounded up to whole seconds. For
                    // example, 61500 ms becomes ceil(61.5) = 62 s before minute-second formatting.
                    vh.periodText.setText(TimeFormatter.formatMinuteSecond((long) Math.ceil(seekBar.getProgress() / 1000f)));
                } else if (item.getType() == 2) {
                    vh.periodText.setText(String.valueOf(seekBar.getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Blocks progress-driven rebinds from moving the thumb while it is being dragged.
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;

                AudioGuideViewHolder vh = (AudioGuideViewHolder) seekBar.getTag();

                NotificationItem item = items.get(vh.getAdapterPosition());

                if (item.getType() == 0 || item.getType() == 1) {
                    // Seeking needs an active player with a known duration. Otherwise the bar and
                    // label snap back to zero, because there is nothing to seek in.
                    if ((audioPlayer.isPlaying() || audioPlayer.isPaused()) && audioPlayer.getDuration() > 0) {
                        vh.periodText.setText(TimeFormatter.formatMinuteSecond((long) Math.ceil(seekBar.getProgress() / 1000f)));
                        audioPlayer.seekTo(seekBar.getProgress());
                    } else {
                        vh.periodText.setText(TimeFormatter.formatMinuteSecond(0));
                        seekBar.setProgress(0);
                    }
                } else if (item.getType() == 2) {
                    // For speech, the bar value is a sentence index and playback jumps to that
                    // sentence; while idle, the bar resets to 0.
                    if (speechPlayer.isSpeaking()) {
                        vh.periodText.setText(String.valueOf(seekBar.getProgress()));
                        speechPlayer.playAt(seekBar.getProgress());
                    } else {
                        vh.periodText.setText("0");
                        seekBar.setProgress(0);
                    }
                }
            }
        };

        /**
         * Speed options apply only to speech cards; for audio cards the menu never opens. The
         * choice is stored on the card and applied to the speech player at once, so it takes
         * effect mid-speech as well.
         */
        private void showSpeedMenu(View view) {
            int index = (int) view.getTag();
            NotificationItem item = items.get(index);

            if (item.getType() != 2) return;

            PopupMenu popup = new PopupMenu(AudioGuideView.this.context, view);
            popup.getMenuInflater().inflate(R.menu.popup_menu_speech_rate, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_speech_rate_05: {
                            item.setScale(0.5f);
                            break;
                        }
                        case R.id.menu_speech_rate_10: {
                            item.setScale(1.0f);
                            break;
                        }
                        case R.id.menu_speech_rate_15: {
                            item.setScale(1.5f);
                            break;
                        }
                        case R.id.menu_speech_rate_20: {
                            item.setScale(2.0f);
                            break;
                        }
                    }

                    speechPlayer.setSpeechRate(item.getScale());
                    ((TextView) view.findViewById(R.id.tv_speed)).setText(String.format(Locale.getDefault(), "%.1fx", item.getScale()));
                    return true;
                }
            });
            popup.show();
        }

        /**
         * Rescales the card width by the ratio of the screen's proportions to a 1080×1920 frame.
         * In portrait on 1080×2400, xScale = 1 and yScale = 1.25, so a width of 800 becomes 640.
         * In landscape, the width is compared with 1920 and the height with 1080.
         */
        private void adjustDialogSize(View cloneView) {
            View innerLayout = cloneView.findViewById(R.id.crl_dialog);
            ViewGroup.LayoutParams layoutParams = innerLayout.getLayoutParams();

            if (layoutParams == null) return;

            DisplayMetrics metrics = AudioGuideView.this.context.getResources().getDisplayMetrics();

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            double xScale = 1, yScale = 1;
            if (width < height) {
                xScale = (double) width / 1080;
                yScale = (double) height / 1920;
            } else {
                yScale = (double) width / 1920;
                xScale = (double) height / 1080;
            }

            layoutParams.width = (int) (layoutParams.width / yScale * xScale);

            innerLayout.setLayoutParams(layoutParams);
        }

        AudioGuideAdapter() {}

        @Override
        public AudioGuideViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View itemView = inflater.inflate(R.layout.dialog_audio_guide, container, false);

            // Scaling runs once per inflated view, before the size fix, so adjustDialogSize works
            // on the already scaled layout params.
            layoutHelper.scaleTree(itemView);
            adjustDialogSize(itemView);

            return new AudioGuideViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AudioGuideViewHolder holder, int position) {
            final NotificationItem itemGroup = items.get(position);

            holder.cropLayout.setRoundRectCrop(
                    0, 0, 1, 1,
                    0.015f, 0.008f,
                    Path.Direction.CW);

            // Every bind re-reads the shared auto play flag, so any rebind after a mode change
            // shows the right icon.
            holder.autoPlayButton.setImageResource(autoPlay ? R.drawable.ic_gen_follow_member_hl_normal : R.drawable.ic_gen_follow_member_hl_disable);

            holder.playButton.setImageResource(itemGroup.isSelected() ? R.drawable.ic_basic_media_stop_normal : R.drawable.ic_basic_play_normal);
            holder.playButton.setTag(position);

            holder.titleText.setText(itemGroup.getSource().getTitle());

            holder.speedText.setText(String.format(Locale.getDefault(), "%.1fx", itemGroup.getScale()));

            holder.fullscreenLayout.setVisibility(View.GONE);

            // setup seekbar
            holder.speedLayout.setTag(position);

            // The maximum is the card's total, floored at 1, since a card with no known length
            // would otherwise get a maximum of 0.
            holder.audioSeekBar.setMax((itemGroup.getPosition() > 0 ? itemGroup.getPosition() : 1));
            // Progress is skipped while any seek bar is being dragged, so the drag position is not
            // replaced by playback updates.
            if (!AudioGuideView.this.seeking) holder.audioSeekBar.setProgress(itemGroup.getCount());
            holder.audioSeekBar.setTag(holder);

            holder.closeButton.setOnClickListener(clickListener);
            holder.autoPlayButton.setOnClickListener(clickListener);
            holder.playButton.setOnClickListener(clickListener);
            holder.viewLayout.setOnClickListener(clickListener);
            holder.speedLayout.setOnClickListener(clickListener);

            holder.audioSeekBar.setOnSeekBarChangeListener(seekBarListener);

            // Audio cards need an attachment to be playable and show times in minutes and seconds.
            // Speech cards show sentence numbers. Any other card gets disabled controls.
            if ((itemGroup.getType() == 0 || itemGroup.getType() == 1) && itemGroup.getAttachment() != null) {
                holder.periodText.setText(TimeFormatter.formatMinuteSecond((long) Math.ceil(holder.audioSeekBar.getProgress() / 1000f)));
                holder.durationText.setText(TimeFormatter.formatMinuteSecond((long) Math.ceil(itemGroup.getPosition() / 1000f)));
                holder.playButton.setEnabled(true);
                holder.audioSeekBar.setEnabled(true);
            } else if (itemGroup.getType() == 2) {
                holder.periodText.setText(String.valueOf(holder.audioSeekBar.getProgress()));
                holder.durationText.setText(String.valueOf(itemGroup.getPosition()));
                holder.playButton.setEnabled(true);
                holder.audioSeekBar.setEnabled(true);
            } else {
                holder.playButton.setEnabled(false);
                holder.audioSeekBar.setEnabled(false);
            }

            // Shows the first photo when the loader reports success. An empty list, a null first
            // entry or a failed load falls through to the placeholder image.
            ArrayList<Picture> pictures = itemGroup.getSource().getPhotos();
            if (pictures.size() > 0) {
                Picture cell = pictures.get(0);
                if (cell != null) {
                    if (AudioGuideView.this.imageLoader.displayFile(cell, holder.placeholderImage)) return;
                }
            }
            holder.placeholderImage.setImageResource(R.drawable.place_holder_pic1);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the views of one card. Some layouts, such as the photo area and function row, are
         * looked up but not kept.
         */
        class AudioGuideViewHolder extends RecyclerView.ViewHolder {
            FNCropRelativeLayout cropLayout;
            ImageView closeButton;
            ImageView autoPlayButton;
            ImageView placeholderImage;
            ImageView playButton;
            TextView titleText;
            TextView periodText;
            TextView durationText;
            SeekBar audioSeekBar;
            FrameLayout fullscreenLayout;
            FrameLayout viewLayout;
            FrameLayout speedLayout;
            TextView speedText;

            AudioGuideViewHolder(View itemView) {
                super(itemView);
                cropLayout = itemView.findViewById(R.id.crl_dialog);
                RelativeLayout photosParent = itemView.findViewById(R.id.rl_photos);
                RelativeLayout functionLayout = itemView.findViewById(R.id.rl_play_function);
                closeButton = itemView.findViewById(R.id.iv_close);
                placeholderImage = itemView.findViewById(R.id.iv_place_holder);
                autoPlayButton = itemView.findViewById(R.id.iv_auto_play);
                playButton = itemView.findViewById(R.id.iv_play);
                ViewPager2 imagePager = itemView.findViewById(R.id.vp_photos);
                titleText = itemView.findViewById(R.id.tv_title);
                periodText = itemView.findViewById(R.id.tv_audio_period);
                durationText = itemView.findViewById(R.id.tv_audio_duration);
                audioSeekBar = itemView.findViewById(R.id.sb_audio);
                fullscreenLayout = itemView.findViewById(R.id.fl_fullscreen);
                viewLayout = itemView.findViewById(R.id.fl_view);
                speedText = itemView.findViewById(R.id.tv_speed);
                speedLayout = itemView.findViewById(R.id.fl_speed);
            }
        }
    }

    /**
     * Callbacks to the owner: a point chosen from a card, and the guide being dismissed.
     */
    public interface AudioGuideListener {
        void onPinSelected(PointModel pm);
        void onDismiss();
    }
}
