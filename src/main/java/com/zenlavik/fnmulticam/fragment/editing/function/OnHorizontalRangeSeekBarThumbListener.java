/*
 * HorizontalRangeSeekBar2 calls these during a drag whenever a thumb's whole-number progress
 * changes, passing both progress values.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public abstract interface OnHorizontalRangeSeekBarThumbListener
{
  public abstract void onEndThumbChanged(HorizontalRangeSeekBar2 seekBar, int startProgress, int endProgress);

  public abstract void onStartThumbChanged(HorizontalRangeSeekBar2 seekBar, int startProgress, int endProgress);
}
