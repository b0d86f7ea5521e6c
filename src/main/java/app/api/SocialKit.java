package app.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import app.api.model.ApiError;
import app.api.model.TokenProvider;
import app.api2.ServerApi;
import app.api2.SettingsDatabase;
import app.device.ApiResult;
import app.device.CheckResult;
import app.device.DeviceInfo;
import app.util.AsyncTask2;
import app.device.net.Logger;

/**
 * The Social Kit singleton API.
 *
 * @see SocialKit2
 *
 */
public class SocialKit {

	private static final String tag = "b";
	public static SocialKit instance;

	private final DeviceInfo cache = new DeviceInfo();
	private String clientId;

	/**
	 * Any failure while reading the manifest metadata is caught here, including metadata with no
	 * bundle. That leaves clientId null and only logs it, and device registration then sends a
	 * null client id.
	 */
	private SocialKit(Context context) {

		try {
			ApplicationInfo ai
					= context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			Bundle bundle = ai.metaData;
			clientId = bundle.getString("com.alrivel.sdk.social.CLIENT_ID");
		}
		catch (Exception e) {
			clientId = null;
			Log.e(tag, "Can not find com.alrivel.sdk.social.CLIENT_ID in AndroidManifest.xml");
		}
	}

	private DeviceInfo getDeviceInfo() {

		// Both branches return a new DeviceInfo. Callers can therefore clear or reparse it freely,
		// and the shared cache changes only through saveDeviceInfo. While the cache is not loaded,
		// each call reads the database again and does not fill the cache.
		synchronized (cache) {

			if (!cache.isLoaded()) {

				DeviceInfo deviceInfo = new DeviceInfo();
				SettingsDatabase.getInstance().loadSettings(deviceInfo);
				return deviceInfo;
			}

			return new DeviceInfo(cache);
		}
	}

	private CheckResult deleteDevice(String token) {

		if (token == null) {
			return new CheckResult(false, ApiError.ofMessage("token == null"));
		}

		DeviceInfo deviceInfo = getDeviceInfo();
		ApiResult<String> result = ServerApi.getDevice(token, deviceInfo.getId());

		// A failed remote delete is logged but does not stop the local clear, so logout still
		// proceeds.
		if (!result.success) {
			Logger.error(tag, "logout() - delete_device: " + result);
			// Continue to logout.
		}

		// With no stored id there is nothing local to clear, and the call reports success.
		if (!deviceInfo.isIdMissing()) {

			deviceInfo.clear();
			if (!saveDeviceInfo(deviceInfo)) {

				CheckResult r = new CheckResult(false, ApiError.ofMessage("DeviceInfo could not be written to the database."));
				Logger.error(tag, "logout() - saveDeviceInfo: " + r);
				return r;
			}
		}

		return new CheckResult(true, null);
	}

	private CheckResult updateDeviceInfo(String clientKey, String pushToken, String token) {

		if (token == null) {
			return new CheckResult(false, ApiError.ofMessage("token == null"));
		}

		// Null build fields become "" so the equals comparisons below and the request parameters
		// never see null.
		String manufacturer = (android.os.Build.MANUFACTURER != null) ? android.os.Build.MANUFACTURER : "";
		String model = (android.os.Build.MODEL != null) ? android.os.Build.MODEL : "";
		String platformVersion = (android.os.Build.VERSION.RELEASE != null) ? android.os.Build.VERSION.RELEASE : "";
		// An empty push token is treated the same as none.
		String fcmToken = (pushToken != null && pushToken.length() != 0) ? pushToken : null;

		boolean isCreate = false;

		ApiResult<String> result;

		DeviceInfo info = getDeviceInfo();

		if (info.isIdMissing()) {

			isCreate = true;
			result = ServerApi.registerDevice(token, manufacturer, model, "android", platformVersion, fcmToken, clientId);
		}
		else if (!info.getClientKey().equals(clientKey)) {
			// A different client: drop the old device and register again.
			CheckResult deleted = deleteDevice(token);
			if (!deleted.success) {
				return deleted;
			}
			// deleteDevice has just cleared the stored id, so this call normally takes the
			// registration branch with the new client key.
			return updateDeviceInfo(clientKey, pushToken, token);
		}
		else {

			// Fields that match the stored values are nulled, so the update sends only what
			// changed. If nothing changed, no request is made.
			if (info.getPlatformVersion().equals(platformVersion)) {
				platformVersion = null;
			}

			if (fcmToken == null || info.getFcmToken().equals(fcmToken)) {
				fcmToken = null;
			}

			if (platformVersion == null && fcmToken == null) {
				return new CheckResult(true, null);
			}

			isCreate = false;
			result = ServerApi.updateDevice(token, info.getId(), platformVersion, fcmToken);
		}

		if (!result.success) {
			Logger.error(tag, (isCreate ? "updateDeviceInfo() - create_device: " : "updateDeviceInfo() - update_device: ") + result);
			return new CheckResult(false, result.error);
		}

		try {

			// The parsed record is written to the database first. The cache is updated only after
			// that write succeeds.
			info.parseJson(clientKey, result.data);

			if (!saveDeviceInfo(info)) {

				CheckResult r = new CheckResult(false, ApiError.ofMessage("DeviceInfo could not be written to the database."));
				Logger.error(tag, "updateDeviceInfo() - saveDeviceInfo: " + r);
				return r;
			}

			return new CheckResult(true, null);
		}
		catch (org.json.JSONException e) {
			if (isCreate) {
				CheckResult cr = new CheckResult(false, ApiError.ofMessage("Devices create_device api result can not be parsed."));
				Logger.error(tag, "updateDeviceInfo() - create_device: " + cr, e);
				return cr;
			}
			else {
				CheckResult cr = new CheckResult(false, ApiError.ofMessage("Devices update_device api result can not be parsed."));
				Logger.error(tag, "updateDeviceInfo() - update_device: " + cr, e);
				return cr;
			}
		}
	}

	private static void initialize(Context context) {
		synchronized (SocialKit.class) {
			if (instance == null) {
				// The application context is stored, not the one passed in. Only the first call
				// creates the instance.
				instance = new SocialKit(context.getApplicationContext());
			}
		}
	}

	private boolean saveDeviceInfo(DeviceInfo deviceInfo) {

		synchronized (cache) {

			// The cache is changed only after a successful write, which keeps it from getting
			// ahead of the database.
			if (SettingsDatabase.getInstance().saveSettings(deviceInfo)) {

				cache.set(deviceInfo.getClientKey(),
						deviceInfo.getId(),
						deviceInfo.getManufacturer(),
						deviceInfo.getModel(),
						deviceInfo.getPlatform(),
						deviceInfo.getPlatformVersion(),
						deviceInfo.getFcmToken());
				return true;
			}

			return false;

		}
	}

	/**
	 * Gets the only instance of SocialKit.
	 */
	public static SocialKit getInstance() {

		synchronized (SocialKit.class) {
			if (instance == null) {
				// The instance is not created lazily, because construction needs a Context.
				throw new IllegalStateException("please call Authorization.initSocialKit() first.");
			}
			return instance;
		}
	}

	/**
	 * Initializes the Social Kit with the specified context.
	 */
	public static void init(Context context) {

		synchronized (SocialKit.class) {
			// The settings database is set up before the instance, because the instance methods
			// rely on SettingsDatabase.getInstance().
			SettingsDatabase.initialize(context);
			initialize(context);
			SocialKit2.init();
		}
	}

	/**
	 * Deletes the client device.
	 *
	 * @param callback the callback to receive data from the logout task.
	 * @param tokenProvider the token provider to provide AccessToken to api.
	 */
	public void logout(final LogoutCallback callback,
						final TokenProvider tokenProvider) {

		new AsyncTask2<CheckResult, Void>(

				new AsyncTask2.TaskBody<CheckResult, Void>() {
					@Override
					public void run(AsyncTask2.Emitter<CheckResult> emitter,
									   Void... variadic) {

						String token = (tokenProvider != null)
								? tokenProvider.token()
								: null;
						// A null token yields a failed result without touching stored device info.
						CheckResult result = deleteDevice(token);
						emitter.emit(result);
					}
				},

				new AsyncTask2.Callback<CheckResult>() {

					@Override
					public void onComplete(CheckResult checkResult) {
						if (callback != null) {
							callback.onResult(checkResult.success, checkResult.error);
						}
					}
				}).execute();

	}

	/**
	 * Updates the client device information and saves the result to the settings database.
	 *
	 * @param clientKey the key of the caller information.
	 * @param pushToken the push token of the device.
	 * @param callback the callback to receive data from the updateDeviceInfo task.
	 * @param tokenProvider the token provider to provide AccessToken to api.
	 */
	public void updateDeviceInfoAsync(final String clientKey,
									  final String pushToken,
									  final UpdateDeviceCallback callback,
									  final TokenProvider tokenProvider) {

		new AsyncTask2<CheckResult, Void>(

				new AsyncTask2.TaskBody<CheckResult, Void>() {
					@Override
					public void run(AsyncTask2.Emitter<CheckResult> emitter,
									   Void... variadic) {

						String token = (tokenProvider != null)
								? tokenProvider.token()
								: null;
						// This runs the whole compare, register or update, and save sequence off
						// the callback path and emits one CheckResult.
						CheckResult result = updateDeviceInfo(clientKey, pushToken, token);
						emitter.emit(result);
					}
				},

				new AsyncTask2.Callback<CheckResult>() {

					@Override
					public void onComplete(CheckResult checkResult) {
						if (callback != null) {
							callback.onResult(checkResult.success, checkResult.error);
						}
					}
				}).execute();

	}

	/**
	 * The callback for logout task.
	 */
	public interface LogoutCallback {
		/**
		 * Invoked after the device was deleted or when an error occurs.
		 *
		 * @param successful true if the device was deleted; otherwise, false.
		 * @param error the error or null.
		 */
		void onResult(boolean successful, ApiError error);
	}

	/**
	 * The callback for updateDeviceInfoAsync task.
	 */
	public interface UpdateDeviceCallback {
		/**
		 * Invoked after the device was updated or when an error occurs.
		 *
		 * @param successful true if the device was updated; otherwise, false.
		 * @param error the error or null.
		 */
		void onResult(boolean successful, ApiError error);
	}

}
