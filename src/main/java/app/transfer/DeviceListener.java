/*
 * Callback that receives the full current list of discovered devices as string maps.
 */
package app.transfer;

import java.util.ArrayList;
import java.util.HashMap;

public interface DeviceListener {
    void onDevicesFound(ArrayList<HashMap<String, String>> devices);
}
