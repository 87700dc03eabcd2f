package com.gartenex.cpen.devicecom;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class CPenDeviceCom {

	BTDevice BTServer = null;
	USBDevice mUSBDevice = null;
	private CPenDeviceComEvents m_CPenEvents = null;
	
	public CPenDeviceCom(CPenDeviceComEvents cpe)
	{
		m_CPenEvents = cpe;
	}
	
	/**
	 * USB is used only when usbCPenConnected is true and the API is Honeycomb or later. Opening
	 * one transport closes the other. Returns true when a device thread was started.
	 */
	public boolean open(String uuid, boolean usbCPenConnected, Context context)
	{
		boolean result = true;
		if(usbCPenConnected == true)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				mUSBDevice = new USBDevice(m_CPenEvents, usbCPenConnected, context);
				if (BTServer != null) BTServer.close();
				{
					if(mUSBDevice.open())
					{
						mUSBDevice.start();
						return result;
					}
				}
			
			}
		}
		else
		{
			BTServer = new BTDevice("CPenBTServer", m_CPenEvents, uuid);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mUSBDevice != null)
			{
				mUSBDevice.close();
			}
			if(BTServer.open())
			 {
				BTServer.start();
				return result;
			 }
		}
		
		// fallback: try the USB pen if present, otherwise bluetooth
		if(mUSBDevice != null && mUSBDevice.GetCpenUsbDevice() != null)
		{
			try {
				// open() searches the device list again, so PenConnect is reported again when a
				// pen is found. A thread starts only once, so the pen gets a new USBDevice.
				mUSBDevice = new USBDevice(m_CPenEvents, true, context);
				if(mUSBDevice.open())
				{
					mUSBDevice.start();
					return result;
				}
			} catch (Throwable e) {
				Log.d("usb event",e.toString());	
			}
		}
        else
        {
        	// Reached when the first Bluetooth open failed, or when USB was requested but no pen
        	// was found or the API was too old.
        	BTServer = new BTDevice("CPenBTServer", m_CPenEvents, uuid);
			if(BTServer.open())
			 {
				BTServer.start();
				return result;
			 }
		}
		return false; 	
	}
	
	
	public void close()
	{
		if (BTServer != null) BTServer.close();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mUSBDevice != null)
		{
			mUSBDevice.close();
		}
	}
	
}
