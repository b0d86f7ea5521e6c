/*
 * Reports a RangeSeekBarTrack's new start and end as integers.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public abstract interface OnRangeSeekBarTrackListener
{
  public abstract void onTrackChanged(RangeSeekBarTrack track, int start, int end);
}
