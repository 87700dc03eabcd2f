/*
 * Runs an RFCOMM server on its own thread that serves one pen connection at a time through a
 * BTStreamer. run() opens a listening socket and blocks in accept(). Once a client connects it
 * closes the listener, reports PenConnect and waits until the streamer ends, then reports
 * PenDisconnect. The terminate flag, set by close(), ends the loop, and close() also shuts the
 * streamer, the connection and the listener.
 */
package com.gartenex.cpen.devicecom;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;

/**
 *         For Internal use only!
 *
 */
class BTDevice extends Thread
{
	BTStreamer m_cpen = null;
	BluetoothSocket connection = null;
	boolean terminate = false;
	/**
	 * Default service UUID, used when the constructor gets a null uuid.
	 */
	final String CPEN_UUID = "c78b8fcd-1ac1-4575-843e-c823c7c3aa20";
	String m_uuid = "";
	/** to keep track when  doing development */
	private final String LOG_TAG = "BTDevice";
	
	/**
	 * Class constructor
	 * @param name name of device
	 * @param cpde event handler for this device
	 * @param uuid optional uuid (NULL for default uuid)
	 */
	protected BTDevice(String name, CPenDeviceComEvents cpde, String uuid)
	{

		// Null when the device has no Bluetooth, and then open() returns false.
		m_adapter = BluetoothAdapter.getDefaultAdapter();
		m_name =	name;
		m_cpde = cpde;
		if(uuid != null)
			m_uuid = uuid;
		else
			m_uuid = CPEN_UUID;
		
	}

	/**
	 * Stops the streamer, closes the connection and the server socket.
	 */
	public void close()
	{
		try {
			if (m_cpen != null)
				m_cpen.close();
			terminate = true;
			if (connection != null)
			{
				connection.close();
				CLog.LogI(LOG_TAG,"close");
			}
			if(m_server != null){
				m_server.close();
				m_server = null;}
			
		} catch (IOException e) {
			CLog.LogI(LOG_TAG,"BluetoothSocket "+e);
		    e.printStackTrace();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public boolean open()
	{
		int apiVersion;
		boolean ok = false;
		apiVersion = android.os.Build.VERSION.SDK_INT;
		
		if (m_adapter == null){
			CLog.LogE(LOG_TAG,"bluetooth not supported on device");
		}
		else
		{
			// Returns true when a listener already exists or was just created; m_uuid must be a
			// valid UUID string, since UUID.fromString throws IllegalArgumentException otherwise.
			if(m_server == null){	
				java.util.UUID uuid = java.util.UUID.fromString(m_uuid);

				try {
					// From Honeycomb on the listener is insecure, so the link key need not be
					// authenticated.
					if (apiVersion >= Build.VERSION_CODES.HONEYCOMB) {
						m_server = m_adapter.listenUsingInsecureRfcommWithServiceRecord(m_name, uuid);
					}else
					{
						m_server = m_adapter.listenUsingRfcommWithServiceRecord(m_name, uuid);
					}
					CLog.LogI(LOG_TAG,"created server socket");
					ok = true;
				} catch (IOException e) {
					CLog.LogE(LOG_TAG,"listen() failed "+e);
				}
			}
			else
			{
				CLog.LogI(LOG_TAG,"device allready listening");
				ok = true;
			}
		}
		return ok;
	}
	
	private BluetoothServerSocket m_server = null;
	private String m_name;
	private BluetoothAdapter m_adapter;
	private CPenDeviceComEvents m_cpde;
	
	/**
	 * False when there is no adapter or Bluetooth is switched off; run() closes down when this
	 * fails after a round.
	 */
	private boolean checkBluetoothStatus(){
		BluetoothAdapter tmpBA;
		tmpBA = BluetoothAdapter.getDefaultAdapter();
		if(tmpBA  == null || (!tmpBA.isEnabled())){
			return false;
		}
		return true;
	}
	/**
	 * Try to establish a connection. When established create a ComThread to
	 * handle it. Class is done when ComThread is done.
	 */
	@Override
	public void run()
	{
		CLog.LogI(LOG_TAG,"start thread");
		if(open())
		{
			while(!terminate)
			{
							
				try {
					// Called every round because the listener is closed and nulled after each
					// accept, so this creates a new one.
					if(open())
					{
						CLog.LogI(LOG_TAG,"Start listening");
						connection = m_server.accept();
						CLog.LogI(LOG_TAG,"Connection accepted");
						// Closing the listener right after accept means no second pen can connect
						// while this one is served.
						m_server.close();
						m_server = null;
						CLog.LogI(LOG_TAG,"Stop listening");
						m_cpde.PenConnect();
						m_cpen = new BTStreamer(connection, m_cpde);
						m_cpen.start();
						// Blocks this thread until the streamer thread ends, so the next accept
						// waits for the current pen to go.
						m_cpen.join();
					}
					else
					{
						CLog.LogI(LOG_TAG,"open fail, terminating");
						close();
					}
				} catch (IOException e) {				
					CLog.LogD(LOG_TAG,"IOException handled");
				} catch (InterruptedException e) {
					CLog.LogD(LOG_TAG,"InterruptedException handled");
				}
				finally
				{
					CLog.LogD(LOG_TAG,"finalizer");
					if(!checkBluetoothStatus()) {
						CLog.LogE(LOG_TAG,"bt disabled exit");
				   		close();
				   	}
				   	// Reported after every round, also after an exception or a failed open.
				   	m_cpde.PenDisconnect();
				}
			}
		}
		else
		{
			CLog.LogE(LOG_TAG,"open() failed");
		}
		CLog.LogI(LOG_TAG,"exit thread");
	}
}
