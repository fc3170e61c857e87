/*
 * Builds command frames for a glucose meter and decodes the meter's replies. The Ask, TurnOff and
 * ClearMemory methods each return a frame for the caller to send. The caller passes each reply to
 * ReceivedData, which switches on the echoed command byte, decodes the four payload bytes and
 * reports through the registered listener. A measure download keeps state between calls:
 * AskMeasureChunkWithIndex with chunk type 1 opens a new BGDeviceMeasure, and the time reply fills
 * its date and time. The type 2 reply then adds glucose and type and appends the measure to the
 * download list.
 */
package com.brarevia.tdcheck.BGDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.brarevia.tdcheck.DownloadDataActivity;
import com.brarevia.tdcheck.utility.BleUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class BGDevice {

	private static final String TAG = DownloadDataActivity.class.getSimpleName();
	private OnBGDeviceDownloadEventListener mDownloadListener;

	public void registerOnBGDeviceDownloadEventListener(
			OnBGDeviceDownloadEventListener listener) {
		mDownloadListener = listener;
	}

	private static class Commands {
		public static final byte ReadDeviceModelCmd = 36;
		public static final byte ReadDeviceSerialNumberPt1 = 39;
		public static final byte ReadDeviceSerialNumberPt2 = 40;
		public static final byte ReadDeviceClockTime = 35;
		public static final byte ReadMeasuresCount = 43;
		public static final byte ReadStorageDataTime = 37;
		public static final byte ReadStorageDataResult = 38;
		public static final byte TurnOffDevice = 80;
		public static final byte ClearMemory = 82;
	}

	private static final byte START = 81;
	private static final byte STOP = -93;

	private BluetoothAdapter mBTAdapter;
	private BluetoothGatt mConnGatt;
	private BluetoothDevice mDevice;
	private int mStatus;

	private BGDeviceMeasure currentDeviceMeasure;
	private ArrayList<BGDeviceMeasure> measuresDownloaded;
	private int currentMeasuresCount;

	public BGDevice(BluetoothDevice device) {
		this.mDevice = device;
		this.mStatus = 0;
	}

	private void ReadDeviceSerialNumber() {
	}

	private void ReadDeviceClockTime() {
	}

	private void WriteSystemClockTime() {
	}

	/**
	 * Adds every byte using byte arithmetic, so the sum wraps modulo 256; for example 100 + 100
	 * gives -56.
	 */
	private byte CheckSum(byte[] command) {
		byte checkSum = 0;

		for (byte currentByte : command) {
			checkSum += currentByte;
		}

		return checkSum;
	}

	/**
	 * The frame layout is START, command, payload bytes, STOP, then the checksum of all the bytes
	 * before it.
	 */
	private byte[] CreateFrameStructure(byte command, BGDeviceData data) {

		byte[] firstPartOfCommand = new byte[] { START, command };

		byte[] preChecksumCommand = ArrayUtils.add(
				ArrayUtils.addAll(firstPartOfCommand, data.GetDataByteArray()),
				STOP);

		byte[] fullCommand = ArrayUtils.add(preChecksumCommand,
				CheckSum(preChecksumCommand));

		return fullCommand;
	}

	/**
	 * Returns the four payload bytes at offsets 2 to 5. copyOfRange pads a reply shorter than 6
	 * bytes with zeros and throws on one shorter than 2.
	 */
	private byte[] ExtractDataChunk(byte[] currentCommand) {
		return Arrays.copyOfRange(currentCommand, 2, 6);
	}

	/**
	 * mDownloadListener must be registered before any reply arrives. The result and time branches
	 * need currentDeviceMeasure from an earlier type 1 request. The result branch also needs the
	 * list that the index 0, type 2 request creates.
	 */
	public void ReceivedData(byte[] currentCommand) {
		BGDeviceData dataResponse = new BGDeviceData();

		switch (currentCommand[1]) {
		case Commands.ReadDeviceModelCmd:
			dataResponse.SetDataByteArray(ExtractDataChunk(currentCommand));
			mDownloadListener.onDeviceModelReceived(ReadDeviceModel(dataResponse));
			break;
		case Commands.ReadMeasuresCount:
			dataResponse.SetDataByteArray(ExtractDataChunk(currentCommand));
			ReadMeasuresCount(dataResponse);
			mDownloadListener.onDownloadStarted(currentMeasuresCount);
			break;
		case Commands.ReadStorageDataResult:
			dataResponse.SetDataByteArray(ExtractDataChunk(currentCommand));
			currentDeviceMeasure.SetBloodGlucose(dataResponse);
			currentDeviceMeasure.SetMeasureType(dataResponse);
			measuresDownloaded.add(currentDeviceMeasure);

			// The download ends once the measure at index count minus 2 is stored; with a count of
			// 5 that is index 3, and each earlier result reports progress instead.
			if (currentDeviceMeasure.GetIndex() != (currentMeasuresCount - 2)) {
				mDownloadListener.onDownloadProgress(currentMeasuresCount, measuresDownloaded);
				mDownloadListener.onSecondMeasureChunkReceived(measuresDownloaded);
			} else {
				mDownloadListener.onDownloadFinish(measuresDownloaded);
			}

			break;
		case Commands.ReadStorageDataTime:
			dataResponse.SetDataByteArray(ExtractDataChunk(currentCommand));
			currentDeviceMeasure.SetDate(dataResponse);
			currentDeviceMeasure.SetTime(dataResponse);
			mDownloadListener.onFirstMeasureChunkReceived(measuresDownloaded);
			break;
		case Commands.ClearMemory:
			mDownloadListener.onMemoryCleared();
			Log.d(TAG, "MEMORY CLEARED");
			break;
		case Commands.TurnOffDevice:
			mDownloadListener.onDeviceTurnedOff();
			Log.d(TAG, "DEVICE TURNED OFF");
			break;
		default:
			break;
		}
	}

	public byte[] AskDeviceModel() {
		return CreateFrameStructure(Commands.ReadDeviceModelCmd,
				new BGDeviceData());
	}

	/**
	 * Payload values come low byte first, so bytes 0 and 1 are swapped before hex formatting.
	 */
	public String ReadDeviceModel(BGDeviceData data) {
		byte[] toInvert = new byte[] { data.GetDataByteArray()[1],
				data.GetDataByteArray()[0] };

		return BleUtil.bytesToHex(toInvert);
	}

	/**
	 * Type 1 requests the time chunk and starts a new measure with this index. Type 2 requests the
	 * result chunk for that same measure, so the two alternate for each index. Any other type
	 * throws IndexOutOfBoundsException.
	 */
	public byte[] AskMeasureChunkWithIndex(int index, int chunkType) {
		byte measureCommand;

		switch (chunkType) {
		case 1:
			measureCommand = Commands.ReadStorageDataTime;
			currentDeviceMeasure = new BGDeviceMeasure();
			currentDeviceMeasure.SetIndex(index);
			break;
		case 2:
			measureCommand = Commands.ReadStorageDataResult;
			break;
		default:
			throw new IndexOutOfBoundsException();
		}

		BGDeviceData dataIndex = new BGDeviceData();

		// Index 0 keeps the all-zero payload. Otherwise the hex is padded to four digits: for
		// example, 26 becomes "1a", is padded to "001a", gives bytes {0x00, 0x1A}, and is swapped
		// and padded to {0x1A, 0x00, 0x00, 0x00}.
		if (index != 0) {
			String indexHex = Integer.toHexString(index);
			if (indexHex.length() % 2 != 0) {
				indexHex = "0" + indexHex;
			}

			if (indexHex.length() < 4) {
				indexHex = "00" + indexHex;
			}
			byte[] indexInvertedArray = BleUtil.hexStringToByteArray(indexHex);
			if (indexInvertedArray.length < 2) {
				indexInvertedArray = ArrayUtils.add(indexInvertedArray, (byte) 0x00);
			} else {
				indexInvertedArray = new byte[] { indexInvertedArray[1],
						indexInvertedArray[0] };
			}

			Log.d(TAG, "HEX: " + BleUtil.bytesToHex(indexInvertedArray));

			indexInvertedArray = ArrayUtils.addAll(indexInvertedArray,
					new byte[] { 0x00, 0x00 });
			dataIndex.SetDataByteArray(indexInvertedArray);
		} else if (chunkType == 2) {
			measuresDownloaded = new ArrayList<BGDeviceMeasure>();
		}

		return CreateFrameStructure(measureCommand, dataIndex);
	}

	public byte[] AskMeasuresCount() {
		return CreateFrameStructure(Commands.ReadMeasuresCount,
				new BGDeviceData());
	}

	/**
	 * Uses the same low-byte-first order: payload bytes {0x2C, 0x01} read as 0x012C, a count of
	 * 300.
	 */
	public void ReadMeasuresCount(BGDeviceData data) {
		byte[] toInvert = new byte[] { data.GetDataByteArray()[1],
				data.GetDataByteArray()[0] };

		currentMeasuresCount = Integer.parseInt(BleUtil.bytesToHex(toInvert), 16);
	}

	/**
	 * TurnOff and ClearMemory only build frames; the meter's replies reach the listener through
	 * ReceivedData.
	 */
	public byte[] TurnOff() {
		return CreateFrameStructure(Commands.TurnOffDevice, new BGDeviceData());
	}

	public byte[] ClearMemory() {
		return CreateFrameStructure(Commands.ClearMemory, new BGDeviceData());
	}

}
