/*
 * Callbacks for a HorizontalRangeSeekBar: a thumb's range changing as floats, a range set as ints,
 * and the start and stop of thumb tracking.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public abstract interface HorizontalRangeSeekBarListener
{
  public abstract void onRangeChanged(HorizontalRangeSeekBar seekBar, int thumbIndex, float start, float end);

  public abstract void onRangeSet(HorizontalRangeSeekBar seekBar, int start, int end);

  public abstract void onStartTrackingThumb(HorizontalRangeSeekBar seekBar, float value);

  public abstract void onStopTrackingThumb(HorizontalRangeSeekBar seekBar, float value);
}
