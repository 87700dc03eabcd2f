/*
 * Finds a pen among the attached USB devices by vendor and product id and streams its bulk input
 * to the event handler on its own thread. open() only searches the device list, which stores the
 * device and the UsbManager and reports PenConnect. start() then opens the device, claims
 * interface 0, picks its bulk endpoints and loops on bulk reads. close() reports PenDisconnect,
 * sets terminate and closes the connection under transferLock, so the connection does not close
 * during a transfer.
 */
package com.gartenex.cpen.devicecom;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class USBDevice extends Thread {
	private static final String LOG_TAG = "USBDevice";
	private UsbDevice mDevice = null;
	UsbManager mUsbManager;
	UsbDeviceConnection conn;
	UsbEndpoint epIN = null;
	UsbEndpoint epOUT = null;
	UsbInterface usbIf;
	volatile boolean terminate = false;
	private CPenDeviceComEvents m_cpde;
	Context mContext = null;
	private Object transferLock = new Object();
	
	protected USBDevice(CPenDeviceComEvents cpde, boolean usbCPenConnected, Context context)
	{
		m_cpde = cpde;
		mContext = context;
	}
	
	public boolean open()
	{ 
		if(GetCpenUsbDevice() != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void close()
	{
		try{
				m_cpde.PenDisconnect();
				terminate = true;
				if (conn != null)
				{
					// Taken after terminate is set, so the loop's transfer in progress ends first.
					synchronized (transferLock) {
						conn.close();
					}
					Log.d(LOG_TAG,"usbDevice close");
				}
		}
		catch(Exception e)
		{
			Log.d(LOG_TAG,"UsbDevice "+e);
			e.printStackTrace();
		}
	}
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private  void setDevice(UsbDevice device) {
		if(device != null) {
			mDevice = device;
			// Needs mUsbManager from GetCpenUsbDevice(), so open() must run before start();
			// openDevice returns null on failure, and then no endpoint is set.
			conn = mUsbManager.openDevice(device);
			if (conn != null) 
			{
				boolean force = true;
				// With force set, a kernel driver holding interface 0 is detached first.
				boolean interfaceFound = conn.claimInterface(device.getInterface(0), force);
				if(interfaceFound) {
					usbIf = device.getInterface(0);
					
					for(int i = 0; i < usbIf.getEndpointCount(); i++)
					{
						CLog.LogD(LOG_TAG,"EP: "+String.format("0x%02X",usbIf.getEndpoint(i).getAddress()));
						CLog.LogD(LOG_TAG,"enpoints: "+String.format("0x%02X",usbIf.getEndpointCount()));
						CLog.LogD(LOG_TAG,"enpoint type: "+String.format("0x%02X",usbIf.getEndpoint(i).getType()));
						
						if(usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						{
							CLog.LogD(LOG_TAG,"Bulk Endpoint");
							// When several bulk endpoints share a direction, the last one listed
							// is kept.
							if(usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
							{
								epIN = usbIf.getEndpoint(i);
							}
							else
							{
								epOUT = usbIf.getEndpoint(i);
							}
									
						}
						else
						{
							CLog.LogD(LOG_TAG,"Not Bulk");
						}
					}
				}
			}
	    }
	}
   
    public UsbDevice GetCpenUsbDevice() {
    	// Each call fetches a fresh device list, so a pen plugged in since the last call is found.
    	mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice device = null;
        
     // Check for the known CPen product ids
		while (iterator.hasNext()) {
			device = iterator.next();
			Log.d("usb","Pen product id: " + device.getProductId());
			// The first device matching one of three id pairs wins; each match reports PenConnect,
			// so every call that finds a pen reports it again.
			if(device.getProductId() == 0x202 && device.getVendorId() == 0xA93)
			{
				m_cpde.PenConnect();
				mDevice = device;
				return mDevice;
			}
			else if(device.getProductId() == 0x10b && device.getVendorId() == 0xA93)
			{
				m_cpde.PenConnect();
				mDevice = device;
				return mDevice;
			}
			
			else if(device.getProductId() == 0x108 && device.getVendorId() == 0xA93)
			{
				m_cpde.PenConnect();
				mDevice = device;
				return mDevice;
			}
		}
		
		return null;
   }
    
    @Override
    public void run()
    {
    	setDevice(mDevice);
    	byte[] bytePackage = new byte[1500];
		try
		{ 
           while (!terminate)
           {
        	   synchronized (transferLock) 
        	   {
        		   // Waits up to 1000 ms for up to 1500 bytes; a timeout or error gives a count of
        		   // zero or less, which is skipped, and the timeout bounds how long close() waits
        		   // for the lock.
        		   final int cnt = conn.bulkTransfer(epIN, bytePackage, 1500, 1000);
        		   if(cnt > 0)
        		   {
        			  // The same buffer is reused by the next read, so only its first cnt bytes
        			  // belong to this transfer.
        			  m_cpde.NewPenPacketUsb(bytePackage, cnt);	      	     	
        		   }
           	  }
           }
    	}catch(Exception e) {CLog.LogD(LOG_TAG,"exception listen bulk :"+e.toString());}	
    }

}
