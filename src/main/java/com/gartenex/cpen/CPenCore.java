/*
 * Links a pen scanner device to ImageLib and to one app listener. Packets from NewPenPacket wait
 * in a queue and are handed to ImageLib one at a time by a worker thread that initialize starts,
 * while USB packets go straight to ImageLib on the caller's thread under a lock. ImageLib and the
 * device call back into this object, which logs and forwards button, scan, image, connection and
 * battery events to the CPenCoreEvents listener when one is set. initialize must succeed before
 * queued packets are processed, and unInitialize stops the worker before it closes the device and
 * ImageLib.
 */
package com.gartenex.cpen;

import android.content.Context;
import android.os.Build;

import com.gartenex.cpen.devicecom.CLog;
import com.gartenex.cpen.devicecom.CPenDeviceCom;
import com.gartenex.cpen.devicecom.CPenDeviceComEvents;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CPenCore extends Thread implements ImageLibEvents, CPenDeviceComEvents
{
	public class OurDataObject { byte[] data; int size;} ;
	short DEBUG_VAR_MSG_ID = 0;
	short BT_INFO_MSG_ID = 0x7001;
	short BATTERY_STATUS_MSG_ID = 0x6000;
	private String LOGTAG = "CPenCore";
	/**
	 * Static, so the context from the latest initialize call is shared by every CPenCore instance.
	 */
	private static Context m_context = null;
    private boolean terminate = false;
	private CPenDeviceCom m_devMgr = null;
	private ImageLib m_imgLib = null;
	/**
	 * Unbounded queue from NewPenPacket to the worker thread; it also carries the one-byte wake-up
	 * array that unInitialize puts in.
	 */
	private BlockingQueue<byte[]> m_bq = new LinkedBlockingQueue<byte[]>();
	private boolean initialized = false;
	private CPenCoreEvents m_cpcEvent = null;
	/**
	 * Lock that keeps two threads from passing USB packets to ImageLib at the same time.
	 */
	private Object syncObject = new Object();
	/**
	 * The thread that executes run; initialize starts a new Thread around this object rather than
	 * starting this object itself.
	 */
	private Thread m_worker = null;
	
	/**
	 * The listener may stay null; every forwarding callback checks for it, and ImageCallback then
	 * destroys the image instead.
	 */
	public void setCPenCoreEventListener(CPenCoreEvents ev)
	{
		m_cpcEvent = ev;

	}
	
	/**
	 * Both constructors build ImageLib and the device layer with this object as their event sink;
	 * nothing is opened until initialize.
	 */
	public CPenCore()
	{
		m_imgLib = new ImageLib(this);
		m_devMgr = new CPenDeviceCom(this);
	}
	
	public CPenCore(CPenCoreEvents ev)
	{
		setCPenCoreEventListener(ev);
		m_imgLib = new ImageLib(this);
		m_devMgr = new CPenDeviceCom(this);
	}

	/**
	 * Blocks on the queue and passes each non-empty packet to ImageLib in arrival order. The loop
	 * ends when terminate is set, when an empty array arrives on API 17 or later, or when take is
	 * interrupted; it then calls unInitialize, which returns at once if another thread already ran
	 * it.
	 */
	public void run()
	{
		if (initialized == true)
	    {
			while (terminate == false)
			{
				try
				{
					 byte[] data = m_bq.take();
					 
					 CLog.LogD(LOGTAG, "m_bq.take()");
					 // Checked right after take, so the one-byte wake-up array from unInitialize
					 // is never passed to ImageLib.
					 if (terminate) {
						 break;
					 }

					 // Below API 17 an empty array is no stop signal; it is skipped below because
					 // its length is zero.
					 if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
					     && (data.length == 0) )
					 {
						 terminate = true;
						 
					 }

					 if (data != null && data.length > 0)
					 {
						 m_imgLib.SendPenData(data);
					 }
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					// An interrupt ends the loop the same way a stop request does.
					terminate = true;
				}
				
			}
	    }
		// When the loop stopped on its own, this closes the device and ImageLib; the join inside
		// is skipped because this is the worker thread.
		unInitialize();

		CLog.LogI(LOGTAG, "exit thread");
	}
	
	/**
	 * Only the first successful call opens the device and starts the thread. Later calls return
	 * true without reopening; after unInitialize the next call opens it again on a new thread. If
	 * ImageLib fails to initialize (returns 0), this returns false and nothing is opened.
	 */
	public boolean initialize(String uuid, boolean usbCPenConnected, Context context)
	{
		CLog.LogI(LOGTAG, "initialize");
		m_context = context;

		if (initialized == false)
		{
			if (m_imgLib.InitializeWrapper() == 0) {
				return false;
			}
		    
	    	initialized = m_devMgr.open (uuid, usbCPenConnected, context);

	    	if (initialized) {
	    		// A thread runs only once, so each session runs this loop on a new one, with no
	    		// packet left over from the last.
	    		terminate = false;
	    		m_bq.clear();
	    		m_worker = new Thread(this);
	    		m_worker.start();
	    	} else {
	    		CLog.LogE(LOGTAG, "CPenDeviceCom open fail");
	    	}
		}
		return initialized;		
	}
	
	/**
	 * Clearing initialized first makes repeated calls, including the one at the end of run, return
	 * without doing anything.
	 */
	public void unInitialize()
	{
		CLog.LogI(LOGTAG, "unInitialize");
		try
		{
			if (initialized) {
				initialized = false;
				terminate = true;
				// Wake the worker thread blocked in take()
				byte[] tmp = new byte[1];
				// The queue is unbounded, so this put never waits for space.
				m_bq.put(tmp);
				// Waits for the packet in hand, so ImageLib and the device are not closed under it.
				if (Thread.currentThread() != m_worker) {
					m_worker.join();
				}
				
				CLog.LogI(LOGTAG, "initialized=true");
				// The device is closed first, so the USB thread sends no packet to an uninitialized
				// ImageLib.
				if (m_devMgr != null) {
					m_devMgr.close();
				}
				if (m_imgLib != null) {
					m_imgLib.UnInitializeWrapper();
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * These getters and writers pass the handle straight to ImageLib and return its result
	 * unchanged.
	 */
	public long GetBitmapSize(long handle)
	{
		return m_imgLib.GetBitmapSize(handle);
	}
	
	public long GetRawSize(long handle)
	{
		return m_imgLib.GetRawSize(handle);
	}
	
	public long GetWidth(long handle)
	{
		return m_imgLib.GetWidth(handle);
	}
	
	public long GetHeight(long handle)
	{
		return m_imgLib.GetHeight(handle);
	}
	
	public long GetByteWidth(long handle)
	{
		return m_imgLib.GetByteWidth(handle);
	}
	
	public long GetResolution(long handle)
	{
		return m_imgLib.GetResolution(handle);
	}
	
	public long GetEnforcedScanDirection(long handle)
	{
		return m_imgLib.GetEnforcedScanDirection(handle);
	}
	
	public void WriteBitmap(long handle, byte[] buf, long size)
	{
		m_imgLib.WriteBitmap(handle, buf, size);
	}
	
	public void WriteRaw(long handle, byte[] buf, long size)
	{
		m_imgLib.WriteRaw(handle, buf, size);
	}
	
	public void DestroyScanImage(long handle)
	{
		m_imgLib.DestroyScanImage(handle);
	}
	
	/**
	 * Feeds data to ImageLib on the caller's thread, outside both the queue and the USB lock.
	 */
	public int sendPenData(byte[] data)
	{
		return m_imgLib.SendPenData(data);
	}
	
	/**
	 * Only button 2 is reported: a positive up value raises ButtonDown and zero raises ButtonUp;
	 * negative values and other buttons are only logged.
	 */
	public void ButtonCallback(int buttonNbr, int up)
	{
		CLog.LogI(LOGTAG, "ButtonCallback");
		CLog.LogI(LOGTAG, Integer.toString(buttonNbr));
		CLog.LogI(LOGTAG, Integer.toString(up));
		
		if (buttonNbr == 2 && up > 0)
		{
			if (m_cpcEvent != null) {
				m_cpcEvent.ButtonDown();	
			}
		}
		else if (buttonNbr == 2 && up == 0)
		{
			if (m_cpcEvent != null) {
				m_cpcEvent.ButtonUp();
			}
		}
	}
	
	/**
	 * Coordinates are only logged, not forwarded.
	 */
	public void CoordCallback(long X, long Y, long Xfrac, long Yfrac)
	{
		CLog.LogI(LOGTAG, "CoordCallback");
	}
	
	/**
	 * With a listener the image handle is passed on; without one the image is destroyed here at
	 * once.
	 */
	public void ImageCallback(long handle, long id, int error)
	{
		CLog.LogI(LOGTAG, "ImageCallback");
		if (m_cpcEvent != null) {
			m_cpcEvent.ImageCallback(handle, id, error);
		} else {
			m_imgLib.DestroyScanImage(handle);
		}
	}

	/**
	 * Returns 0 in every case, after telling the listener.
	 */
	public long ScanStartCallback()
	{
		CLog.LogI(LOGTAG, "ScanStartCallback");
		if (m_cpcEvent != null) {
			m_cpcEvent.ScanStart();
		}
		return 0;
	}

	/**
	 * scanId is not forwarded; the listener only learns that a scan stopped.
	 */
	public void ScanStopCallback(long scanId)
	{
		CLog.LogI(LOGTAG, "ScanStopCallback");
		if (m_cpcEvent != null) {
			m_cpcEvent.ScanStop();
		}
	}

	/**
	 * The array itself is queued, not a copy, so changes made to it before the worker takes it
	 * reach ImageLib. An empty array ends the worker on API 17 or later.
	 */
	public void NewPenPacket(byte[] data)
	{
		CLog.LogI(LOGTAG, "NewPenPacket");
		try {
			CLog.LogI(LOGTAG, "num items in queue " + m_bq.size());
			m_bq.put(data);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * USB packets skip the queue and are sent on the caller's thread; the lock serializes
	 * concurrent callers, and any exception is printed and dropped.
	 */
	public void NewPenPacketUsb(byte[] data, int len) {
		CLog.LogI(LOGTAG, "NewPenPacketUsb");
		try {
			synchronized(syncObject) {
				m_imgLib.SendPenDataUSB(data, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void PenConnect()
	{
		CLog.LogI(LOGTAG, "PenConnect");
		if (m_cpcEvent != null) {
			m_cpcEvent.PenConnect();
		}
	}
	
	public void PenDisconnect()
	{
		CLog.LogI(LOGTAG, "PenDisconnect");
		if (m_cpcEvent != null) {
			m_cpcEvent.PenDisconnect();
		}
	}

	/**
	 * Each Set and Get here passes the handle and value through to ImageLib, adding only a log
	 * line.
	 */
	public void SetAdjustDeskewForAsianCharacters(long handle, int newVal)
	{
		CLog.LogI(LOGTAG, "SetAdjustDeskewForAsianCharacters");
		m_imgLib.SetAdjustDeskewForAsianCharacters(handle, newVal);
	}
	
	public int GetAdjustDeskewForAsianCharacters(long handle)
	{
		CLog.LogI(LOGTAG, "GetAdjustDeskewForAsianCharacters");
		return m_imgLib.GetAdjustDeskewForAsianCharacters(handle);
	}
	
	public void SetLineExtractionOn(long handle, int newVal)
	{
		CLog.LogI(LOGTAG, "SetLineExtractionOn");
		m_imgLib.SetLineExtractionOn(handle, newVal);
	}
	
	public int GetLineExtractionOn(long handle)
	{
		CLog.LogI(LOGTAG, "GetLineExtractionOn");
		return m_imgLib.GetLineExtractionOn(handle);
	}
	
	public void SetHorisontalOnly(long handle, int newVal)
	{
		CLog.LogI(LOGTAG, "SetOnlyHorisontal");
		m_imgLib.SetHorizontalOnly(handle, newVal);
	}

	public int GetHorisontalOnly(long handle)
	{
		CLog.LogI(LOGTAG, "SetOnlyHorisontal");
		return m_imgLib.GetHorizontalOnly(handle);
	}

	/**
	 * CreateScanSettings, SetScanSettings and DestroyScanSettings hand ImageLib's handle values
	 * through unchanged.
	 */
	public long CreateScanSettings()
	{
		CLog.LogI(LOGTAG, "CreateScanSettings");
		return m_imgLib.CreateScanSettings();
	}
	
	public int SetScanSettings(long handle)
	{
		CLog.LogI(LOGTAG, "SetScanSettings");
		return m_imgLib.SetScanSettings(handle);
	}
	
	public void DestroyScanSettings(long handle)
	{
		CLog.LogI(LOGTAG, "DestroyScanSettings");
		m_imgLib.DestroyScanSettings(handle);
	}	

	/**
	 * Battery values arrive as strings and are forwarded without parsing.
	 */
	public void BatteryInfo(String batteryPercent, String charging)
	{
		CLog.LogI(LOGTAG, batteryPercent + "%, " + "Charging: " + charging);
		if (m_cpcEvent != null) {
			m_cpcEvent.BatteryInfo(batteryPercent, charging);
		}
	}
    
    /**
     * Firmware text is only logged.
     */
    public void FirmWareInfo(String firmWareInfo)
    {
        CLog.LogI(LOGTAG, firmWareInfo );
    }
}
