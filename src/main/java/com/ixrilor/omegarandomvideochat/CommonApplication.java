/*
 * Registers a process-wide lifecycle observer so that AppController learns when the app as a whole
 * comes to the foreground or goes to the background, rather than each activity.
 */
package com.ixrilor.omegarandomvideochat;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class CommonApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void onProcessResume()
            {
                // On each process resume, AppController is constructed with the application
                // context before onAppResume is called; a pause only calls onAppPause.
                new AppController(getApplicationContext());
                AppController.onAppResume();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            public void onProcessPause()
            {
                AppController.onAppPause();
            }
        });
    }
}
