/*
 * Callbacks CPenCore delivers to the app for button, pen connection, battery, scan start and stop,
 * and finished image events.
 */
package com.gartenex.cpen;

public interface CPenCoreEvents {
	void ButtonDown();
	void ButtonUp();
	void PenConnect();
	void PenDisconnect();
	void BatteryInfo(String batteryPercent, String charging);
	void ScanStart();
	void ScanStop();
	/**
	 * When a listener is set, CPenCore passes it the image handle and does not destroy it.
	 */
	void ImageCallback(long handle, long id, int error);
}
