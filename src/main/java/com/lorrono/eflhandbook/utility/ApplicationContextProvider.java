package com.lorrono.eflhandbook.utility;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for classes that have none of their own, such as TopicDAO.
 */
public class ApplicationContextProvider extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
