/*
 * Robolectric tests of how a user enters the app: as a guest, by logging in against the stub
 * TDCheckServer, or offline against credentials stored earlier. They also cover the menu buttons
 * reached afterwards. Settings live in SharedPreferences files named after the user, which prefsOf
 * reads back to check what login wrote. Login replies arrive asynchronously, so tests wait for a
 * started activity or a toast before asserting; answers decided before any network call are
 * asserted at once. A started server stays in the field so the @After method stops it even when an
 * assertion fails.
 */
package com.brarevia.tdcheck;

import static com.brarevia.tdcheck.TestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.TDCheckServer;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /**
     * Null unless the test starts a server.
     */
    private TDCheckServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Fills the login form and presses login; the caller reads whatever the click leads to.
     */
    private MainActivity login(String user, String password) {
        MainActivity main = TestSupport.launchMain();
        ((EditText) main.findViewById(R.id.ETusername)).setText(user);
        ((EditText) main.findViewById(R.id.ETpassword)).setText(password);
        main.findViewById(R.id.Blogin).performClick();
        return main;
    }

    /**
     * Each user's settings live in a preferences file named after the username.
     */
    private static SharedPreferences prefsOf(String user) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(user, Context.MODE_PRIVATE);
    }

    /**
     * The toast comes after the server's reply, so this waits for it instead of reading it right
     * away.
     */
    private static String toastAfter(MainActivity main) {
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void guestEntersMenuWithEmptySettings() {
        MainActivity main = TestSupport.launchMain();
        main.findViewById(R.id.Bospite).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());

        SharedPreferences guest = prefsOf("ospite");
        assertEquals(1, guest.getInt("ospite", 0));
        assertEquals(7, guest.getInt("fasce", 0));
        assertEquals("", guest.getString("sensibilitainsulina 1", null));
        assertEquals("0", guest.getString("eventosalute1", null));
        assertEquals("Ospite", guest.getString("usernameos", null));

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        assertEquals("Ospite", ((TextView) menu.findViewById(R.id.TVwelcome)).getText().toString());
    }

    @Test
    public void loginStoresServerProfileAndOpensMenu() throws Exception {
        server = TestSupport.startServer();
        MainActivity main = login("mario", "glicemia1");
        Intent next = waitForStarted(main);
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());

        SharedPreferences mario = prefsOf("mario");
        assertEquals(0, mario.getInt("ospite", 1));
        assertEquals("glicemia1", mario.getString("password", null));
        assertEquals("Mario", mario.getString("nome_utente", null));
        assertEquals("70", mario.getString("sogliaipoglicemia", null));
        assertEquals("180", mario.getString("sogliaiperglicemia", null));
        assertEquals("3337654321", mario.getString("smsglic2", null));
        assertEquals("1.5", mario.getString("eventosalute2", null));
        assertEquals("4:00", mario.getString("tempodiazione", null));
        assertEquals(2, mario.getInt("fasce", 0));
        assertEquals("12:00", mario.getString("fascia 2", null));
        assertEquals("40", mario.getString("sensibilitainsulina 1", null));
        assertEquals("10", mario.getString("rapportochoinsulina 2", null));
        assertEquals("80-120", mario.getString("targetglicemia 2", null));
        assertEquals("15/4/1980", mario.getString("datadinascita", null));

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        assertEquals("mario", ((TextView) menu.findViewById(R.id.TVwelcome)).getText().toString());
    }

    @Test
    public void serverAnswersOtherThanOneKeepTheUserOut() throws Exception {
        server = TestSupport.startServer();
        Context app = RuntimeEnvironment.getApplication();

        MainActivity main = login("nessuno", "x");
        assertEquals(app.getString(R.string.login_username_inesistente), toastAfter(main));
        ShadowToast.reset();
        main = login("mario", "sbagliata");
        assertEquals(app.getString(R.string.login_password_errata), toastAfter(main));
        ShadowToast.reset();
        main = login("lucia", "attesa2");
        assertEquals(app.getString(R.string.login_effettuare_attivazione), toastAfter(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowToast.reset();
        main = login("", "");
        assertEquals(app.getString(R.string.login_riempire_campi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedPasswordLetsTheUserInWithoutServer() throws Exception {
        server = TestSupport.startServer();
        server.stop();
        // These are the credentials an earlier login would have stored; the offline check compares
        // against them.
        prefsOf("mario").edit().putString("username", "mario").putString("password", "glicemia1").commit();
        Context app = RuntimeEnvironment.getApplication();

        // the server's port is closed: controllo 4, checked against the stored credentials
        MainActivity main = login("mario", "glicemia1");
        // Entering offline shows the not-connected toast and records server = 0 in the user's
        // preferences.
        assertNotNull(waitForStarted(main));
        assertEquals(app.getString(R.string.login_modalita_non_connesso), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefsOf("mario").getInt("server", 1));

        // no network at all
        TestSupport.noNetwork();
        // Without network the check is made on the spot, so the activity and the toast are read
        // without waiting. A wrong password is refused.
        main = login("mario", "sbagliata");
        assertEquals(app.getString(R.string.login_credeziali_errate), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        main = login("mario", "glicemia1");
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.login_modalita_non_connesso), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberMeRefillsTheFields() {
        TestSupport.noNetwork();
        MainActivity main = TestSupport.launchMain();
        ((CheckBox) main.findViewById(R.id.CBlogin)).setChecked(true);
        ((EditText) main.findViewById(R.id.ETusername)).setText("mario");
        ((EditText) main.findViewById(R.id.ETpassword)).setText("glicemia1");
        main.findViewById(R.id.Blogin).performClick();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.CBlogin)).isChecked());
        assertEquals("mario", ((EditText) again.findViewById(R.id.ETusername)).getText().toString());
        assertEquals("glicemia1", ((EditText) again.findViewById(R.id.ETpassword)).getText().toString());
    }

    @Test
    public void menuButtonsOpenTheirScreensAndExitCloses() {
        TestSupport.enterAsGuest();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        menu.findViewById(R.id.LIB_misurazione).performClick();
        assertEquals(PreMisurazioneActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.LIB_diario).performClick();
        assertEquals(ListaActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.LIB_impostazioni).performClick();
        assertEquals(ImpostazioniActivity.class.getName(), shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The flag is set to 0 first, so the 1 read after exit is shown to come from the exit.
        AppManager.getInstance().getPreferences().edit().putInt("server", 0).commit();
        menu.findViewById(R.id.LIB_esci).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(1, AppManager.getInstance().getPreferences().getInt("server", 0));
    }
}
