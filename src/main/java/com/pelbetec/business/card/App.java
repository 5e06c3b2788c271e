package com.pelbetec.business.card;

import android.app.Application;
import android.content.Context;

import com.pelbetec.business.card.config.AppConfig;

import org.litepal.LitePal;

import rxhttp.wrapper.param.RxHttp;

/**
 * The application: keeps the context and sets up storage and the API base URL.
 */
public class App extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        LitePal.initialize(this);
        RxHttp.setDomain(AppConfig.INSTANCE.getApiBaseUrl());
    }
}
