/*
 * Tests the pin form for a plain pin through its icon, voice memo and photo rows. open grants the
 * recording and storage permissions, opens the form for a group, and returns the fragment in
 * fl_main. The first test picks an emoji from the popup the icon field opens. It then records a
 * voice memo with two taps on the voice row and expects the send button hidden during recording
 * and shown again once the file is kept. The second hands back a picked photo as the picker would
 * and checks that it becomes a media tile whose corners are cut away.
 */
package com.alrivel.doweing.detector;

import static com.alrivel.doweing.detector.PinForm.activity;
import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.detector.form.FormItem;
import com.alrivel.doweing.enums.PoiType;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A plain pin's icon comes from the emoji popup the icon field opens, and its voice memo is
 * recorded through the app's audio player: while recording, the form can't be sent; the finished
 * recording is kept as the pin's voice file. Photos handed back by the picker become media tiles,
 * their corners rounded.
 */
@RunWith(RobolectricTestRunner.class)
public class PinVoiceEmojiTest {

    private CreatePinFragment open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The idle after opening runs the fragment transaction, so fl_main holds the form when it
        // is read.
        CreatePinFragment.open(PinForm.group(9450), null, PoiType.NORMAL);
        shadowOf(Looper.getMainLooper()).idle();
        return (CreatePinFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
    }

    @Test
    public void emojiAndVoiceMemoJoinThePin() throws Exception {
        open();
        EditText icon = activity.findViewById(R.id.et_pin_emoji);
        // Focusing the icon field, with no tap, is enough to show the emoji popup.
        icon.requestFocus();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The grid is the popup content's second child.
        GridView grid = (GridView) ((ViewGroup) popup.getContentView()).getChildAt(1);
        // Clicks the grid item at position 6 without a view.
        grid.performItemClick(null, 6, 6);
        assertEquals("\uD83D\uDC4D", icon.getText().toString());

        // the voice row: the first tap records into the cache, the second ends the recording
        RecyclerView form = activity.findViewById(R.id.rv_info);
        // The row must be laid out before findViewHolderForAdapterPosition can return its holder;
        // otherwise it returns null.
        form.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_voice_msg_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The send button hides while recording.
        assertFalse(activity.findViewById(R.id.txt_end).isShown());
        File recorded = new File(MyApplication.cacheDirPath, "voice_record.m4a");
        // An empty file is written where the recording goes, so the stop step finds a file there.
        new FileOutputStream(recorded).close();
        form.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_voice_msg_action).performClick();
        // the finished file is looked up in the background before the form is sendable again
        idleUntil(() -> activity.findViewById(R.id.txt_end).isShown());
        assertTrue(activity.findViewById(R.id.txt_end).isShown());
        // The kept memo is stored as tempAudio.wav under the cache's voice folder.
        assertTrue(new File(MyApplication.cacheDirPath + "voice/", "tempAudio.wav").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotosBecomeTiles() throws Exception {
        CreatePinFragment pin = open();
        RecyclerView form = activity.findViewById(R.id.rv_info);
        int rows = form.getAdapter().getItemCount();
        File photo = new File(MyApplication.cacheDirPath, "gate.jpg");
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        // A 200×200 solid red JPEG is written as the picked photo.
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // what the picker hands back for request 2 (pictures)
        pin.dispatchActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_MULTI_MEDIA_PATH", new String[]{photo.getAbsolutePath()}));
        // Adding the row happens in the background, so the test waits for exactly one more row.
        idleUntil(() -> form.getAdapter().getItemCount() == rows + 1);
        assertEquals(rows + 1, form.getAdapter().getItemCount());

        // the tile draws the photo inside its rounded corners
        int at = 0;
        // Finds the first media row by its view type.
        while (form.getAdapter().getItemViewType(at) != FormItem.ItemType.TYPE_MEDIA.ordinal())
            at++;
        form.scrollToPosition(at);
        shadowOf(Looper.getMainLooper()).idle();
        View tile = form.findViewHolderForAdapterPosition(at).itemView;
        ImageView thumb = tile.findViewById(R.id.img_thumb);
        idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
        View crop = tile.findViewById(R.id.rl_item);
        Bitmap shot = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(shot));
        int left = crop.getLeft(), top = crop.getTop();
        // The centre of the cropped area is fully opaque photo, while its top-left corner pixel is
        // fully transparent, so the corners are rounded off.
        assertEquals(255, Color.alpha(shot.getPixel(left + crop.getWidth() / 2, top + crop.getHeight() / 2)));
        assertEquals(0, Color.alpha(shot.getPixel(left, top)));
    }
}
