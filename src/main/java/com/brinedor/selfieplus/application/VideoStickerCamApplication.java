package com.brinedor.selfieplus.application;

import android.app.Application;
import android.content.Context;

import unnamed.DeviceInfo;

/**
 * The application: keeps the application context for the screens and views that have none at hand.
 */
public class VideoStickerCamApplication extends Application {

    public static Context appContext;
    /** One core or under 1 GB of RAM: images are kept smaller. */
    public static boolean isLowEndDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        isLowEndDevice = DeviceInfo.getCpuCoreCount() <= 1 || DeviceInfo.getTotalRamMb() < 1024;
    }
}
