/*
 * Callbacks through which BGDevice and OGDevice report a download. The lists passed are the
 * device's own download list, which keeps growing as more readings arrive. OGDevice uses only the
 * started, progress and finish callbacks.
 */
package com.brarevia.tdcheck.BGDevice;

import java.util.ArrayList;

public interface OnBGDeviceDownloadEventListener {
	public abstract void onDownloadProgress(int count, ArrayList<BGDeviceMeasure> measures);
	public abstract void onDownloadStarted(int count);
	public abstract void onDownloadFinish(ArrayList<BGDeviceMeasure> measures);
	public abstract void onDeviceTurnedOff();
	public abstract void onMemoryCleared();
	public abstract void onDeviceModelReceived(String model);
	public abstract void onFirstMeasureChunkReceived(ArrayList<BGDeviceMeasure> measures);
	public abstract void onSecondMeasureChunkReceived(ArrayList<BGDeviceMeasure> measures);
	public abstract void onOGCareDownloadStarted(int count);
}
