/*
 * Sets up the network checks and the download cache once per process, at start.
 */
package com.syteto.wardamusic;

import android.app.Application;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.init(this);
        AudioCacheMap.init(this);
    }
}
