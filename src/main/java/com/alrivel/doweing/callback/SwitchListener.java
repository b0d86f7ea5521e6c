package com.alrivel.doweing.callback;

/**
 * Receives the new switch state plus a Runnable the receiver can run to put the switch back.
 */
public interface SwitchListener {
     /**
      * Called when switch state toggled.
      * @param enable  Result of the switch.
      */
     void onToggle(boolean enable, Runnable revert);
}
