/*
 * Holds the payload bytes put into or read from a frame; each new instance starts with the bytes
 * decoded from DATAEMPTY.
 */
package com.brarevia.tdcheck.BGDevice;

import com.brarevia.tdcheck.utility.BleUtil;

public class BGDeviceData {

	private static final String DATAEMPTY = "00000000";
	private byte[] data;

	BGDeviceData() {
		SetDataByteArray(BleUtil.hexStringToByteArray(DATAEMPTY));
	}

	byte[] GetDataByteArray() {
		return data;
	}

	void SetDataByteArray(byte[] hexData) {
		data = hexData;
	}

}
