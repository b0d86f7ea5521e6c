/*
 * Callback contract for an FNRangeSeekBar: per-thumb value changes, plus reset.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public abstract interface FNRangeSeekBarListener
{
  public abstract void onProgressChanged(FNRangeSeekBar seekBar, int thumbIndex, float value);

  public abstract void onReset();
}
