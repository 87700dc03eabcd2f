/*
 * Callbacks a pen transport raises into the core for connection changes, incoming packets, battery
 * level and firmware text.
 */
package com.gartenex.cpen.devicecom;

/**
 * Events from the pen's transport (Bluetooth or USB) to the pen core.
 */
public interface CPenDeviceComEvents {
	void PenConnect();
	void PenDisconnect();
	void NewPenPacket(byte[] data);
	void NewPenPacketUsb(byte[] data, int len);
	void BatteryInfo(String batteryPercent, String charging);
	void FirmWareInfo(String firmWareInfo);
}
