package com.brinedor.selfieplus.application;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for the screens and views that have none at hand.
 */
public class VideoStickerCamApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
