package com.brarevia.tdcheck.BGDevice;

import java.util.UUID;

/**
 * UUIDs of the serial-protocol meter: its communications service and characteristic, and the
 * device information strings.
 */
public class BGDeviceUuidInfo {
	public static final UUID SERVICE_COMMUNICATIONS = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHAR_COMMUNICATIONS = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID CHAR_MANUFACTURER_NAME_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public static final UUID CHAR_SERIAL_NUMBER_STRING = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
}
