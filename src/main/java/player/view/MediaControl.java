/*
 * Show, hide and enable contract for playback controls, where show(int) takes a timeout.
 */
package player.view;

import android.view.View;

/**
 * On-screen media controls a VideoView shows over its render container.
 */
public interface MediaControl {
    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void show();

    void show(int timeout);

    void hide();
}
