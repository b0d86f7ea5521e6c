/*
 * Static initializer sets the multicam library's version string and turns its debug flag off once,
 * when the class loads.
 */
package com.alrivel.doweing;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.AppInfo;

public class MultiCamBaseApplication extends AppContext
{
    static {
        AppInfo.version = "v2.1.2";
        AppInfo.debugEnabled = false;
    }
}
