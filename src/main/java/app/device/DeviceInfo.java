/*
 * Holds a device's identity (id, manufacturer, model, platform and platform version), the client
 * key it belongs to and an fcm token, all as strings. Values arrive through set, through
 * parseJson, which reads them from a JSON object and hands them to set, or by copying another
 * DeviceInfo, and each of these marks the object loaded. The default constructor starts with every
 * string empty and loaded false, while clear empties the strings but leaves the loaded flag as it
 * was.
 */
package app.device;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private String  clientKey;
    private String  id;
    private String  manufacturer;
    private String  model;
    private String  platform;
    private String  platformVersion;
    private String fcmToken;
    private boolean loaded = false;

    public DeviceInfo() {
        clear();
    }

    /**
     * Copies every field and marks the copy loaded whatever the source's own flag was.
     */
    public DeviceInfo(DeviceInfo dev) {
        this.clientKey = dev.clientKey;
        this.id = dev.id;
        this.manufacturer = dev.manufacturer;
        this.model = dev.model;
        this.platform = dev.platform;
        this.platformVersion = dev.platformVersion;
        this.fcmToken = dev.fcmToken;
        loaded = true;
    }


    public void clear(){
        clientKey = "";
        id = "";
        manufacturer = "";
        model = "";
        platform = "";
        platformVersion = "";
        fcmToken = "";
    }

    /**
     * The clientKey comes from the caller, not the JSON. org.json's get throws when a key is
     * absent, so all six keys must be present; otherwise nothing is changed. JSON null becomes ""
     * and other values are stringified, e.g. "id": 42 gives "42".
     */
    public void parseJson(String clientKey, String json) throws JSONException {
        JSONObject obj = new JSONObject(json);

        Object object;
        String id, manufacturer, model, platform, platformVersion, fcmToken;

        object = obj.get("id");
        id = (object != JSONObject.NULL) ? object.toString() : "";

        object = obj.get("manufacturer");
        manufacturer = (object != JSONObject.NULL) ? object.toString() : "";

        object = obj.get("model");
        model = (object != JSONObject.NULL) ? object.toString() : "";

        object = obj.get("platform");
        platform = (object != JSONObject.NULL) ? object.toString() : "";

        object = obj.get("platform_ver");
        platformVersion = (object != JSONObject.NULL) ? object.toString() : "";

        object = obj.get("fcm_token");
        fcmToken = (object != JSONObject.NULL) ? object.toString() : "";

        set(clientKey, id, manufacturer, model, platform, platformVersion, fcmToken);
    }

    public void set(String clientKey, String id, String manufacturer, String model, String platform, String platformVersion, String fcmToken){
        this.clientKey = clientKey;
        this.id = id;
        this.manufacturer = manufacturer;
        this.model = model;
        this.platform = platform;
        this.platformVersion = platformVersion;
        this.fcmToken = fcmToken;
        loaded = true;
    }


    public String getId() {
        return id;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    /**
     * True for an empty id, which is the state after the default constructor, after clear, or
     * after parsing a JSON null id.
     */
    public boolean isIdMissing(){
        return (0 == id.length());
    }

    public boolean isLoaded() {
        return loaded;
    }
}
