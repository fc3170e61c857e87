/*
 * Robolectric tests of BluetoothScanService's LE scan as the app moves between foreground and
 * background. The first test enters as guest, checks that the menu starts the service, then feeds
 * advertisements to every registered scan callback and watches which activity the service starts.
 * The scan is expected to stop in the background, restart once in the foreground, ignore some
 * devices and stop after opening a download. The second test runs the service first without BLE,
 * then checks that a destroyed service leaves no callback even when the app returns.
 */
package com.brarevia.tdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns a scan result for a shadow device with that name and address, with an advertisement
     * the platform parser reads, at -60 dBm and the current time.
     */
    private static ScanResult advertising(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // flags, then the complete local name
        byte[] bytes = new byte[5 + name.length()];
        // Each advertising structure is length, type, data: length 2, type 1 for flags, value 6.
        bytes[0] = 2;
        bytes[1] = 1;
        bytes[2] = 6;
        // The length counts the type byte plus the name, e.g. 5 for a four-letter name, and type 9
        // is the complete local name. The name must use single-byte characters, since the array is
        // sized by name.length().
        bytes[3] = (byte) (name.length() + 1);
        bytes[4] = 9;
        System.arraycopy(name.getBytes(), 0, bytes, 5, name.length());
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** The radio finds a device: returns what the service started within a second, if anything. */
    private Intent found(ShadowBluetoothLeScanner scanner, String name, String address) throws InterruptedException {
        // Every registered callback gets the result; with none registered nothing happens and null
        // comes back.
        for (ScanCallback callback : scanner.getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertising(name, address));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, a real one-second sleep passes before the next started activity is read,
        // so only what the service starts in that time counts.
        Thread.sleep(1000);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void scanFollowsTheAppAndOpensTheDownloadForAllowedMeters() throws Exception {
        // Location permission and the BLE feature are granted up front, and the guest button leads
        // on to the menu.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.Bospite).performClick();
        main.pause().stop();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        // Starting the menu is expected to start the scan service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothScanService.class.getName(), service.getComponent().getClassName());
        // Clears the activities started so far so found() sees only what the service starts.
        shadowOf(app).clearNextStartedActivities();

        // The service is created and started by hand, with flags 0 and start id 1.
        Robolectric.buildService(BluetoothScanService.class, service).create().startCommand(0, 1);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Waits until the scan has registered its callback.
        TestSupport.waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        // The first sighting is expected to start nothing at this point.
        assertNull(found(scanner, "TAIDOC TD4279", "00:11:22:33:44:55"));

        // the app goes to the background and back: the scan stops and starts again
        menu.pause().stop();
        // The background stops the scan, and the return to the foreground registers exactly one
        // callback, not a second.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        menu.start().resume();
        assertEquals(1, scanner.getScanCallbacks().size());
        assertNull(found(scanner, "TAIDOC TD4279", "00:11:22:33:44:55"));

        // After five seconds of main-looper time, a device with another name starts nothing. The
        // glucose-profile meter then opens the download with its device in the extra, and the scan
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(found(scanner, "Telefono", "00:11:22:33:44:77"));
        Intent download = found(scanner, "OGcare 1", "00:11:22:33:44:66");
        assertEquals(DownloadDataActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("00:11:22:33:44:66", ((BluetoothDevice) download.getParcelableExtra(DownloadDataActivity.EXTRA_BLUETOOTH_DEVICE)).getAddress());
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void theScanServiceOutlivesAPhoneWithoutBleAndScansNoMoreOnceDestroyed() throws Exception {
        // without Bluetooth LE the service sets up no scanner, and the app still comes and goes
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.Bospite).performClick();
        main.pause().stop();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BluetoothScanService.class, service).create().startCommand(0, 1);
        // The real half-second wait gives the service time to start before the lifecycle steps.
        Thread.sleep(500);
        // The app goes to the background and back, then the menu is destroyed, all with no
        // scanner; the test only needs nothing to throw.
        menu.pause().stop().restart().resume();
        menu.pause().stop().destroy();

        // Now with BLE, a new menu and a new service instance are built, and their scan registers
        // a callback.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        ServiceController<BluetoothScanService> scan =
                Robolectric.buildService(BluetoothScanService.class, service).create().startCommand(0, 1);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        TestSupport.waitFor(() -> !scanner.getScanCallbacks().isEmpty());

        // Destroying the service removes its callback, and a later return to the foreground does
        // not start a scan again.
        scan.destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        menu.pause().stop().restart().resume();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
