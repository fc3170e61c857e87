/*
 * Robolectric tests of downloading stored readings from two kinds of Bluetooth meter. Each test
 * opens DownloadDataActivity with the meter's device in its extra, the way the scan service does.
 * BluetoothMeters then answers, and the test checks which screen starts next and which rows land
 * in table misurazioni, newest first. The last test checks the byte layout of a serial-meter
 * request with no Bluetooth at all.
 */
package com.brarevia.tdcheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.CheckBox;

import com.brarevia.tdcheck.BGDevice.BGDevice;
import com.brarevia.tdcheck.BGDevice.BGDeviceMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import stubs.BluetoothMeters;
import stubs.BluetoothMeters.Reading;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDownloadTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Rounds down to the whole minute so a later call gives the same value as the stored
     * timestamp; e.g. at 10:17:43.250 with 2 it gives 10:15:00.000.
     */
    private static long minutesAgo(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Opens the download screen for the meter as the scan service does, and lets the meter answer. */
    private DownloadDataActivity download(BluetoothMeters.Meter meter) {
        // BleUtil.isBLESupported reads this feature from the shadow package manager.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = new Intent(app, DownloadDataActivity.class).putExtra(DownloadDataActivity.EXTRA_BLUETOOTH_DEVICE, meter.device);
        DownloadDataActivity activity = Robolectric.buildActivity(DownloadDataActivity.class, intent).setup().get();
        // The meter starts answering only after the activity is set up.
        meter.connect();
        return activity;
    }

    private static Cursor diary() {
        // Sorted newest first by column data, so moveToFirst lands on the latest stored row.
        return new MioDB(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("misurazioni", null, null, null, null, null, "data DESC");
    }

    @Test
    public void serialMeterReadingsAreDownloadedAndTheNewestOpensTheResult() {
        TestSupport.enterAsGuest();
        BluetoothMeters.Serial meter = new BluetoothMeters.Serial("TAIDOC TD4279", "00:11:22:33:44:55",
                new Reading(132, minutesAgo(2), 1), new Reading(95, minutesAgo(60 * 24), 0), new Reading(150, minutesAgo(3 * 60 * 24), 2));
        DownloadDataActivity activity = download(meter);

        // The newest reading, two minutes old with flag 1, is expected to open the result screen
        // as BeforeMeal instead of being stored.
        Intent result = TestSupport.waitForStarted(activity);
        assertEquals(RisultatoActivity.class.getName(), result.getComponent().getClassName());
        BGDeviceMeasure newest = result.getParcelableExtra("deviceMeasure");
        assertEquals(132, newest.GetBloodGlucose());
        assertEquals(BGDeviceMeasure.MeasureType.BeforeMeal, newest.GetMeasureType());
        // The download must also turn the meter off and finish the activity.
        TestSupport.waitFor(() -> meter.turnedOff && activity.isFinishing());

        Cursor rows = diary();
        // Only the two older readings are stored. Column 2 holds the value, column 4 the time and
        // column 9 the Reading's third argument (2 for the 150 reading).
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(95, rows.getInt(2));
        assertEquals(minutesAgo(60 * 24), rows.getLong(4));
        rows.moveToNext();
        assertEquals(150, rows.getInt(2));
        assertEquals(2, rows.getInt(9));

        RisultatoActivity risultato = Robolectric.buildActivity(RisultatoActivity.class, result).setup().get();
        // The result screen ticks its before-meal box for a BeforeMeal measure.
        assertTrue(((CheckBox) risultato.findViewById(R.id.CB_prepasto)).isChecked());
        assertEquals("132", AppManager.getInstance().getGlicemiaAttualeMg());
    }

    @Test
    public void glucoseProfileMeterRecordsAreSavedAndDeleted() {
        TestSupport.enterAsGuest();
        BluetoothMeters.GlucoseProfile meter = new BluetoothMeters.GlucoseProfile("OGcare 1", "66:77:88:99:AA:BB",
                new Reading(123, minutesAgo(30), 0), new Reading(300, minutesAgo(60 * 24), 2));
        DownloadDataActivity activity = download(meter);

        Intent next = TestSupport.waitForStarted(activity);
        // This meter kind returns to the menu instead of a result screen, and both readings are
        // stored.
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The meter's record list empties, so the download deletes what it has read.
        TestSupport.waitFor(() -> meter.readings.isEmpty());
        Cursor rows = diary();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(123, rows.getInt(2));
        rows.moveToNext();
        assertEquals(300, rows.getInt(2));
        assertEquals(2, rows.getInt(9));
    }

    @Test
    public void readingsAlreadyInTheDiaryOrBelowTenAreDropped() {
        TestSupport.enterAsGuest();
        // The diary already holds 140 from five minutes ago, the same as the meter's first
        // reading.
        TestSupport.saveReading(140, minutesAgo(5), 0, 0);
        BluetoothMeters.Serial meter = new BluetoothMeters.Serial("FORA GD40", "00:11:22:33:44:66",
                new Reading(140, minutesAgo(5), 0), new Reading(5, minutesAgo(60), 0), new Reading(110, minutesAgo(120), 0));
        DownloadDataActivity activity = download(meter);

        Intent result = TestSupport.waitForStarted(activity);
        assertEquals(RisultatoActivity.class.getName(), result.getComponent().getClassName());
        // 140 is dropped as a duplicate and 5 as below ten, so 110 opens the result without being
        // stored and the diary keeps its single earlier row.
        assertEquals("110", result.getStringExtra("ris"));
        assertEquals(1, diary().getCount());
    }

    @Test
    public void measureRequestsCarryTheIndexLowByteFirst() {
        BGDevice meter = new BGDevice(null);
        // Bytes 2 and 3 hold the index low byte first: 26 is 0x001A, giving 1A 00, and 300 is
        // 0x012C, giving 2C 01.
        assertArrayEquals(new byte[] { 0x1A, 0x00 }, Arrays.copyOfRange(meter.AskMeasureChunkWithIndex(26, 1), 2, 4));
        assertArrayEquals(new byte[] { 0x2C, 0x01 }, Arrays.copyOfRange(meter.AskMeasureChunkWithIndex(300, 1), 2, 4));
    }
}
