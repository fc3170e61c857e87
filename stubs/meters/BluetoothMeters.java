// Stand-ins for the Bluetooth glucose meters, devices these machines lack. Each one holds a list of
// readings, newest first as the meters store them, and answers the app's writes through
// Robolectric's Bluetooth shadows the way its kind of meter does:
// - Serial: the serial-protocol meter of BGDevice (frames START, command, four data bytes, STOP,
//   checksum): the count (two storage indexes per reading), each reading's time chunk and result
//   chunk, turn-off.
// - GlucoseProfile: a meter of the Bluetooth Glucose profile read by OGDevice: the record count on
//   the record access control point, every record as a measurement notification, delete.
// A meter sends on a characteristic only after the app has enabled it through its descriptor.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.brarevia.tdcheck.BGDevice.BGDeviceUuidInfo;
import com.brarevia.tdcheck.BGDevice.OGDeviceUuidInfo;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothMeters {

    /** A stored reading: mg/dL, when, and meal type (0 none, 1 before, 2 after the meal). */
    public static class Reading {
        final int value;
        final Calendar time = Calendar.getInstance();
        final int meal;

        public Reading(int value, long millis, int meal) {
            this.value = value;
            this.time.setTimeInMillis(millis);
            this.meal = meal;
        }
    }

    public abstract static class Meter extends BluetoothGattCallback {
        public final BluetoothDevice device;
        public final List<Reading> readings;
        private final Set<BluetoothGattCharacteristic> enabled = new HashSet<>();
        private BluetoothGattCallback app;
        private BluetoothGatt gatt;

        Meter(String name, String address, Reading... readings) {
            device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName(name);
            this.readings = new ArrayList<>(Arrays.asList(readings));
        }

        abstract List<BluetoothGattService> services();

        /** Answers a value the app wrote on one of the meter's characteristics. */
        abstract void received(BluetoothGattCharacteristic characteristic, byte[] value);

        /** Accepts the GATT connection the app opened to this device. */
        public void connect() {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            gatt = gatts.get(gatts.size() - 1);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            for (BluetoothGattService service : services()) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                    shadow.allowCharacteristicNotification(characteristic);
            }
            shadow.notifyConnection(device.getAddress());
        }

        static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(OGDeviceUuidInfo.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            configuration.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(configuration);
            service.addCharacteristic(characteristic);
            return characteristic;
        }

        void send(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!enabled.contains(characteristic))
                return;
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            // The app sees the write acknowledged first, and any reply reaches its callback
            // synchronously within this same call, whereas Android delivers a real meter's
            // notifications later on a Bluetooth callback thread.
            received(characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
                enabled.add(descriptor.getCharacteristic());
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }
    }

    public static class Serial extends Meter {
        static final byte START = 0x51, STOP = (byte) 0xA3;
        static final byte COUNT = 43, TIME = 37, RESULT = 38, TURN_OFF = 80, CLEAR = 82;
        public boolean turnedOff;
        private final BluetoothGattCharacteristic communications;
        private final BluetoothGattService service = new BluetoothGattService(BGDeviceUuidInfo.SERVICE_COMMUNICATIONS, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        public Serial(String name, String address, Reading... readings) {
            super(name, address, readings);
            communications = characteristic(service, BGDeviceUuidInfo.CHAR_COMMUNICATIONS,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }

        @Override
        List<BluetoothGattService> services() {
            return Arrays.asList(service);
        }

        static byte checksum(byte[] frame, int length) {
            byte sum = 0;
            for (int i = 0; i < length; i++)
                sum += frame[i];
            return sum;
        }

        @Override
        void received(BluetoothGattCharacteristic characteristic, byte[] frame) {
            if (frame.length != 8 || frame[0] != START || frame[6] != STOP || frame[7] != checksum(frame, 7))
                return;
            int index = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
            byte[] data = new byte[4];
            Reading reading = index / 2 < readings.size() ? readings.get(index / 2) : null;
            switch (frame[1]) {
                case COUNT:
                    data[0] = (byte) (2 * readings.size());
                    data[1] = (byte) ((2 * readings.size()) >> 8);
                    break;
                case TIME: {
                    if (reading == null)
                        return;
                    Calendar t = reading.time;
                    int date = (t.get(Calendar.YEAR) - 2000) << 9 | (t.get(Calendar.MONTH) + 1) << 5 | t.get(Calendar.DAY_OF_MONTH);
                    data = new byte[] { (byte) date, (byte) (date >> 8), (byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.HOUR_OF_DAY) };
                    break;
                }
                case RESULT:
                    if (reading == null)
                        return;
                    data = new byte[] { (byte) reading.value, (byte) (reading.value >> 8), 0, (byte) (reading.meal << 6) };
                    break;
                case TURN_OFF:
                    turnedOff = true;
                    break;
                case CLEAR:
                    readings.clear();
                    break;
                default:
                    return;
            }
            byte[] answer = new byte[] { START, frame[1], data[0], data[1], data[2], data[3], STOP, 0 };
            answer[7] = checksum(answer, 7);
            send(communications, answer);
        }
    }

    public static class GlucoseProfile extends Meter {
        static final byte REPORT_RECORDS = 1, DELETE_RECORDS = 2, REPORT_COUNT = 4, COUNT_RESPONSE = 5, RESPONSE_CODE = 6;
        static final byte ALL_RECORDS = 1, SUCCESS = 1;
        private final BluetoothGattService service = new BluetoothGattService(OGDeviceUuidInfo.GLUCOSE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        private final BluetoothGattCharacteristic measurement, controlPoint;

        public GlucoseProfile(String name, String address, Reading... readings) {
            super(name, address, readings);
            measurement = characteristic(service, OGDeviceUuidInfo.MEASUREMENT_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            controlPoint = characteristic(service, OGDeviceUuidInfo.ACCESS_CONTROL_POINT_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        }

        @Override
        List<BluetoothGattService> services() {
            return Arrays.asList(service);
        }

        @Override
        void received(BluetoothGattCharacteristic characteristic, byte[] command) {
            // Only the all-records operator is served, and any other opcode or operator gets no
            // reply at all, whereas a glucose-profile meter answers such requests on the control
            // point with an error response code.
            if (characteristic != controlPoint || command.length < 2 || command[1] != ALL_RECORDS)
                return;
            switch (command[0]) {
                case REPORT_COUNT:
                    send(controlPoint, new byte[] { COUNT_RESPONSE, 0, (byte) readings.size(), (byte) (readings.size() >> 8) });
                    break;
                case REPORT_RECORDS:
                    for (int i = 0; i < readings.size(); i++)
                        send(measurement, record(i + 1, readings.get(i)));
                    send(controlPoint, new byte[] { RESPONSE_CODE, 0, REPORT_RECORDS, SUCCESS });
                    break;
                case DELETE_RECORDS:
                    readings.clear();
                    send(controlPoint, new byte[] { RESPONSE_CODE, 0, DELETE_RECORDS, SUCCESS });
                    break;
                default:
                    break;
            }
        }

        /**
         * Flags, sequence number, base time, time offset, concentration as an SFLOAT in kg/L (an
         * 8-bit mantissa, exponent -5, -4 or -3: mg/dL 1, 10 or 100) and type and sample location
         * (capillary whole blood, finger). Readings with a meal type carry the meal flags.
         */
        static byte[] record(int sequence, Reading reading) {
            Calendar t = reading.time;
            byte flags = reading.meal == 1 ? (byte) 0x5B : reading.meal == 2 ? (byte) 0x9B : 0x03;
            int exponent = 0xB, mantissa = reading.value;
            // The concentration keeps only an 8-bit mantissa, unlike the 12-bit one of a real
            // SFLOAT, so values above 255 lose digits: 256 becomes mantissa 25 with exponent -4,
            // read back as 250 mg/dL.
            while (mantissa > 255) {
                mantissa /= 10;
                exponent++;
            }
            return new byte[] { flags, (byte) sequence, (byte) (sequence >> 8),
                    (byte) t.get(Calendar.YEAR), (byte) (t.get(Calendar.YEAR) >> 8), (byte) (t.get(Calendar.MONTH) + 1),
                    (byte) t.get(Calendar.DAY_OF_MONTH), (byte) t.get(Calendar.HOUR_OF_DAY), (byte) t.get(Calendar.MINUTE),
                    (byte) t.get(Calendar.SECOND), 0, 0, (byte) mantissa, (byte) (exponent << 4), 0x11 };
        }
    }
}
