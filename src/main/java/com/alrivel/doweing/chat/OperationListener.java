/*
 * Callback interface of FNChatKeyboard; each method stands for one user action, and
 * onVoiceSelected receives the keyboard's toggled on/off flag rather than a recording result.
 */
package com.alrivel.doweing.chat;

import com.alrivel.doweing.chat.item.EmojiItem;
import com.alrivel.doweing.chat.item.StickerItem;

/**
 * Told what the user does on the chat keyboard: send text or a sticker, pick or delete an emoji,
 * open the camera or the album, pick a tool (nv id) from the tool box, or toggle voice recording.
 */
public interface OperationListener {
    void onCameraClick();

    void onAlbumClick();

    void onNvClick(int nvID);

    void onSendSticker(StickerItem item);

    void onDeleteEmoji(EmojiItem item);

    void onSendText(String content);

    void onSelectEmoji(EmojiItem item);

    void onVoiceSelected(boolean selectedVoice);
}
