/*
 * Decodes packets from a second meter type whose readings arrive as whole packets rather than as
 * requested chunks. The first packet whose byte 0 matches NUMBER_OF_STORED_RECORDS_RESPONSE sets
 * the expected count and creates the download list. Once a positive count has been seen, each
 * later packet is checked as a possible reading. A matching packet is decoded into a
 * BGDeviceMeasure and appended, and the listener is told of progress or completion.
 */
package com.brarevia.tdcheck.BGDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.brarevia.tdcheck.DownloadDataActivity;
import com.brarevia.tdcheck.utility.BleUtil;

import java.util.ArrayList;

public class OGDevice {

	private static final String TAG = DownloadDataActivity.class
			.getSimpleName();
	private OnBGDeviceDownloadEventListener mDownloadListener;
	/**
	 * Set once a positive count arrives. A zero count leaves it false, so another count packet is
	 * still accepted, and nothing here sets it back to false.
	 */
	private boolean measureCountReceived;
	private BluetoothAdapter mBTAdapter;
	private BluetoothGatt mConnGatt;
	private BluetoothDevice mDevice;
	private int mStatus;
	private BGDeviceMeasure currentDeviceMeasure;
	private ArrayList<BGDeviceMeasure> measuresDownloaded;
	private int currentMeasuresCount;

	public void registerOnBGDeviceDownloadEventListener(
			OnBGDeviceDownloadEventListener listener) {
		mDownloadListener = listener;
	}

	public OGDevice(BluetoothDevice device) {
		this.mDevice = device;
		this.mStatus = 0;
	}

	/**
	 * A reading packet needs at least 14 bytes, and 15 when byte 0 is 3. The count packet has to
	 * arrive first because it creates the download list.
	 */
	public void ReceivedData(byte[] curr) {
		// measure count received
		if (!measureCountReceived && curr[0] == OGCareProtocol.NUMBER_OF_STORED_RECORDS_RESPONSE) {
			currentMeasuresCount = Integer.parseInt(BleUtil.byteToHex(curr[2]), 16);
			if (currentMeasuresCount > 0) {
				measuresDownloaded = new ArrayList<BGDeviceMeasure>();
				mDownloadListener
						.onOGCareDownloadStarted(currentMeasuresCount);
				measureCountReceived = true;
			}

		} else { // another measure received

			BGDeviceMeasure.MeasureType lastMeasureType = BGDeviceMeasure.MeasureType.Generic;
			boolean isMeasure = false;
			// Measure packets are byte 0 equal to 3 with byte 14 equal to 0x11 or 0xA4 (Generic), or
			// byte 0 equal to 0x9B (AfterMeal) or 0x5B (BeforeMeal). Anything else is dropped.
			if ((curr[0] == 3)) {
				if (curr[14] == 0x11) {
					isMeasure = true;
				} else if (BleUtil.byteToHex(curr[14]).equals("A4")) {
					isMeasure = true;
				}
			} else if (BleUtil.byteToHex(curr[0]).equals("9B")) {
				lastMeasureType = BGDeviceMeasure.MeasureType.AfterMeal;
				isMeasure = true;
			} else if (BleUtil.byteToHex(curr[0]).equals("5B")) {
				lastMeasureType = BGDeviceMeasure.MeasureType.BeforeMeal;
				isMeasure = true;
			}
			if (isMeasure) {
				currentDeviceMeasure = new BGDeviceMeasure();
				currentDeviceMeasure.SetMeasureType(lastMeasureType);
				// Byte 12 is read as unsigned through its two hex digits. A high hex digit of C in
				// byte 13 multiplies the value by 10 and D multiplies it by 100, so 0x0C with 0xC0
				// gives 120.
				int value = Integer.parseInt(
						String.format("%02X", curr[12]), 16);
				switch (String.format("%02X", curr[13]).charAt(0)) {
				case 'C': // values of ten
					value = value * 10;
					break;
				case 'D': // values of hundreds
					value = value * 100;
					break;
				}

				currentDeviceMeasure.SetBloodGlucose(value);
				// time + date -> 2byte anno, 1byte mese, 1 byte
				// giorno, infine
				// byte tempo: ore, minuti
				byte year[] = { curr[4], curr[3] };
				currentDeviceMeasure.date.year = Integer.parseInt(
						BleUtil.bytesToHex(year), 16);
				currentDeviceMeasure.date.month = Integer.parseInt(
						BleUtil.byteToHex(curr[5]), 16);
				currentDeviceMeasure.date.day = Integer.parseInt(
						BleUtil.byteToHex(curr[6]), 16);
				currentDeviceMeasure.time.hours = Integer.parseInt(
						BleUtil.byteToHex(curr[7]), 16);
				currentDeviceMeasure.time.minutes = Integer.parseInt(
						BleUtil.byteToHex(curr[8]), 16);
				currentDeviceMeasure.time.seconds = 0;

				measuresDownloaded.add(currentDeviceMeasure);

				// index is 1 byte after
				int index = Integer.parseInt(BleUtil.byteToHex(curr[1]), 16);
				// An index equal to or above the count finishes the download; with a count of 5,
				// the packet with index 5 finishes it.
				if (index < currentMeasuresCount) {
					mDownloadListener.onDownloadProgress(currentMeasuresCount,
							measuresDownloaded);
				} else {
					mDownloadListener.onDownloadFinish(measuresDownloaded);
				}
			}

		}
	}
}
