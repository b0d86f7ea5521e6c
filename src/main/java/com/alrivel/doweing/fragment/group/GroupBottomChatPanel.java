/*
 * Hosts a group chat inside a RelativeLayout that pairs a message keyboard with a sliding message
 * list, and forwards every user action to a single GroupPanelListener. Keyboard events arrive
 * through operationListener and toolBoxListener, row taps through adapterListener, and panel state
 * changes through panelListener, and each of them ends in a call on the registered listener. The
 * shared items list is what the adapter is built from: refresh rebuilds it off the main thread
 * from members, messages and lookup maps, while local sends append to it at once. initialize must
 * run before any other method, because the keyboard, sliding panel, adapter and host are all set
 * there.
 */
package com.alrivel.doweing.fragment.group;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioCallback;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.chat.FNChatKeyboard;
import com.alrivel.doweing.chat.OperationListener;
import com.alrivel.doweing.chat.item.EmojiItem;
import com.alrivel.doweing.chat.item.StickerItem;
import com.alrivel.doweing.chat.util.EmojiHelper;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.fragment.group.adapter.ChatAdapter;
import com.alrivel.doweing.fragment.group.adapter.GroupMemberItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.LinkSimpleConsumer;
import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

public class GroupBottomChatPanel extends RelativeLayout {
    private static final String TAG = GroupBottomChatPanel.class.getSimpleName();

    /**
     * Callbacks to the screen that owns this panel. Every call site first checks that the listener
     * is non-null, so leaving it unset silences the panel instead of crashing it.
     */
    public interface GroupPanelListener {
        void onSendText(UserLocation member, String text);

        void onAlbumClick();

        void onCameraClick();

        void onToolBoxClick();

        void onNvClick(int itemId);

        void onResendMessage(Message2 message2);

        void onImageClick(Message2 message2);

        void onDeleteMessage(Message2 message2);

        void onLinkClick(PointModel pointModel);

        void onLinkClick(Post post);

        void onLinkClick(PullRouteModel pullRouteModel);

        void onLinkClick(DrawingItem drawingItem);

        void onPanelStateChanged(SlidingUpPanel.PanelState expanded);

        void onVoiceSelected(boolean shouldShowNewMessageIndicator);
    }

    /**
     * Set through setGroupBottomChatPanelListener; may stay null.
     */
    private GroupPanelListener listener;
    /**
     * Scales inflated layouts; showMoreDialog uses it, so that dialog needs initialize to have run
     * first.
     */
    private ResponsiveScaler host;
    private GroupChatSlidingUpPanel slidingPanel;
    private FNChatKeyboard chatKeyboard;
    private ChatAdapter adapter;
    /**
     * Rows shown in the chat list, in display order. It is handed to the adapter in initialize and
     * then changed only in place (add, or clear plus addAll), each change followed by
     * notifyDataSetChanged.
     */
    private ArrayList<GroupMemberItem> items = new ArrayList<>();
    /**
     * Last refresh task; kept so the next refresh can cancel it before starting another.
     */
    private AsyncTask loadTask;

    /**
     * Only opening the tool box is reported to the listener; closing it has no effect here.
     */
    private FNChatKeyboard.ToolBoxListener toolBoxListener = new FNChatKeyboard.ToolBoxListener() {
        @Override
        public void onToolBoxOpen() {
            if (listener != null) listener.onToolBoxClick();
        }

        @Override
        public void onToolBoxClose() {
        }
    };

    /**
     * Receives keyboard actions. Sends are echoed into items at once as the current user's own
     * rows with SUCCESS status, so they show before any delivery outcome is known.
     */
    private OperationListener operationListener = new OperationListener() {
        @Override
        public void onCameraClick() {
            Tracker.start();

            if (listener != null) listener.onCameraClick();
        }

        @Override
        public void onAlbumClick() {
            Tracker.start();

            if (listener != null) listener.onAlbumClick();
        }

        @Override
        public void onNvClick(int nvID) {
            Tracker.start();

            if (listener != null) listener.onNvClick(nvID);
        }

        @Override
        public void onSendSticker(StickerItem item) {
            Tracker.start();

            if (item == null) return;

            // With no current user set, the sticker is dropped silently. The sticker path is
            // stored as the row content with view type 3, and no listener call is made for
            // stickers.
            if (userMember != null) {
                items.add(new GroupMemberItem(userMember, 3, System.currentTimeMillis(), item.getPath(), true, SendStatus.SUCCESS));
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDeleteEmoji(EmojiItem item) {
            Tracker.start();

            if (item == null) return;

            EmojiHelper.backspace(chatKeyboard.getEditTextBox());
        }

        @Override
        public void onSendText(String content) {
            Tracker.start();

            // Null text, empty text, or no current user means nothing is added and nothing is
            // sent.
            if (content == null || content.length() == 0 || userMember == null) return;

            items.add(new GroupMemberItem(userMember, 3, System.currentTimeMillis(), content, true, SendStatus.SUCCESS));
            adapter.notifyDataSetChanged();

            if (listener != null) listener.onSendText(userMember, content);
        }

        @Override
        public void onSelectEmoji(EmojiItem item) {
            Tracker.start();

            if (item == null) return;

            // Emoji are appended at the end of the edit box's text, not inserted at the cursor.
            EditText editText = chatKeyboard.getEditTextBox();
            editText.append(item.getText());
        }

        @Override
        public void onVoiceSelected(boolean selectedVoice) {
            Tracker.start();

            if (listener != null) listener.onVoiceSelected(selectedVoice);
        }
    };

    /**
     * Maps row taps (by adapter position) to listener calls, using the field of the
     * GroupMemberItem that matches the tapped element.
     */
    private ChatAdapter.ChatActionListener adapterListener = new ChatAdapter.ChatActionListener() {
        @Override
        public void onLeftImageClick(int position) {
            Tracker.start();
            adapter.getItem(position);
        }

        @Override
        public void onMentionClick(int position, long linkId) {
            Tracker.start();

            // The point is looked up by link id asynchronously. An error or a null point ends the
            // tap quietly, with no message to the user.
            PointManager.queryPoint(linkId, new LinkSimpleConsumer() {
                @Override
                public void onDataReady(ApiError error, PointModel point) {
                    if (error != null) return;
                    if (listener != null && point != null) listener.onLinkClick(point);
                }
            });
        }

        @Override
        public void onItemClick(int position) {
            Tracker.start();

            // A tap on any row closes both the tool box and the soft keyboard.
            chatKeyboard.hideToolBox();
            chatKeyboard.hideKeyboard(getContext());
        }

        @Override
        public void onTextClick(int position) {
            Tracker.start();

            adapter.getItem(position);
        }

        @Override
        public void onImageClick(int position) {
            Tracker.start();
            GroupMemberItem item = adapter.getItem(position);

            if (listener != null) listener.onImageClick(item.schedule);
        }

        @Override
        public void onMapClick(int position) {
            Tracker.start();
            GroupMemberItem item = adapter.getItem(position);

            // Java picks the onLinkClick overload from the declared type of the item field passed
            // in.
            if (listener != null) listener.onLinkClick(item.notice);
        }

        @Override
        public void onNoticeClick(int position) {
            Tracker.start();
            GroupMemberItem item = adapter.getItem(position);

            if (listener != null) listener.onLinkClick(item.reminder);
        }

        @Override
        public void onRouteClick(int position) {
            Tracker.start();
            GroupMemberItem item = adapter.getItem(position);

            if (listener != null) listener.onLinkClick(item.invitation);
        }

        @Override
        public void onPostClick(int position) {
            Tracker.start();
            GroupMemberItem item = adapter.getItem(position);

            if (listener != null) listener.onLinkClick(item.poll);
        }

        @Override
        public void onVoiceClick(int position) {
            Tracker.start();
            // Audio rows read their URL from the message in schedule, and their playback state
            // (end position, looping flag) lives in the row's media object for the adapter to
            // draw.
            final GroupMemberItem memberItem = adapter.getItem(position);
            final AudioPlayer player = AudioPlayer.getInstance();

            // Playback starts only when the shared player is idle. If it is playing or preparing,
            // any voice tap stops it, even a tap on a different row than the one playing.
            if (!player.isPlaying() && !player.isPreparing()) {
                // A message without an attachment passes a null URL to the player.
                player.play((memberItem.schedule.getAttachment() != null) ? memberItem.schedule.getAttachment().getRemoteUrl() : null, new AudioCallback() {
                    @Override
                    public void onProgress(int valueMilliSecond) {
                        Tracker.start();

                        // Each progress tick stores the current position in milliseconds and
                        // redraws the whole list.
                        memberItem.media.end = valueMilliSecond;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onStart(AudioPlayer audioPlayer) {
                        Tracker.start();

                        memberItem.media.looping = true;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete(AudioPlayer audioPlayer) {
                        Tracker.start();

                        // Complete, stop and error all reset the row to the same idle state:
                        // looping false and end 0.
                        memberItem.media.looping = false;
                        memberItem.media.end = 0;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onStop(AudioPlayer audioPlayer) {
                        Tracker.start();

                        memberItem.media.looping = false;
                        memberItem.media.end = 0;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(AudioPlayer audioPlayer) {
                        Tracker.start();

                        memberItem.media.looping = false;
                        memberItem.media.end = 0;
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                player.stop();
            }
        }

        @Override
        public void onFailClick(int position) {
            // Unlike the other handlers, this reads the row from items directly rather than
            // through the adapter.
            showMoreDialog(items.get(position));
        }
    };

    /**
     * Passes sliding panel state changes straight through to the listener.
     */
    private GroupChatSlidingUpPanel.PanelStateListener panelListener = new GroupChatSlidingUpPanel.PanelStateListener() {
        @Override
        public void onPanelStateChanged(SlidingUpPanel.PanelState newState) {
            if (listener != null) listener.onPanelStateChanged(newState);
        }
    };

    /**
     * The signed-in user. It marks rows as own chat during refresh and owns every locally echoed
     * send; while it is null, text sends are ignored and no row counts as own.
     */
    private UserLocation userMember;

    public GroupBottomChatPanel(Context context) {
        super(context);
    }

    public GroupBottomChatPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupBottomChatPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Bottom sheet for a failed message. Edit is hidden, and only resend, delete and cancel are
     * offered.
     */
    private void showMoreDialog(final GroupMemberItem item) {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View dialog_view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);
        // The view is scaled before it is attached, so the dialog shows scaled sizes; this needs
        // host from initialize.
        host.scaleTree(dialog_view);
        dialog.setContentView(dialog_view);

        final TextView edit = dialog_view.findViewById(R.id.txt_edit);
        final TextView resend = dialog_view.findViewById(R.id.txt_resend);
        final TextView delete = dialog_view.findViewById(R.id.txt_delete);
        TextView cancel = dialog_view.findViewById(R.id.txt_cancel);

        edit.setVisibility(View.GONE);
        resend.setVisibility(View.VISIBLE);
        delete.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = dialog_view.getLayoutParams();
        // Widens the sheet to the full display width in pixels.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        dialog_view.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        resend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                dialog.dismiss();

                // Resend appends a fresh own text row built from the failed message's content,
                // with SUCCESS status, before the listener is told. The failed row itself stays in
                // items.
                items.add(new GroupMemberItem(userMember, 3, System.currentTimeMillis(), item.schedule.getContent(), true, SendStatus.SUCCESS));
                adapter.notifyDataSetChanged();

                if (listener != null) listener.onResendMessage(item.schedule);
            }
        });

        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                dialog.dismiss();
                // Delete only notifies the listener; the row is not removed from items here.
                if (listener != null) listener.onDeleteMessage(item.schedule);
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                dialog.dismiss();
            }
        });
    }

    /**
     * Closes the tool box if it is open, then the soft keyboard, then hides the sliding panel.
     */
    public void resetPanel() {
        Tracker.start();

        if (chatKeyboard.isToolBoxShown()) {
            chatKeyboard.hideToolBox();
        }
        chatKeyboard.hideKeyboard(getContext());
        slidingPanel.hidePanel();
    }

    /**
     * Must be called once before the other methods. It finds the child views, wires the listeners,
     * and builds the adapter over items.
     */
    public void initialize(ResponsiveScaler host) {
        Tracker.start();

        this.host = host;
        chatKeyboard = findViewById(R.id.chat_msg_input_box);
        slidingPanel = findViewById(R.id.chat_sliding_up_panel);
        slidingPanel.setListener(panelListener);

        adapter = new ChatAdapter(getContext(), items, host, adapterListener);
        slidingPanel.setAdapter(adapter);

        // Fills strAry with the absolute paths of the non-hidden entries of dir. If dir is not a
        // directory, an empty list is passed as face data.
        List<String> strAry = new ArrayList<>();
        File dir = new File("");
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                if (!f.isHidden()) strAry.add(f.getAbsolutePath());
            }
        }

        chatKeyboard.setFaceData(strAry);
        chatKeyboard.setOnOperationListener(operationListener);
        chatKeyboard.setOnToolBoxListener(toolBoxListener);
    }

    /**
     * Rebuilds the chat rows from fresh data on a background task, then swaps them into items on
     * the main thread. Calling it again cancels the earlier task, so only the latest refresh's
     * result is applied.
     */
    @SuppressLint("StaticFieldLeak")
    public void refresh(Collection<UserLocation> members, final Collection<Message2> messages,
                        HashMap<Long, PointModel> points,
                        HashMap<Long, DrawingItem> notices,
                        HashMap<Long, PullRouteModel> invites,
                        HashMap<Long, Post> polls) {
        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        // A cancelled AsyncTask skips onPostExecute, so an older, slower load cannot overwrite a
        // newer one.
        if (loadTask != null) loadTask.cancel(true);

        // Shallow copies protect the background loop from callers that change their own
        // collections afterwards. The element objects themselves are still shared.
        final Collection<UserLocation> memberCopy = new ArrayList<>(members);
        final Collection<Message2> messageCopy = new ArrayList<>(messages);
        final HashMap<Long, PointModel> pointCopy = new HashMap<>(points);
        final HashMap<Long, DrawingItem> noticeCopy = new HashMap<>(notices);
        final HashMap<Long, PullRouteModel> inviteCopy = new HashMap<>(invites);
        final HashMap<Long, Post> pollCopy = new HashMap<>(polls);
        loadTask = new AsyncTask<Void, Void, ArrayList<GroupMemberItem>>() {
            @Override
            protected ArrayList<GroupMemberItem> doInBackground(Void... params) {
                ArrayList<GroupMemberItem> chatItems = new ArrayList<>();

                // Item view types: 1 picture, 3 text, 4 point, 5 drawing, 6 route, 7 audio, 8 post
                messageLoop:
                for (Message2 message : messageCopy) {
                    // Cancellation is checked for each message and each member, so a superseded
                    // load stops early.
                    if (isCancelled()) return null;

                    // A message joins its sender by user id. Only the first matching member is
                    // used, and a message whose sender is not in members produces no row.
                    long wrapId = message.getUserId();
                    for (UserLocation member : memberCopy) {
                        if (isCancelled()) return null;
                        if (member.getUserId() == wrapId) {
                            // Reads userMember from the background thread. For example, if
                            // userMember has id 42 and a TEXT message also has user id 42, the row
                            // is type 3, isOwnChat is true, and its status comes from
                            // message.getSendState().
                            boolean isOwnChat = userMember != null && userMember.getUserId() == wrapId;
                            GroupMemberItem item;

                            switch (message.getType()) {
                                case TEXT:
                                    item = new GroupMemberItem(member, 3, message.getCreatedAt(), message, isOwnChat, message.getSendState());
                                    break;

                                case PICTURE_SEND:
                                    item = new GroupMemberItem(member, 1, message.getCreatedAt(), message, isOwnChat, SendStatus.SUCCESS);
                                    break;

                                case AUDIO_SEND:
                                    item = new GroupMemberItem(member, 7, message.getCreatedAt(), message, isOwnChat, SendStatus.SUCCESS, new VoiceRow(null));
                                    break;

                                // Types other than text, picture and audio are resolved by
                                // category, and their rows carry the linked object with that
                                // object's own timestamp, not the message's.
                                default:
                                    switch (message.getCategory()) {
                                        case POINT:
                                            PointModel point = pointCopy.get(message.getTargetId());
                                            // A linked object missing from its map drops the
                                            // message entirely; for example, a POINT message whose
                                            // target id 7 is not in points yields no row.
                                            if (point == null) continue messageLoop;
                                            item = new GroupMemberItem(member, 4, point.getCreatedTime(), point, isOwnChat, SendStatus.SUCCESS);
                                            break;

                                        case ROUTE:
                                            PullRouteModel route = inviteCopy.get(message.getTargetId());
                                            if (route == null) continue messageLoop;

                                            item = new GroupMemberItem(member, 6, route.getCreatedTime(), route, isOwnChat, SendStatus.SUCCESS);
                                            break;

                                        case DRAWING:
                                            DrawingItem notice = noticeCopy.get(message.getTargetId());
                                            if (notice == null) continue messageLoop;
                                            item = new GroupMemberItem(member, 5, notice.getCreatedTime(), notice, isOwnChat, SendStatus.SUCCESS);
                                            break;

                                        case POST:
                                            Post post = pollCopy.get(message.getTargetId());
                                            if (post == null) continue messageLoop;
                                            item = new GroupMemberItem(member, 8, post.getUpdatedTime(), post, isOwnChat, SendStatus.SUCCESS);
                                            break;

                                        // Categories with no matching case are skipped.
                                        default:
                                            continue messageLoop;
                                    }
                            }

                            chatItems.add(item);
                            // Breaks the member loop, so each message adds at most one row.
                            break;
                        }
                    }
                }

                // Rows are ordered ascending by their id field. Long.compare avoids the overflow
                // that subtracting two longs could cause.
                Collections.sort(chatItems, new Comparator<GroupMemberItem>() {
                    @Override
                    public int compare(GroupMemberItem o1, GroupMemberItem o2) {
                        return Long.compare(o1.id, o2.id);
                    }
                });

                // A cancel that arrives during the sort returns null, so nothing is applied.
                if (isCancelled()) return null;
                return chatItems;
            }

            @Override
            protected void onPostExecute(ArrayList<GroupMemberItem> chatItems) {
                // The new rows always replace the contents of items. The adapter is notified only
                // while the panel is open, so a closed panel holds new data without a redraw.
                if (chatItems != null) {
                    items.clear();
                    items.addAll(chatItems);
                    if (isPanelVisible()) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
        event.record(TAG, "refresh");
    }

    /**
     * Clears keyboard and tool box focus, then hides the keyboard view itself; the sliding panel
     * is left in its current state.
     */
    public void hidePanel() {
        Tracker.start();

        if (chatKeyboard.isToolBoxShown()) {
            chatKeyboard.hideToolBox();
        }
        chatKeyboard.hideKeyboard(getContext());
        chatKeyboard.setVisibility(View.GONE);
    }

    public boolean isSlidingExpanded() {
        return slidingPanel.isExpanded();
    }

    public boolean isPanelVisible() {
        return slidingPanel.isOpen();
    }

    /**
     * Returns true when the back press was used here: closing an open tool box comes first, and
     * otherwise an open panel is reset. Returns false so the caller can handle back itself.
     */
    public boolean onBackPressed() {
        Tracker.start();

        if (chatKeyboard.isToolBoxShown()) {
            chatKeyboard.hideToolBox();
            return true;
        } else if (isPanelVisible()) {
            resetPanel();
            return true;
        }

        return false;
    }

    /**
     * Expanding is delegated to the sliding panel by scrolling it to the newest message.
     */
    public void expandPanel() {
        Tracker.start();

        slidingPanel.showLatestMessage();
    }

    public void setGroupBottomChatPanelListener(GroupPanelListener listener) {
        this.listener = listener;
    }

    public void setNewMsgIndicator(boolean showNewMessageIndicator) {
        chatKeyboard.setNewMsgIndicator(showNewMessageIndicator);
    }

    /**
     * Set this before refresh, or rows the user sent are not marked as own in that load.
     */
    public void setUserMember(UserLocation userMember) {
        this.userMember = userMember;
    }
}
