/*
 * Shows a chat list in a panel that slides up from the bottom. The constructor inflates and scales
 * the layout, and the panel starts at zero height. While the view is attached, a slide listener
 * resizes the list on state changes and passes each new state to an optional PanelStateListener.
 * Messages come from the adapter supplied through setAdapter. showLatestMessage opens the panel to
 * ANCHORED if it is hidden and scrolls to the last item.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.adapter.ChatAdapter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

public class GroupChatSlidingUpPanel extends SlidingUpPanel {

    public interface PanelStateListener {
        void onPanelStateChanged(PanelState state);
    }

    private ListView chatListView;
    private ChatAdapter chatAdapter;
    private ResponsiveScaler screenScaler;
    private PanelStateListener listener;

    public GroupChatSlidingUpPanel(Context context) {
        this(context, null);
    }

    public GroupChatSlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupChatSlidingUpPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        // The whole inflated tree is scaled against a 1080 by 1920 design size before it is added,
        // so its sizes are set before the first layout.
        screenScaler = new ResponsiveScaler(context, 1080, 1920, 0);
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_group_chat_sliding_up, null, false);
        screenScaler.scaleTree(rootView);
        addView(rootView);
        setDragView(rootView);

        setPanelHeight(0);

        // The layout editor preview stops here, so chatListView stays null in that mode.
        if (isInEditMode()) return;

        // region : Setup Chat List View
        chatListView = (ListView)rootView.findViewById(R.id.chat_listview);
        chatListView.setCacheColorHint(0);
        chatListView.setSelector(R.color.transparent);
        // chatAdapter is still null during construction. The real adapter is attached later by
        // setAdapter.
        chatListView.setAdapter(chatAdapter);
        setScrollableView(chatListView);

    }

    /**
     * When EXPANDED, the list fills its parent. When COLLAPSED or ANCHORED, the list is sized from
     * its own top on screen to the panel's bottom. For example, a list top at y=900 with the panel
     * at y=0 and 1920 high gives a height of 1020. Any other state leaves the size unchanged.
     */
    private void updateListHeight() {
        ViewGroup.LayoutParams params = chatListView.getLayoutParams();

        if (getPanelState() == PanelState.EXPANDED) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (getPanelState() == PanelState.COLLAPSED || getPanelState() == PanelState.ANCHORED) {
            int[] location = new int[2];
            chatListView.getLocationOnScreen(location);
            int chatListTop = location[1];
            getLocationOnScreen(location);
            int panelBottom = location[1] + getHeight();
            params.height = panelBottom - chatListTop;
        } else return;

        // Setting the params again makes the list lay out with the new height.
        chatListView.setLayoutParams(params);
    }

    public void hidePanel() {
        Tracker.start();
        setPanelState(PanelState.HIDDEN);
    }

    public boolean isExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }

    public boolean isOpen() {
        return getPanelState() != PanelState.HIDDEN;
    }

    private PanelSlideListener panelSlideListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            // The list is not resized when the panel opens from HIDDEN. The listener is told of
            // every state change.
            if (previousState != PanelState.HIDDEN) {
                if (newState == PanelState.COLLAPSED || newState == PanelState.ANCHORED || newState == PanelState.EXPANDED) {
                    updateListHeight();
                }
            }

            if (listener != null) {
                listener.onPanelStateChanged(newState);
            }
        }
    };

    public void showLatestMessage() {
        Tracker.start();
        if (getPanelState() == PanelState.HIDDEN) {
            setPanelState(PanelState.ANCHORED);
        }
        // The adapter is refreshed before the selection so the count includes new messages. count
        // - 1 is the last index. setAdapter must have been called first.
        chatAdapter.notifyDataSetChanged();
        chatListView.setSelection(chatAdapter.getCount() - 1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The slide listener is registered only while the view is attached and is removed in
        // onDetachedFromWindow before the superclass detaches.
        addPanelSlideListener(panelSlideListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        removePanelSlideListener(panelSlideListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Screen positions change only with layout, so the height is recomputed only when the
        // bounds change.
        if (changed) {
            updateListHeight();
        }
    }

    public void setAdapter(ChatAdapter adapter) {
        this.chatAdapter = adapter;
        // In edit mode the list does not exist, so the adapter is only stored.
        if (chatListView != null) {
            chatListView.setAdapter(chatAdapter);
        }
    }

    public void setListener(PanelStateListener listener) {
        this.listener = listener;
    }
}
