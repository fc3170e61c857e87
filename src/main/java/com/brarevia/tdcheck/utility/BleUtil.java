package com.brarevia.tdcheck.utility;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Bluetooth LE helpers and the hex and binary text conversions the meters' parsers use.
 */
public class BleUtil {

    private static final String HEXES = "0123456789ABCDEF";

    public static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Upper-case hex, two digits per byte: {0x1A, 0xB1} gives "1AB1".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(byteToHex(b));
        }
        return hex.toString();
    }

    public static String byteToHex(byte b) {
        return "" + HEXES.charAt((b & 0xF0) >> 4) + HEXES.charAt(b & 0x0F);
    }

    /**
     * "001A" gives {0x00, 0x1A}. The string must have an even length.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Four binary digits per hex digit, so "B1" gives "10110001".
     */
    public static String hexToBin(String hex) {
        StringBuilder bin = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String digits = Integer.toBinaryString(Character.digit(c, 16));
            bin.append("0000".substring(digits.length())).append(digits);
        }
        return bin.toString();
    }
}
