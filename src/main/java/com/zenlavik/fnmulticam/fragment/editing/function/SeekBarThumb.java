/*
 * Holds one range-seek-bar thumb image with its index, value and x/y offsets, and instances are
 * created only in pairs by createThumbs. Index 0 gets the left image and index 1 the right, each
 * decoded from resources and scaled to 30 by 100 pixels, and setBitmap caches that size. The
 * static size getters read only the first thumb, which works because both are scaled alike. Value
 * and offsets are plain state for the caller to set and read.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenlavik.fnmulticam.DrawableIds;

import java.util.List;
import java.util.Vector;

public class SeekBarThumb
{
  private Bitmap bitmap;
  private int height;
  private int index;
  private float offsetY = 0.0F;

  private float offsetX = 0.0F;

  private float value;

  private int width;

  private SeekBarThumb() {}

  public static int getThumbHeight(List<SeekBarThumb> thumbs)
  {
    // Needs a non-empty list, such as the one createThumbs returns.
    return thumbs.get(0).getHeight();
  }

  private static Bitmap loadScaledBitmap(Resources res, int imageResource) {
    Bitmap bitmap = BitmapFactory.decodeResource(res, imageResource);
    // Fixed 30x100 size whatever the source image's size.
    return Bitmap.createScaledBitmap(bitmap, 30, 100, true);
  }

  public static List<SeekBarThumb> createThumbs(Resources res)
  {
    List<SeekBarThumb> thumbs = new Vector<>();

    for (int i = 0; i < 2; i++) {
      SeekBarThumb td = new SeekBarThumb();
      td.setIndex(i);
      td.setBitmap(loadScaledBitmap(res, i == 0 ? DrawableIds.mc_editing_rangeseekbar_left : DrawableIds.mc_editing_rangeseekbar_right));

      thumbs.add(td);
    }
    return thumbs;
  }

  private void setIndex(int index) {
    this.index = index;
  }

  private void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.width = bitmap.getWidth();
    this.height = bitmap.getHeight();
  }

  public static int getThumbWidth(List<SeekBarThumb> thumbs)
  {
    return thumbs.get(0).getWidth();
  }

  private int getHeight() {
    return height;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setValue(float value) {
    this.value = value;
  }

  public int getIndex() {
    return index;
  }

  public void setOffsetX(float offsetX) {
    this.offsetX = offsetX;
  }

  public float getValue() {
    return value;
  }

  public void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
  }

  public float getOffsetX() {
    return offsetX;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public int getWidth() {
    return width;
  }
}
