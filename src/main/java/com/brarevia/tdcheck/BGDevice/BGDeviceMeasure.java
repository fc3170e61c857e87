/*
 * Holds one glucose reading: its index, date, time, glucose value and meal type. BGDevice fills it
 * from four-byte reply payloads through the setters that take BGDeviceData. OGDevice instead sets
 * the public date and time fields and uses the int and enum setters. GetTimeMillis turns the
 * stored date and time into epoch milliseconds for isPriorThan. Parceling carries only index,
 * glucose and type, so a copy read back from a Parcel has zero date and time fields.
 */
package com.brarevia.tdcheck.BGDevice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brarevia.tdcheck.DownloadDataActivity;
import com.brarevia.tdcheck.utility.BleUtil;

import java.io.Serializable;
import java.util.Calendar;

public class BGDeviceMeasure implements Parcelable {

	private static final String TAG = DownloadDataActivity.class
			.getSimpleName();
	private int index;

	// class for date
	public class Date {
		public int day;
		public int month;
		public int year;
	}

	public Date date = new Date();

	// class for time
	public class Time {
		public int hours;
		public int minutes;
		public int seconds;
	}

	public Time time = new Time();

	public enum MeasureType implements Serializable {
		Generic(0), BeforeMeal(1), AfterMeal(2);

		private final int code;

		private MeasureType(int value) {
			code = value;
		}

		public int toInt() {
			return code;
		}

	}

	private int bloodGlucose;

	/**
	 * A reading below this value makes IsValid return false.
	 */
	private int bloodGlucoseMinLimit = 10;

	private MeasureType measureType;

	public int GetIndex() {
		return index;
	}

	public void SetIndex(int index) {
		this.index = index;
	}

	/**
	 * Reads byte 1 and then byte 0 as one 16-bit word; for example 0x3021 splits into year 24,
	 * month 1, day 1.
	 */
	public void SetDate(BGDeviceData data) {

		String yearAndMonthBin = BleUtil.hexToBin(BleUtil.byteToHex(data.GetDataByteArray()[1]))
				+ BleUtil.hexToBin(BleUtil.byteToHex(data.GetDataByteArray()[0]));

		// year = first 7 bits
		int year = Integer.parseInt(yearAndMonthBin.substring(0, 7), 2);

		// month = next 4 bits
		int month = Integer.parseInt(yearAndMonthBin.substring(7, 11), 2);

		// day = remaining bits
		int day = Integer.parseInt(yearAndMonthBin.substring(11), 2);

		date.year = year;
		date.month = month;
		date.day = day;
		Log.d(TAG, "DATE: " + day + "/" + month + "/" + year);
	}

	/**
	 * A year under 1000 is taken as an offset from 2000, so 24 becomes 2024. The 1-based month is
	 * shifted to Calendar's 0-based month, and the default time zone applies.
	 */
	public long GetTimeMillis() {
		Calendar cal = Calendar.getInstance();
		int year = this.date.year;
		if (year < 1000) {
			year = year + 2000;
		}
		int month = this.date.month - 1; // start from 0
		int day = this.date.day;
		// set leaves in place the current milliseconds that getInstance filled in. Keeping the
		// first ten digits and appending 000 clears them, so 1234567890123 becomes 1234567890000;
		// this works only while the value has thirteen digits.
		cal.set(year, month, day, time.hours, time.minutes, time.seconds);
		Log.d("GETTIMEMILLIS: ", year + "/" + date.month + "/" + day);
		// -> 1 timestamp 10 digits (seconds)
		String printStamp = Long.toString(cal.getTimeInMillis()).substring(0, 10);
		// save 13 digits (milliseconds), with 3 milliseconds to 0
		String timeStamp = printStamp + "000";
		Log.d("GETTIMEMILLIS LONG: ", Long.toString(Long.parseLong(timeStamp)));
		return Long.parseLong(timeStamp);
	}

	// return true if measure is prior than "timeminutes" (in int minutes)
	public boolean isPriorThan(int timeminutes) {
		// Returns true when the measure time is earlier than now minus the given minutes; with 30,
		// that means the reading is more than 30 minutes old.
		long currenttime = Calendar.getInstance().getTimeInMillis();
		currenttime = currenttime - (timeminutes * 60 * 1000L); // minutes in
																// millis
		if (GetTimeMillis() < currenttime) {
			return true;
		}
		return false;
	}

	/**
	 * In BGDevice, bytes 3 and 2 of the time reply give hours and minutes; seconds are always set
	 * to zero.
	 */
	public void SetTime(BGDeviceData data) {
		String hoursBin = BleUtil.hexToBin(BleUtil.byteToHex(data.GetDataByteArray()[3]));
		String minutesBin = BleUtil.hexToBin(BleUtil.byteToHex(data.GetDataByteArray()[2]));

		// hours = last 5 bits of the high byte
		int hours = Integer.parseInt(hoursBin.substring(3), 2);

		// minutes = last 6 bits of the low byte
		int minutes = Integer.parseInt(minutesBin.substring(2), 2);

		time.hours = hours;
		time.minutes = minutes;
		time.seconds = 0;
		Log.d(TAG, "TIME: " + hours + " : " + minutes);
	}

	public int GetBloodGlucose() {
		return bloodGlucose;
	}

	/**
	 * Bytes come low byte first: {0x78, 0x00} reads as 0x0078, a value of 120.
	 */
	public void SetBloodGlucose(BGDeviceData data) {
		byte[] toInvert = new byte[] { data.GetDataByteArray()[1],
				data.GetDataByteArray()[0] };

		bloodGlucose = Integer.parseInt(BleUtil.bytesToHex(toInvert), 16);
		Log.d(TAG, "BLOOD GLUCOSE: " + bloodGlucose);
	}

	public void SetBloodGlucose(int blood) {
		bloodGlucose = blood;
		Log.d(TAG, "BLOOD GLUCOSE: " + bloodGlucose);

	}

	public boolean IsValid() {
		return GetBloodGlucose() >= bloodGlucoseMinLimit;
	}

	public MeasureType GetMeasureType() {
		return measureType;
	}

	/**
	 * Reads byte 3 of the result reply; the bit pattern 11 falls to the default case and becomes
	 * Generic.
	 */
	public void SetMeasureType(BGDeviceData data) {
		String typeBin = BleUtil.hexToBin(BleUtil.byteToHex(data.GetDataByteArray()[3]));
		switch (typeBin.substring(0, 2)) {
		// top 2 bits of the high byte
		case "00":
			measureType = MeasureType.Generic;
			break;
		case "01":
			measureType = MeasureType.BeforeMeal;
			break;
		case "10":
			measureType = MeasureType.AfterMeal;
			break;

		default:
			Log.d(TAG,
					"Measure type code not handled, maybe of type quality control setting it to generic");
			measureType = MeasureType.Generic;
			break;
		}
		Log.d(TAG, "MEASURE TYPE: " + measureType);
	}

	public void SetMeasureType(MeasureType m) {
		measureType = m;
	}

	/**
	 * Parcelable Section
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The read order in the Parcel constructor must match this write order.
		out.writeInt(index);
		out.writeInt(bloodGlucose);
		out.writeValue(measureType);
	}

	protected BGDeviceMeasure(Parcel in) {
		index = in.readInt();
		bloodGlucose = in.readInt();
		measureType = (MeasureType) in.readValue(MeasureType.class
				.getClassLoader());
	}

	public BGDeviceMeasure() {
	}

	public static final Parcelable.Creator<BGDeviceMeasure> CREATOR = new Parcelable.Creator<BGDeviceMeasure>() {
		@Override
		public BGDeviceMeasure createFromParcel(Parcel in) {
			return new BGDeviceMeasure(in);
		}

		@Override
		public BGDeviceMeasure[] newArray(int size) {
			return new BGDeviceMeasure[size];
		}
	};

}
