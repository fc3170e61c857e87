/*
 * Robolectric tests of what the menu does with readings when it opens. It offers guest readings to
 * a logged-in user, and it offers a registered user's unsent readings for upload to the stub
 * server. Readings are saved through TestSupport, and the user is switched by writing AppManager
 * state and preferences. The database is read back through a new MioDB helper. Dialogs are
 * answered by clicking their buttons and idling the main looper; uploads finish later, so results
 * are awaited with TestSupport.waitFor.
 */
package com.brarevia.tdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubs.TDCheckServer;

@RunWith(RobolectricTestRunner.class)
public class MenuSyncTest {

    /**
     * The AppManager instance from getInstance, whose user and preferences the tests change.
     */
    private final AppManager AM = AppManager.getInstance();
    private TDCheckServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * The third argument is the upload flag: 0 means unsent, 1 means already on the server. The
     * meal flag is always 0.
     */
    private static void save(int valore, long data, int upload) {
        TestSupport.saveReading(valore, data, 0, upload);
    }

    /**
     * Switches the current user without a login. It sets the name on AppManager, then writes
     * ospite = 0 and the username into the preferences AppManager now returns.
     */
    private void loginAsMario() {
        AM.setUserName("mario");
        AM.getPreferences().edit().putInt("ospite", 0).putString("username", "mario").commit();
    }

    /**
     * Each call opens a fresh helper and returns a cursor ordered by data, oldest first; where is
     * a raw SQL condition.
     */
    private static Cursor rows(String where) {
        return new MioDB(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("misurazioni", null, where, null, null, null, "data ASC");
    }

    /**
     * Idling runs what the click posts to the main looper before the caller checks.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestReadingsAreOfferedToTheUser() {
        TestSupport.enterAsGuest();
        save(100, 1000000L, 0);
        save(110, 2000000L, 0);
        loginAsMario();
        TestSupport.noNetwork();

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.home_richiesta_trasferimento_dati_da_offline, 2), shadowOf(offer).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows("modo = 'ospite'").getCount());

        // A new menu asks again, since declining left the rows as they were. Accepting then moves
        // both rows to the user as registered rows.
        Robolectric.buildActivity(MenuActivity.class).setup();
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> rows("modo = 'registrato' AND username = 'mario'").getCount() == 2);
    }

    @Test
    public void unsentReadingsAreSyncedOldestFirst() throws Exception {
        TestSupport.enterAsGuest();
        loginAsMario();
        save(100, 1000000L, 0);
        save(120, 3000000L, 0);
        save(130, 4000000L, 1);
        save(110, 2000000L, 0);
        server = TestSupport.startServer();

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(menu.getString(R.string.home_ci_sono) + " 3 "));
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> rows("upload = 0").getCount() == 0);
        assertEquals(3, server.measures().size());
        assertEquals("100", server.measures().get(0).get("valore"));
        assertEquals("110", server.measures().get(1).get("valore"));
        assertEquals("120", server.measures().get(2).get("valore"));
    }

    @Test
    public void syncStopsAtTheFirstReadingTheServerDoesNotConfirm() throws Exception {
        TestSupport.enterAsGuest();
        loginAsMario();
        save(100, 1000000L, 0);
        save(110, 2000000L, 0);
        save(120, 3000000L, 0);
        server = TestSupport.startServer();
        // the server already holds another value for the second reading's time
        Map<String, String> held = new HashMap<>();
        held.put("username", "mario");
        held.put("data", "2000000");
        held.put("valore", "95");
        server.store(held);

        syncFromTheMenu();
        // The two stored measures are the held one plus the first reading.
        TestSupport.waitFor(() -> server.measures().size() == 2);
        TestSupport.waitFor(() -> rows("upload = 1").getCount() == 1);
        Cursor unsent = rows("upload = 0");
        assertEquals(2, unsent.getCount());
        unsent.moveToFirst();
        // Index 2 holds the value here; the oldest unsent row is the unconfirmed 110.
        assertEquals(110, unsent.getInt(2));
        assertEquals(2, server.measures().size());
    }

    /** Opens the menu, accepts the sync it offers and waits for the sync to end. */
    private static void syncFromTheMenu() {
        Robolectric.buildActivity(MenuActivity.class).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReadingIsConfirmedOnlyByItsOwnReply() throws Exception {
        TestSupport.enterAsGuest();
        loginAsMario();
        save(120, 1000000L, 0);
        save(120, 2000000L, 0);
        // the server answers the second reading without its valore
        server = new TDCheckServer(0, TDCheckServer.readUsers("stubs/server/users.properties")) {
            @Override
            public synchronized String store(Map<String, String> measure) {
                return measure.get("data").equals("2000000") ? "{}" : super.store(measure);
            }
        };
        // This server is not made through TestSupport, so the app is pointed at it by writing its
        // address to the default preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serveraddress", server.address()).commit();
        syncFromTheMenu();
        assertEquals(1, rows("upload = 0").getCount());

        // the server is gone: the post fails and the sync ends with the reading unsent
        server.stop();
        // Cleared so that the wait in syncFromTheMenu sees the new menu's dialog, not the previous
        // one.
        ShadowAlertDialog.reset();
        syncFromTheMenu();
        assertEquals(1, rows("upload = 0").getCount());
    }

    @Test
    public void nothingToSyncIsSaidAndGuestsAreNeverAsked() throws Exception {
        server = TestSupport.startServer();
        TestSupport.enterAsGuest();
        save(100, 1000000L, 0);
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        loginAsMario();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        answer(DialogInterface.BUTTON_NEGATIVE);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(menu.getString(R.string.home_nessun_elemento), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.measures().size());
    }
}
