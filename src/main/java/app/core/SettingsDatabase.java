/*
 * Stores string settings keyed by an integer param in one SQLite table, and persists TokenInfo
 * under four fixed params. readSetting and hasSetting query by param. writeSetting updates when a
 * row exists and inserts otherwise, so normally one row exists per param. getInstance builds a new
 * helper on every call, and ClientApplication caches one. An upgrade drops the table, erasing
 * stored tokens.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDatabase extends SQLiteOpenHelper
{
    /**
     * Only f_str_value is read back; writeSetting always inserts 0 into f_int_value.
     */
    private static final String SQL_CREATE_SETTINGS =
        "CREATE TABLE IF NOT EXISTS " + "t_settings" + " (" +
        "_id" + " integer primary key autoincrement, " +
        "f_param" + " integer, " +
        "f_str_value" + " nvarchar(8192), " +
        "f_int_value" + " integer)";
    
	private static final String DATABASE_NAME = "com.vendor.cloudapi.dat";
	private static final int DATABASE_VERSION = 28;
	private SQLiteDatabase database;
	
	public SettingsDatabase(Context ctx, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int version)
	{
		super(ctx, dbName, cursorFactory, version);
	}
	
	public static SettingsDatabase getInstance(Context ctx)
	{
		return new SettingsDatabase(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
    /**
     * Returns defaultResult when no row matches or the query fails; if several rows match, the
     * first one wins.
     */
    private String readSetting(int param, String defaultResult)
    {
    	String query;
    	String result = defaultResult;
    	Cursor cursor = null;
    	
        database = getReadableDatabase();
        
        // param is an int, so this part of the concatenated query holds only digits.
        query = "select " + "f_param" + ", " + "f_str_value" + " from " + "t_settings" + " where " + "f_param" + " = " + param;
        
        try
        {
            cursor = database.rawQuery(query, null);
            
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("f_str_value"));
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	if (cursor != null)
            	cursor.close();
        }
        
    	return result;
    }
    
    /**
     * True when at least one row has this param; query errors count as false.
     */
    private boolean hasSetting(int param)
    {
    	String query;
    	boolean result = false;
    	Cursor cursor = null;
    	
        database = getReadableDatabase();
        query = "select " + "_id" + " from " + "t_settings" + " where " + "f_param" + " = " + param;
        
        try
        {
            cursor = database.rawQuery(query, null);
            
            if (cursor.getCount() > 0)
            	result = true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	if (cursor != null)
            	cursor.close();
        }
        
    	return result;
    }
    
    private boolean writeSetting(int param, String value)
    {
        String query;
        
        database = getWritableDatabase();
        
        try
        {
            // If duplicates exist, the update changes every row with this param.
            if (hasSetting(param) == true)
            {
                query = "update " + "t_settings" + " set " + "f_str_value" + " = ? where " + "f_param" + " = ?";
                database.execSQL(query, new Object[] {value, param});
            }
            else
            {
                query = "insert into " + "t_settings" + " (" + "f_param" + ", " + "f_str_value" + ", " + "f_int_value" + ") values(?, ?, ?)";
                database.execSQL(query, new Object[] {param, value, 0});
            }
            
            return true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return false;
    }
    
    public AccountManager.TokenInfo loadTokens()
    {
    	AccountManager.TokenInfo result = new AccountManager.TokenInfo();
    	
    	// Params 20230, 20260, 20250 and 20240 hold authorization, client id, expiry and refresh
    	// token, and saveTokens must use the same mapping. Missing rows load as empty strings.
    	result.authorization = readSetting(20230, "");
    	result.clientId = readSetting(20260, "");
    	result.expiresAt = readSetting(20250, "");
    	result.refreshToken = readSetting(20240, "");
    	
    	return result;
    }
    
    public boolean saveTokens(AccountManager.TokenInfo data)
    {
    	// &= does not short-circuit, so all four writes run, and any single failure makes the
    	// result false.
    	boolean result = true;
    	
    	result &= writeSetting(20230, data.authorization);
    	result &= writeSetting(20260, data.clientId);
    	result &= writeSetting(20250, data.expiresAt);
    	result &= writeSetting(20240, data.refreshToken);
    	
    	return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_CREATE_SETTINGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every upgrade discards all settings, tokens included, and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS t_settings");
        onCreate(db);
    }
}
