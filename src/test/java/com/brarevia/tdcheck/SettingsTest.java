/*
 * Drives the settings screen under Robolectric as a user would: each test logs in, builds
 * ImpostazioniActivity, opens a sub-screen by clicking its row, edits one preference through its
 * dialog, then checks the alert raised, if any, and the value left in the shared preferences. In
 * each edit, tap opens the dialog, type, setTime or interval fills it, and confirm presses its
 * positive button and reports any new alert. Login state and preset values must be written before
 * openSettings, because the activity is built from them.
 */
package com.brarevia.tdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ImpostazioniActivity activity;
    /**
     * Assertions read stored values here, and a test that writes unitamisura through it changes
     * how later dialogs read their input.
     */
    private SharedPreferences prefs;

    private void openSettings() {
        activity = Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
        prefs = AppManager.getInstance().getPreferences();
    }

    private void openAsGuest() {
        TestSupport.enterAsGuest();
        openSettings();
    }

    /** Taps the preference of the shown screen as a user would tap its row. */
    private void tap(String key) {
        // The screen shown now changes when a sub-screen opens, so a key is found only if its row
        // is on the current screen; a key with no row clicks nothing and fails nothing.
        PreferenceScreen screen = activity.fragment.getPreferenceScreen();
        ListView list = (ListView) activity.fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey()))
                screen.onItemClick(list, null, i, i);
        // Drains the main looper so any dialog or screen change caused by the click is in place
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the open dialog; returns the message of the alert it raised, or null. */
    private String confirm() {
        // After the click, a grown count means a new alert was raised; an unchanged one means the
        // dialog closed with the value accepted.
        int shown = ShadowDialog.getShownDialogs().size();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getShownDialogs().size() == shown)
            return null;
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String type(String key, String text) {
        tap(key);
        ((EditTextPreference) activity.fragment.findPreference(key)).getEditText().setText(text);
        return confirm();
    }

    private String setTime(String key, int hour, int minute) {
        tap(key);
        CustomTimePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CustomTimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        return confirm();
    }

    /**
     * Depth-first search that returns the first view of the type, the starting view included, or
     * null when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void rootOpensEachSectionAndBackReturns() {
        openAsGuest();
        PreferenceScreen root = activity.fragment.root;
        // The root holds 7 entries; adding or removing a top-level entry breaks this count.
        assertEquals(7, root.getPreferenceCount());
        tap("setsoglieallarmiprefscreen");
        assertSame(activity.fragment.soglieAllarmePrefScreen, activity.fragment.getPreferenceScreen());
        assertEquals(text(R.string.impostazioni_soglieallarmi), activity.getTitle().toString());
        // Back from a sub-screen returns to the root and restores the root title instead of
        // finishing the activity.
        activity.onBackPressed();
        assertSame(root, activity.fragment.getPreferenceScreen());
        assertEquals(text(R.string.impostazioni_titolo), activity.getTitle().toString());
        tap("seteventisaluteprefscreen");
        assertSame(activity.fragment.eventiSalutePrefScreen, activity.fragment.getPreferenceScreen());
        activity.onBackPressed();
        // The first back leaves the health-events screen; the second, pressed on the root,
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thresholdsAreCheckedAndStoredInMg() {
        openAsGuest();
        tap("setsoglieallarmiprefscreen");
        assertNull(type("sogliaipoglicemia", "65"));
        assertEquals("65", prefs.getString("sogliaipoglicemia", null));

        // The low threshold may not reach the high one, still 180 here, and the high one may not
        // fall below the low one's 65, as the 60 case shows; each refusal keeps the stored value.
        assertEquals(text(R.string.impostazioni_sogliatroppoalta), type("sogliaipoglicemia", "180"));
        // Empty input is invalid, and values past the fixed bounds get their own messages: 30 is
        // too low, 500 too high.
        assertEquals(text(R.string.impostazioni_inputnonvalido), type("sogliaipoglicemia", ""));
        assertEquals(text(R.string.impostazioni_valorebasso), type("sogliaipoglicemia", "30"));
        assertEquals("65", prefs.getString("sogliaipoglicemia", null));
        assertEquals(text(R.string.impostazioni_sogliatroppobassa), type("sogliaiperglicemia", "60"));
        assertEquals(text(R.string.impostazioni_valorealto), type("sogliaiperglicemia", "500"));
        assertEquals("180", prefs.getString("sogliaiperglicemia", null));

        prefs.edit().putString("unitamisura", "mol").commit();
        // With the unit set to mol the dialog reads mmol/L but stores mg/dL: 10.5 becomes the
        // string 189 (10.5 × 18), while the summary keeps the typed 10.5 mmol/L.
        assertNull(type("sogliaiperglicemia", "10.5"));
        assertEquals("189", prefs.getString("sogliaiperglicemia", null));
        assertEquals("10.5 mmol/L", activity.fragment.findPreference("sogliaiperglicemia").getSummary().toString());
        // A lone dot is refused as invalid instead of being parsed, and 189 stays stored.
        assertEquals(text(R.string.impostazioni_inputnonvalido), type("sogliaiperglicemia", "."));
        assertEquals("189", prefs.getString("sogliaiperglicemia", null));
    }

    @Test
    public void bandStartMustLieBetweenItsNeighbours() {
        openAsGuest();
        tap("setfasceorarieprefscreen");
        // Times are stored as H:MM text; band 3 takes 11:00 but refuses 13:00 with the
        // invalid-time message, keeping 11:00.
        assertNull(setTime("fascia 3", 11, 0));
        assertEquals("11:00", prefs.getString("fascia 3", null));
        assertEquals(text(R.string.impostazioni_tempononvalido), setTime("fascia 3", 13, 0));
        assertEquals("11:00", prefs.getString("fascia 3", null));
        // band 1 follows the last band (22:00) and precedes band 2 (8:00)
        assertNull(setTime("fascia 1", 23, 30));
        assertEquals("23:30", prefs.getString("fascia 1", null));
    }

    @Test
    public void bandsCanBeAddedAndRemovedWhenNotSeven() {
        TestSupport.enterAsGuest();
        // The band count is written before the activity is built, so the band screens start from
        // three bands.
        AppManager.getInstance().getPreferences().edit().putInt("fasce", 3).commit();
        openSettings();
        tap("setfasceorarieprefscreen");
        // Adding raises the count to 4, gives band 4 a start time of 10:00 and appends an entry
        // for it, keyed with its number, to the sensitivity and ratio screens.
        tap("aggiungifasciaoraria");
        assertEquals(4, prefs.getInt("fasce", 0));
        assertEquals("10:00", prefs.getString("fascia 4", null));
        assertEquals(4, activity.fragment.rapportoCHOPrefScreen.getPreferenceCount());
        assertEquals("sensibilitainsulina 4", activity.fragment.sensibilitaInsulinicaPrefScreen.getPreference(3).getKey());
        assertEquals("rapportochoinsulina 4", activity.fragment.rapportoCHOPrefScreen.getPreference(3).getKey());
        tap("rimuovifasciaoraria");
        tap("rimuovifasciaoraria");
        // Three removals bring the count from 4 to 1; the remaining band's start time is then
        // disabled, and a further removal leaves the count at 1.
        tap("rimuovifasciaoraria");
        assertEquals(1, prefs.getInt("fasce", 0));
        assertFalse(activity.fragment.findPreference("fascia 1").isEnabled());
        tap("rimuovifasciaoraria");
        assertEquals(1, prefs.getInt("fasce", 0));
    }

    @Test
    public void sensitivityAndRatioAreCheckedPerBand() {
        openAsGuest();
        // In mol units sensitivity is typed in mmol/L and stored in mg/dL, 2.5 as 45; 20 is
        // refused as too high and 45 stays.
        prefs.edit().putString("unitamisura", "mol").commit();
        tap("setsensibilitainsulinicaprefscreen");
        assertNull(type("sensibilitainsulina 2", "2.5"));
        assertEquals("45", prefs.getString("sensibilitainsulina 2", null));
        assertEquals(text(R.string.impostazioni_valorealto), type("sensibilitainsulina 2", "20"));
        assertEquals("45", prefs.getString("sensibilitainsulina 2", null));
        // Back to the root, since tap only finds rows on the screen shown.
        activity.onBackPressed();

        tap("setrapportochoinsulinaprefscreen");
        // The ratio is not converted despite the mol unit and is stored as a plain number, so 012
        // becomes 12; 0 is refused as too low.
        assertNull(type("rapportochoinsulina 1", "012"));
        assertEquals("12", prefs.getString("rapportochoinsulina 1", null));
        assertEquals("12 " + text(R.string.impostazioni_rapportoinsulinachosummary),
                activity.fragment.findPreference("rapportochoinsulina 1").getSummary().toString());
        assertEquals(text(R.string.impostazioni_valorebasso), type("rapportochoinsulina 1", "0"));
        assertEquals("12", prefs.getString("rapportochoinsulina 1", null));
    }

    private String interval(String key, String min, String max) {
        tap(key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.targetmin)).setText(min);
        ((EditText) dialog.findViewById(R.id.targetmax)).setText(max);
        return confirm();
    }

    @Test
    public void targetRangeIsStoredAsMinMax() {
        openAsGuest();
        tap("settargetglicemicoprefscreen");
        assertNull(interval("targetglicemia 1", "90", "140"));
        // A range is stored as one min-max string; min above max and an empty field are invalid,
        // and a minimum of 40 is out of range, each leaving 90-140 stored.
        assertEquals("90-140", prefs.getString("targetglicemia 1", null));
        assertEquals(text(R.string.impostazioni_inputnonvalido), interval("targetglicemia 1", "140", "90"));
        assertEquals(text(R.string.impostazioni_inputnonvalido), interval("targetglicemia 1", "", "90"));
        assertEquals(text(R.string.impostazioni_valorifuorirange), interval("targetglicemia 1", "40", "140"));
        assertEquals("90-140", prefs.getString("targetglicemia 1", null));
        prefs.edit().putString("unitamisura", "mol").commit();
        assertEquals(text(R.string.impostazioni_inputnonvalido), interval("targetglicemia 1", ".", "8"));
        assertEquals("90-140", prefs.getString("targetglicemia 1", null));
    }

    @Test
    public void actionTimeMustExceedLatency() {
        openAsGuest();
        tap("setinsulinaattivaprefscreen");
        // Action time starts at 4:00 and must exceed the latency: 0:20 is refused and 4:00 stays;
        // with action time at 3:00, a latency of 3:00 is refused and 0:45 accepted.
        assertEquals(text(R.string.impostazioni_latenzaazionenonvalidi), setTime("tempodiazione", 0, 20));
        assertEquals("4:00", prefs.getString("tempodiazione", null));
        assertNull(setTime("tempodiazione", 3, 0));
        assertEquals("3:00", prefs.getString("tempodiazione", null));
        assertEquals(text(R.string.impostazioni_latenzaazionenonvalidi), setTime("tempodilatenza", 3, 0));
        assertNull(setTime("tempodilatenza", 0, 45));
        assertEquals("0:45", prefs.getString("tempodilatenza", null));
    }

    @Test
    public void healthEventsTakeDecimalUnitsInRange() {
        openAsGuest();
        tap("seteventisaluteprefscreen");
        // A comma decimal is accepted and stored with a dot, 1,5 as 1.5; the summary joins the
        // event's text, the value and the subtracted-units text.
        assertNull(type("eventosalute1", "1,5"));
        assertEquals("1.5", prefs.getString("eventosalute1", null));
        assertEquals(text(R.string.impostazioni_eventosalute1_iniziosummary) + " - 1.5 " + text(R.string.impostazioni_unitasottratte),
                activity.fragment.findPreference("eventosalute1").getSummary().toString());
        // 11 units is too high, and like empty input leaves event 4's stored 0 unchanged.
        assertEquals(text(R.string.impostazioni_valorealto), type("eventosalute4", "11"));
        assertEquals("0", prefs.getString("eventosalute4", null));
        assertEquals(text(R.string.impostazioni_inputnonvalido), type("eventosalute4", ""));
        assertEquals("0", prefs.getString("eventosalute4", null));
    }

    @Test
    public void registeredUserSeesDisabledSettingsInOwnFile() {
        TestSupport.enterAsGuest();
        AppManager.getInstance().setUserName("mario");
        // The user name and ospite set to 0 before the activity is built make the screen open for
        // that user, with a low threshold of 75 already written through AppManager.
        AppManager.getInstance().getPreferences().edit().putInt("ospite", 0).putString("sogliaipoglicemia", "75").commit();
        openSettings();
        tap("setsoglieallarmiprefscreen");
        // For this user the threshold entry is disabled, and the fragment's preferences are the
        // file named after the user, which holds that 75.
        assertFalse(activity.fragment.findPreference("sogliaipoglicemia").isEnabled());
        assertEquals("mario", activity.fragment.getPreferenceManager().getSharedPreferencesName());
        assertEquals("75", activity.fragment.getPreferenceManager().getSharedPreferences().getString("sogliaipoglicemia", null));
    }
}
