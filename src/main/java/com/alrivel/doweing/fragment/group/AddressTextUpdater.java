package com.alrivel.doweing.fragment.group;

/**
 * Runs on the UI thread after a lookup and writes the address only if its pin is still the
 * selected one.
 */
class AddressTextUpdater implements Runnable {
    final AddressLookupTask task;
    final String address;

    AddressTextUpdater(AddressLookupTask task, String address) {
        this.task = task;
        this.address = address;
    }

    @Override
    public void run() {
        // Check that this is still the right item this view has reserved
        if (task.pin.equals(task.panel.getCurrentPin())) {
            // save ID we're querying into the TextView
            task.addressView.setTag(task.pin);
            task.addressView.setText(address);
        }
    }
}
