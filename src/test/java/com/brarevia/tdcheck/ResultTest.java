/*
 * Robolectric tests of the result screen shown after a reading, and of the AppManager bolus and
 * active-insulin sums behind it. Each test sets up a guest or a registered user, stores the
 * reading in AppManager and opens RisultatoActivity with the same value in its intent. Earlier
 * boluses are written to the diary through SaveToDiary, so active insulin has history to count.
 * Saving is checked in the database and on the stub server, alerts through the SMS and toast
 * shadows, and leaving through the started activity.
 */
package com.brarevia.tdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarevia.tdcheck.BGDevice.BGDeviceMeasure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.TDCheckServer;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    private final AppManager AM = AppManager.getInstance();
    private TDCheckServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /** A guest whose settings are the app's defaults: 50 mg/dL per unit, 10 g per unit, target 80-120. */
    private SharedPreferences guestWithDefaults() {
        TestSupport.enterAsGuest();
        AM.setDefaultParameters();
        return AM.getPreferences();
    }

    /**
     * A registered user with defaults, names and two alert numbers; the threshold SMS text and
     * destination are checked against these.
     */
    private SharedPreferences registeredMario() {
        TestSupport.enterAsGuest();
        AM.setUserName("mario");
        AM.setDefaultParameters();
        AM.getPreferences().edit().putInt("ospite", 0).putString("username", "mario").putString("nome_utente", "Mario")
                .putString("cognome_utente", "Rossi").putString("smsglic", "3331234567").putString("smsglic2", "3337654321").commit();
        return AM.getPreferences();
    }

    /** Opens the result screen as the audio measurement does after a reading. */
    private RisultatoActivity open(int glicemia) {
        return start(glicemia).get();
    }

    /**
     * Glucose goes into AppManager and, as a string, into the intent's ris extra, and a Generic
     * device measure fills deviceMeasure. The controller is returned so a test can pause and
     * resume the screen.
     */
    private ActivityController<RisultatoActivity> start(int glicemia) {
        AM.setGlicemiaAttuale(glicemia);
        BGDeviceMeasure measure = new BGDeviceMeasure();
        measure.SetMeasureType(BGDeviceMeasure.MeasureType.Generic);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RisultatoActivity.class)
                .putExtra("ris", Integer.toString(glicemia)).putExtra("deviceMeasure", measure);
        return Robolectric.buildActivity(RisultatoActivity.class, intent).setup();
    }

    private static String bolo(RisultatoActivity activity) {
        return ((EditText) activity.findViewById(R.id.ET_bolo)).getText().toString();
    }

    /**
     * Message of the most recent alert dialog.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Every diary row, oldest first.
     */
    private static Cursor diary() {
        return new MioDB(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("misurazioni", null, null, null, null, null, "data ASC");
    }

    /**
     * Writes a diary row with glucose 100 and the given bolus, timed minutesAgo before now, so
     * active insulin can be computed from it.
     */
    private void saveBolus(long minutesAgo, float units) {
        AM.setGlicemiaAttuale(100);
        AM.setTimemillis(Calendar.getInstance().getTimeInMillis() - minutesAgo * 60000L);
        AM.setBoloAttuale(units);
        AM.SaveToDiary(0, 0, "", 0);
    }

    @Test
    public void calculatesBolusFromEventAndCarbohydrates() {
        guestWithDefaults();
        // Carbohydrates and the event are read from the screen at each click, so each click
        // recomputes the bolus.
        RisultatoActivity activity = open(200);
        ((EditText) activity.findViewById(R.id.ET_carboidrati)).setText("60");
        activity.findViewById(R.id.LIB_calcolabolo).performClick();
        // 60/10 + (200 - 100)/50
        assertEquals("8.0", bolo(activity));
        ((Spinner) activity.findViewById(R.id.SP_evento)).setSelection(1);
        activity.findViewById(R.id.LIB_calcolabolo).performClick();
        // light exercise subtracts eventosalute1 = 1 unit
        assertEquals("7.0", bolo(activity));
    }

    @Test
    public void bolusRulesCorrectionClampingAndRounding() {
        SharedPreferences prefs = guestWithDefaults();
        AM.setGlicemiaAttuale(110);
        assertEquals("0", AM.CalcolaBolo(0, 0));
        // The correction is (160 - 100)/50 = 1.2, shown as 1.0 at the default step.
        AM.setGlicemiaAttuale(160);
        assertEquals("1.0", AM.CalcolaBolo(0, 0));
        assertEquals("2.0", AM.CalcolaBolo(4, 0));
        // 10 g give 1 unit, but the correction (40 - 100)/50 = -1.2 takes the total below zero,
        // and it is clamped to 0.0.
        AM.setGlicemiaAttuale(40);
        assertEquals("0.0", AM.CalcolaBolo(0, 10));
        // 300 g plus the correction (600 - 100)/50 give 30 + 10 = 40 units, capped at 25.0.
        AM.setGlicemiaAttuale(600);
        assertEquals("25.0", AM.CalcolaBolo(0, 300));
        AM.setGlicemiaAttuale(100);
        // At step 0.1, 13 g / 10 = 1.3 is kept as is. At step 1, 17 g give 1.7, which rounds to 2
        // and is shown without decimals.
        prefs.edit().putString("risoluzioneinsulina", "0.1").commit();
        assertEquals("1.3", AM.CalcolaBolo(0, 13));
        prefs.edit().putString("risoluzioneinsulina", "1").commit();
        assertEquals("2", AM.CalcolaBolo(0, 17));
        // active insulin lowers the correction: 2 units 135 min ago leave 1 unit
        saveBolus(135, 2);
        // A correction of (250 - 100)/50 = 3 units, minus the 1 unit still active, gives 2.0.
        AM.setGlicemiaAttuale(250);
        prefs.edit().putString("risoluzioneinsulina", "0.5").commit();
        assertEquals("2.0", AM.CalcolaBolo(0, 0));
    }

    @Test
    public void bolusNeedsAReadingAndFilledBandSettings() {
        TestSupport.enterAsGuest();
        RisultatoActivity activity = open(150);
        activity.findViewById(R.id.LIB_calcolabolo).performClick();
        assertEquals(activity.getString(R.string.risultato_calcoloboloinvalido), alertMessage());
        AM.setGlicemiaPresente(false);
        activity.findViewById(R.id.LIB_calcolabolo).performClick();
        assertEquals(activity.getString(R.string.risultato_messaggioglicemiaassente), alertMessage());
    }

    @Test
    public void activeInsulinCountsLatencyThenDecays() {
        guestWithDefaults();
        saveBolus(10, 3);
        saveBolus(135, 2);
        saveBolus(300, 4);
        RisultatoActivity activity = open(120);
        activity.findViewById(R.id.B_iob).performClick();
        assertEquals("4.0 U", alertMessage());
    }

    @Test
    public void mealFlagsExcludeEachOtherAndNoteIsSaved() {
        guestWithDefaults();
        RisultatoActivity activity = open(140);
        CheckBox pre = activity.findViewById(R.id.CB_prepasto);
        CheckBox post = activity.findViewById(R.id.CB_postpasto);
        activity.findViewById(R.id.LL_prepasto).performClick();
        assertTrue(pre.isChecked());
        activity.findViewById(R.id.LL_postpasto).performClick();
        assertTrue(post.isChecked());
        assertFalse(pre.isChecked());

        activity.findViewById(R.id.LL_annota).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) note.findViewById(R.id.userInput)).setText("dopo la corsa");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) activity.findViewById(R.id.CB_annota)).isChecked());

        ((EditText) activity.findViewById(R.id.ET_carboidrati)).setText("45");
        ((EditText) activity.findViewById(R.id.ET_bolo)).setText("2.5");
        // Saving as a guest writes locally only and returns to the menu.
        activity.findViewById(R.id.LIB_salvadiario).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.risultato_salvataggio_locale_ok), ShadowToast.getTextOfLatestToast());

        Cursor row = diary();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(140, row.getInt(row.getColumnIndex("valore")));
        assertEquals("ospite", row.getString(row.getColumnIndex("modo")));
        assertEquals(0, row.getInt(row.getColumnIndex("upload")));
        // The bolus is stored in tenths, so 2.5 U becomes 25; flagpasto 2 is the post-meal flag
        // set above.
        assertEquals(25, row.getInt(row.getColumnIndex("bolo")));
        assertEquals(2, row.getInt(row.getColumnIndex("flagpasto")));
        assertEquals(45, row.getInt(row.getColumnIndex("chopasto")));
        assertEquals("dopo la corsa", row.getString(row.getColumnIndex("nota")));
    }

    @Test
    public void registeredUserOnlineSavesToServerAndDiary() throws Exception {
        registeredMario();
        server = TestSupport.startServer();
        RisultatoActivity activity = open(123);
        activity.findViewById(R.id.LIB_salvadiario).performClick();
        TestSupport.waitForStarted(activity);
        assertEquals(1, server.measures().size());
        assertEquals("123", server.measures().get(0).get("valore"));
        assertEquals("mario", server.measures().get(0).get("username"));
        Cursor row = diary();
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("upload")));
        assertEquals("registrato", row.getString(row.getColumnIndex("modo")));
    }

    @Test
    public void unconfirmedUploadIsKeptLocally() throws Exception {
        registeredMario();
        server = TestSupport.startServer();
        server.stop();
        RisultatoActivity activity = open(123);
        activity.findViewById(R.id.LIB_salvadiario).performClick();
        TestSupport.waitForStarted(activity);
        assertEquals(activity.getString(R.string.risultato_no_salvataggio_server), ShadowToast.getTextOfLatestToast());
        Cursor row = diary();
        row.moveToFirst();
        assertEquals(0, row.getInt(row.getColumnIndex("upload")));
    }

    @Test
    public void readingOutsideThresholdsWarnsAndTextsEachNumber() {
        registeredMario();
        ActivityController<RisultatoActivity> screen = start(50);
        RisultatoActivity activity = screen.get();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertTrue(toast.getText().toString().startsWith(activity.getString(R.string.risultato_sottosoglia)));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("3337654321", sms.getDestinationAddress());
        assertEquals("Mario Rossi (mario) glicemia sotto la soglia di 70 mg/dL, valore 50 mg/dL", sms.getText());
        // coming back to the screen does not text the numbers again
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Pausing and resuming runs the resume path again without recreating the screen.
        screen.pause().resume();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // With mmol/L units, 200 mg/dL shows as 11.1 and the upper threshold as 10.0, both
        // consistent with a factor of about 18.
        AM.getPreferences().edit().putString("unitamisura", "mol").putString("unita_misura", "mol").commit();
        activity = open(200);
        assertEquals("11.1", ((TextView) activity.findViewById(R.id.TV_glicemia)).getText().toString());
        sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("Mario Rossi (mario) glicemia sopra la soglia di 10.0 mmol/L, valore 11.1 mmol/L", sms.getText());
    }

    @Test
    public void neonatalUseScalesTheReading() {
        // With neonatal use on, a reading of 100 is shown as 120.
        guestWithDefaults().edit().putString("usoneonatale", "true").commit();
        RisultatoActivity activity = open(100);
        assertEquals("120", ((TextView) activity.findViewById(R.id.TV_glicemia)).getText().toString());
    }

    @Test
    public void shareOpensSmsAndBackAsksFirst() {
        guestWithDefaults();
        RisultatoActivity activity = open(150);
        ((EditText) activity.findViewById(R.id.ET_carboidrati)).setText("30");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("Glicemia: 150 mg/dL\nBolo:  U\nIOB: 0.0 U\nCHO: 30 g\n", sms.getStringExtra("sms_body"));

        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
