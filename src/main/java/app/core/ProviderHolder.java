/*
 * Holds one process-wide ClientApplication, created on first use, and hands out its shared
 * AccountManager and SettingsDatabase; every method synchronizes on the ProviderHolder class.
 */
package app.core;

import android.content.Context;

public class ProviderHolder
{
	static ClientApplication app = null;
	
	private static synchronized ClientApplication getApp(Context context)
	{
		if (app == null)
			app = new ClientApplication();
			
		return app;
	}
	
	public static synchronized AccountManager getAccountManager(Context context)
	{
		return getApp(context).getAccountManager(context);
	}
	
	public static synchronized SettingsDatabase getDataManager(Context context)
	{
		return getApp(context).getDataManager(context);
	}
}
