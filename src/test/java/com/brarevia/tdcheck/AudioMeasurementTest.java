/*
 * Robolectric tests that run an audio-jack measurement from the menu to its last screen. A guest
 * enters and the menu's measurement button opens the pre-measurement screen. An AudioJackMeter
 * built from the given codes is plugged in, and the measurement screen then starts either the
 * result screen or the error screen. Each case checks that intent and, for errors, the message
 * ErroreActivity builds from the "ris" code. Timeout cases advance the main looper's clock instead
 * of waiting real time.
 */
package com.brarevia.tdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarevia.tdcheck.BGDevice.BGDeviceMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.AudioJackMeter;

@RunWith(RobolectricTestRunner.class)
public class AudioMeasurementTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MisurazioneActivity misurazione;

    /**
     * Broadcasts a headset plug change (state 1 plugged, 0 unplugged) and idles the main looper so
     * registered receivers run before the caller continues.
     */
    private static void plug(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the menu's measurement button to the measurement screen, with the meter plugged in. */
    private void startMeasurement(boolean controlSolution, int... codes) throws Exception {
        TestSupport.enterAsGuest();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.LIB_misurazione).performClick();
        ActivityController<PreMisurazioneActivity> pre =
                Robolectric.buildActivity(PreMisurazioneActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        ((CheckBox) pre.get().findViewById(R.id.CBcontrollo_premis)).setChecked(controlSolution);
        // Attached before the plug event is delivered, carrying the codes for this run.
        new AudioJackMeter(codes).plugIn(app);
        // Android hands a receiver registered by an activity that activity as its context
        pre.get().receiver.onReceive(pre.get(), new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The plug event is expected to start the measurement screen; its intent is kept to build
        // that activity.
        Intent next = shadowOf(pre.get()).getNextStartedActivity();
        // Pausing is expected to finish the pre-measurement screen, leaving the measurement screen
        // alone.
        pre.pause();
        assertTrue(pre.get().isFinishing());
        misurazione = Robolectric.buildActivity(MisurazioneActivity.class, next).setup().get();
    }

    private Intent measure(boolean controlSolution, int... codes) throws Exception {
        startMeasurement(controlSolution, codes);
        // Returns whichever activity the measurement screen starts next, either the result or the
        // error screen.
        return TestSupport.waitForStarted(misurazione);
    }

    private static String errorShown(Intent intent) {
        // Fails at once if the measurement led anywhere other than the error screen.
        assertEquals(ErroreActivity.class.getName(), intent.getComponent().getClassName());
        ErroreActivity errore = Robolectric.buildActivity(ErroreActivity.class, intent).setup().get();
        return ((TextView) errore.findViewById(R.id.TVerrore)).getText().toString();
    }

    @Test
    public void readingFromTheMeterReachesTheResultScreen() throws Exception {
        // The last code, 123, is expected as the reading: the "ris" string, a Generic measure type
        // and AppManager's current value.
        Intent result = measure(false, 2012, 1012, 1013, 123);
        assertEquals(RisultatoActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("123", result.getStringExtra("ris"));
        assertEquals(BGDeviceMeasure.MeasureType.Generic, ((BGDeviceMeasure) result.getParcelableExtra("deviceMeasure")).GetMeasureType());
        assertEquals("123", AppManager.getInstance().getGlicemiaAttualeMg());
        // The in-progress label is still shown on the measurement screen after it hands over.
        assertEquals(app.getString(R.string.misurazione_incorso), ((TextView) misurazione.findViewById(R.id.TVmisurazioneincorso)).getText().toString());

        RisultatoActivity risultato = Robolectric.buildActivity(RisultatoActivity.class, result).setup().get();
        assertEquals("123", ((TextView) risultato.findViewById(R.id.TV_glicemia)).getText().toString());
    }

    @Test
    public void meterCodesEndingInErrorsAreExplained() throws Exception {
        // Each line runs a full measurement, and its last code picks ErroreActivity's message:
        // 1011 is the strip error, 1014 the measurement error, 700 falls in the 550 to 800 high
        // band, and 15 is at or below the low limit of 20.
        assertEquals(app.getString(R.string.errore_striscia), errorShown(measure(false, 2015, 1011)));
        assertEquals(app.getString(R.string.errore_misurazione), errorShown(measure(false, 2012, 977, 1013, 1014)));
        assertEquals(app.getString(R.string.errore_valore_alto), errorShown(measure(false, 2012, 1012, 1013, 700)));
        assertEquals(app.getString(R.string.errore_valore_basso), errorShown(measure(false, 2012, 1012, 1013, 15)));
    }

    @Test
    public void controlSolutionResultIsNotAReading() throws Exception {
        // These are the same codes as the good reading, but with the control-solution box checked
        // the 123 lands on the error screen, inside the text.
        assertEquals(app.getString(R.string.errore_soluzione_controllo, "123"), errorShown(measure(true, 2012, 1012, 1013, 123)));
    }

    @Test
    public void noStartCodeWithinSixSecondsGives9999() throws Exception {
        // With no codes at all, the measurement is expected to end with 9999, the no-signal
        // message.
        Intent error = measure(false);
        assertEquals("9999", error.getStringExtra("ris"));
        assertEquals(app.getString(R.string.errore_nessun_segnale), errorShown(error));
    }

    @Test
    public void powerToneEndingFirstGives10000() throws Exception {
        startMeasurement(false, 2012);
        // Polls until strip_inserita is set, so the clock below moves only after that flag has
        // been set.
        TestSupport.waitFor(() -> misurazione.strip_inserita);
        // Two more seconds of looper time with no further code are expected to end the measurement
        // with 10000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent error = shadowOf(misurazione).getNextStartedActivity();
        assertEquals("10000", error.getStringExtra("ris"));
        assertEquals(app.getString(R.string.errore_tempo_scaduto), errorShown(error));
    }

    @Test
    public void unpluggingEndsTheMeasurement() throws Exception {
        startMeasurement(false, 2012);
        TestSupport.waitFor(() -> misurazione.strip_inserita);
        // An unplug broadcast during the measurement is expected to finish the screen.
        plug(0);
        assertTrue(misurazione.isFinishing());
    }
}
