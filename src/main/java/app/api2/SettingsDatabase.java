/*
 * Stores a fixed set of device fields as string rows in one SQLite table, keyed by an integer
 * parameter code, and keeps one process-wide instance of the helper. initialize must run before
 * getInstance, which otherwise throws IllegalStateException. loadSettings reads each code through
 * readStringSetting and passes all seven values to DeviceInfo.set. saveSettings writes each one
 * through writeSetting, which calls hasSetting to choose between update and insert. onCreate
 * builds the schema, and onUpgrade rebuilds it, discarding stored rows.
 */
package app.api2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.device.DeviceInfo;

public class SettingsDatabase extends SQLiteOpenHelper {

	/**
	 * Null until initialize runs; both initialize and getInstance read and set it under the class
	 * lock.
	 */
	private static SettingsDatabase instance = null;
	/**
	 * Codes stored in f_param, one per DeviceInfo field; changing a value orphans rows already
	 * written under the old code.
	 */
	private static final int FNSOC_PARAM_TRUSTKIT_CLIET_KEY = 1008;
	private static final int FNSOC_PARAM_TRUSTKIT_DEVICE_ID = 1009;
	private static final int FNSOC_PARAM_TRUSTKIT_DEVICE_MANU = 1010;
	private static final int FNSOC_PARAM_TRUSTKIT_DEVICE_MODEL = 1011;
	private static final int FNSOC_PARAM_TRUSTKIT_DEVICE_PLATFORM = 1012;
	private static final int FNSOC_PARAM_TRUSTKIT_DEVICE_PLATFORM_VERSION = 1013;
	private static final int FNSOC_PARAM_TRUSTKIT_FCM_TOKEN = 1014;

    private SQLiteDatabase database;
	
	public static SettingsDatabase getInstance() {
		synchronized (SettingsDatabase.class) {
			if (instance == null)
				throw new IllegalStateException("please call Authorization.initSocialKit() first.");
			return instance;
		}
	}
	
	// Creates the shared instance once, bound to the application context
	public static void initialize(Context context) {
		synchronized (SettingsDatabase.class) {
			// A second call keeps the first instance, so a context passed later is ignored.
			if (instance == null)
				instance = new SettingsDatabase(context.getApplicationContext());
		}
	}

	private SettingsDatabase(Context context) {
        // Schema version 1; raising it makes onUpgrade run and wipe the table.
        super(context, "com.alrivel.fnsocial.production_database", null, 1);
	}

	private String readStringSetting(int setting, String def) {
        database = getReadableDatabase();
		
		// A missing row or a failed query both leave the default, so callers cannot tell an absent
		// setting from a failed read.
		String result = def;
		String command = "select f_param, f_str_value from t_settings where f_param = " + setting;
		Cursor reader = null;
		
		try {
			reader = database.rawQuery(command, null);
			if(reader.getCount() > 0) {
				// Only the first matching row is read; further rows with the same code are
				// ignored.
				reader.moveToFirst();
				result = reader.getString(reader.getColumnIndex("f_str_value"));
			}
		} catch (Exception ex) {
            ex.printStackTrace();
		} finally {
			if(reader != null)
				reader.close();
		}

		return result;
	}
	
	private boolean hasSetting(int param) {
        database = getReadableDatabase();

        String command = "select _id from t_settings where f_param = " + param;
		boolean result = false;
		Cursor reader = null;
		try {
			reader = database.rawQuery(command, null);
			result = (reader.getCount() > 0);
		} catch (Exception ex) {
            ex.printStackTrace();
            // A query error counts as absent, so writeSetting then falls through to an insert.
            result = false;
		} finally {
			if(reader != null)
				reader.close();
		}
		return result;
	}
	
	private boolean writeSetting(int param, String value) {
        database = getWritableDatabase();

        boolean result = true;
		String command = "";
		Object[] args = null;
		try {
			// An existing code is updated in place; otherwise a new row is inserted with zero in
			// the int and long columns.
			if(hasSetting(param)) {
                command = "update t_settings set f_str_value = ? where f_param = ?";
				args = new Object[] {value, param};
			} else {
                command = "insert into t_settings (f_param, f_str_value, f_int_value, f_long_value) values(?, ?, ?, ?)";
				args = new Object[] {param, value, 0, (long) 0};
			}
			database.execSQL(command, args);
		} catch (Exception ex) {
            ex.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public void loadSettings(DeviceInfo device) {
		// Every field defaults to the empty string, so with no stored rows DeviceInfo.set receives
		// seven empty strings.
		String client_key = readStringSetting(FNSOC_PARAM_TRUSTKIT_CLIET_KEY, "");
		String id = readStringSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_ID, "");
		String manufacturer = readStringSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_MANU, "");
		String model = readStringSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_MODEL, "");
		String platform = readStringSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_PLATFORM, "");
		String platform_version = readStringSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_PLATFORM_VERSION, "");
		String token = readStringSetting(FNSOC_PARAM_TRUSTKIT_FCM_TOKEN, "");
		
		device.set(client_key, id, manufacturer, model, platform, platform_version, token);
	}
	
	public boolean saveSettings(DeviceInfo device) {
        // All seven writes run even after one fails; the result is true only when each succeeded,
        // and earlier writes stay in place.
        boolean b1 = writeSetting(FNSOC_PARAM_TRUSTKIT_CLIET_KEY, device.getClientKey());
        boolean b2 = writeSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_ID, device.getId());
        boolean b3 = writeSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_MANU, device.getManufacturer());
        boolean b4 = writeSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_MODEL, device.getModel());
        boolean b5 = writeSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_PLATFORM, device.getPlatform());
        boolean b6 = writeSetting(FNSOC_PARAM_TRUSTKIT_DEVICE_PLATFORM_VERSION, device.getPlatformVersion());
        boolean b7 = writeSetting(FNSOC_PARAM_TRUSTKIT_FCM_TOKEN, device.getFcmToken());
        return b1 && b2 && b3 && b4 && b5 && b6 && b7;
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // f_param has no unique constraint, so one row per code depends on writeSetting checking
        // before it inserts.
        String sql = "CREATE TABLE IF NOT EXISTS t_settings ("
                + "_id integer primary key autoincrement, "
                + "f_param integer, "
                + "f_str_value nvarchar(8192), "
                + "f_int_value integer, "
                + "f_long_value bigint)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and recreated rather than migrated, so any version change loses the
        // stored device fields.
        String sql = "DROP TABLE IF EXISTS t_settings";
        db.execSQL(sql);
        onCreate(db);
    }
}
