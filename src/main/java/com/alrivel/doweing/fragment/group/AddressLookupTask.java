/*
 * Looks up a street address for the given location and hands the text to the panel's thread for
 * display. The Geocoder is asked for at most one result, and the address parts are joined into a
 * single string. The text is posted as an AddressTextUpdater, which drops it if the panel has
 * moved on to another pin. The timing event is recorded whether the lookup succeeds or not.
 */
package com.alrivel.doweing.fragment.group;

import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.util.Tracker;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class AddressLookupTask implements Runnable {

    final GroupPinSlidingUpPanel panel;
    final LatLng2 location;
    final PointModel pin;
    final TextView addressView;

    AddressLookupTask(GroupPinSlidingUpPanel panel, LatLng2 location, PointModel pin, TextView addressView) {
        this.panel = panel;
        this.location = location;
        this.pin = pin;
        this.addressView = addressView;
    }

    @Override
    public void run() {
        Tracker.Event event = Tracker.newEvent();
        Geocoder gcd = new Geocoder(panel.getContext(), Locale.getDefault());
        try {
            // Only the first match is used. An IOException skips the update but still reaches the
            // event record below.
            List<Address> addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
            String addressText;
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String country = address.getCountryName();
                String city = address.getAdminArea();
                String region = address.getLocality();
                String road = address.getThoroughfare();
                String num = address.getSubThoroughfare();
                // Missing parts become empty strings so the format never prints "null".
                if (country == null) country = "";
                if (city == null) city = "";
                if (region == null) region = "";
                if (road == null) road = "";
                if (num == null) num = "";

                // For example, "Taiwan", "Taipei City", "", "Zhongxiao Rd" and "5" give
                // "Taiwan-Taipei CityZhongxiao Rd5".
                addressText = String.format("%s-%s%s%s%s", country, city, region, road, num);
                panel.post(new AddressTextUpdater(this, addressText));  // 可能發生變更，印出較新結果
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        event.record(GroupPinSlidingUpPanel.TAG, "txtConvertToAddress");
    }
}
