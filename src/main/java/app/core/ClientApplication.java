/*
 * Lazily creates and caches one AccountManager and one SettingsDatabase, each guarded by its own
 * lock. The getters call their setters while already holding that lock, which Java's reentrant
 * monitors allow.
 */
package app.core;

import android.app.Application;
import android.content.Context;

public class ClientApplication extends Application
{
	private AccountManager accountManager = null;
	private SettingsDatabase dataManager = null;
	
	public AccountManager getAccountManager(Context context)
	{
		// String literals are interned, so every instance shares this lock object.
		synchronized ("synchronizedTagAccount")
		{
			if (accountManager == null)
			{
				setAccountManager(new AccountManager(context));
			}
			
			return accountManager;
		}
	}
	
	public void setAccountManager(AccountManager accountManager)
	{
		synchronized ("synchronizedTagAccount")
		{
			this.accountManager = accountManager;
		}
	}
	
	public void setDataManager(SettingsDatabase dataManager)
	{
		synchronized ("synchronizedTagDataMgr")
		{
			this.dataManager = dataManager;
		}
	}
	
	public SettingsDatabase getDataManager(Context context)
	{
		synchronized ("synchronizedTagDataMgr")
		{
			if (dataManager == null)
			{
				setDataManager(SettingsDatabase.getInstance(context));
			}
			
			return dataManager;
		}
	}
}
