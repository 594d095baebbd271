package com.brinedor.selfieplus.application;

import android.app.Application;
import android.content.Context;

import unnamed.DataCache;
import unnamed.DeviceInfo;

/**
 * The application: keeps the application context for the screens and views that have none at hand.
 */
public class VideoStickerCamApplication extends Application {

    public static Context appContext;
    /** One core or under 1 GB of RAM: images are kept smaller. */
    public static boolean isLowEndDevice;
    /** JSON answers of the content server, kept for a while. */
    public static DataCache dataCache;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        dataCache = new DataCache(appContext);
        isLowEndDevice = DeviceInfo.getCpuCoreCount() <= 1 || DeviceInfo.getTotalRamMb() < 1024;
    }
}
