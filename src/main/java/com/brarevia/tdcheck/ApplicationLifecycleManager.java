/*
 * Tells listeners when the app as a whole enters or leaves the foreground. It registers itself for
 * activity callbacks in onCreate, then adds one to a counter on each activity start and takes one
 * off on each stop. Listeners are called only when the count crosses zero. Moving between two
 * activities starts the new one before the old one stops, so the count stays above zero and no
 * event fires.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application. It counts started activities and tells its listeners when the app comes
 * to the foreground (the count leaves 0) or goes to the background (the count returns to 0).
 */
public class ApplicationLifecycleManager extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * A listener added twice is notified twice, and one unregister call removes only one copy.
     */
    private final List<ApplicationLifecycleEventListener> listeners = new ArrayList<ApplicationLifecycleEventListener>();
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration the counter never moves and no listener is ever called.
        registerActivityLifecycleCallbacks(this);
    }

    public void registerApplicationLifecycleEventListener(ApplicationLifecycleEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterApplicationLifecycleEventListener(ApplicationLifecycleEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old count, so only the step from 0 to 1 notifies; going from
        // 1 to 2 does not.
        if (startedActivities++ == 0) {
            for (ApplicationLifecycleEventListener listener : listeners)
                listener.onAppWentToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new count, so only the step from 1 to 0 notifies.
        if (--startedActivities == 0) {
            for (ApplicationLifecycleEventListener listener : listeners)
                listener.onAppWentToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
