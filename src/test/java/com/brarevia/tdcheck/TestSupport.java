package com.brarevia.tdcheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.TDCheckServer;

/** Helpers shared by the tests: the server stand-in, waiting on background tasks, entering the app. */
class TestSupport {

    /** Starts the server stand-in on a free port and points the app's "serveraddress" at it. */
    static TDCheckServer startServer() throws Exception {
        TDCheckServer server = new TDCheckServer(0, TDCheckServer.readUsers("stubs/server/users.properties"));
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serveraddress", server.address()).commit();
        return server;
    }

    static void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, for AsyncTasks and timers. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    static Intent waitForStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the login screen and drops the location permission request it makes at start. */
    static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Enters as a guest through the login screen, as a user would, and returns the login screen. */
    static MainActivity enterAsGuest() {
        MainActivity main = launchMain();
        main.findViewById(R.id.Bospite).performClick();
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Saves a reading to the diary as the result screen does, for whoever is logged in. */
    static void saveReading(int valore, long data, int pasto, int upload) {
        AppManager AM = AppManager.getInstance();
        AM.setGlicemiaAttuale(valore);
        AM.setTimemillis(data);
        AM.SaveToDiary(pasto, 0, "", upload);
    }
}
