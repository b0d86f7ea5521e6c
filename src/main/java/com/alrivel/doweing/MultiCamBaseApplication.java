package com.alrivel.doweing;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.AppInfo;

public class MultiCamBaseApplication extends AppContext
{
    static {
        AppInfo.versionName = "v2.1.2";
        AppInfo.debugMode = false;
    }
}
