/*
 * Reads framed packets from a connected Bluetooth socket on its own thread and passes them to the
 * event handler. Each packet is an 8-byte header of four little-endian 16-bit fields, then a
 * payload that is length-checked and checksummed. Payload bytes 4 and 5 carry a message id that
 * selects firmware info, battery info or a plain pen packet. run() sends two single bytes, reads
 * packets until an IOException or close() sets terminate, and then closes the streams and the
 * socket.
 */
package com.gartenex.cpen.devicecom;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BTStreamer extends Thread
{
	private String LOGTAG = "BTStreamer";
	private CPenDeviceComEvents m_cpde = null;
	/**
	 * Volatile because close() writes it from another thread while run() reads it.
	 */
	volatile boolean terminate = false;
	char[] m_btHdr = new char[BTPenPacket.MAX_USB_MSG_LEN];
	short m_bytesOfHdrRead = 0;
	short m_PLLength;
	short m_bytesOfPLRead;
	short BT_INFO_MSG_ID = 0x7001;
	short BATTERY_STATUS_MSG_ID = 0x6000;
	
	BluetoothSocket m_socket;
	DataInputStream m_is;
	OutputStream m_os;

	protected BTStreamer(BluetoothSocket sock, CPenDeviceComEvents cpde)
	{
		m_cpde = cpde;
		m_socket = sock;
		try
		{
			m_is = new DataInputStream(new ForgivingDataInputStream(m_socket.getInputStream()));
			m_os = new DataOutputStream(m_socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	boolean send(byte[] request) 
	{
		try {
			m_os.write(request);
			return true;
		} catch (IOException e) {			
			e.printStackTrace();
			return false;
		}
	}
	
	
	boolean isChecksumValid(BTPenPacket packet)
	{
		 int sum = 0;
		 // Sum of the unsigned payload bytes kept to 16 bits; for payload {0xFF, 0x02} the sum is
		 // 0x101, so payloadChecksum must be 0x0101.
		 for(int i = 0; i < packet.payloadLength ; i++)
		 {
			 sum += (packet.payload[i]&0xFF);
		 }
		 if(packet.payloadChecksum == (sum & 0xFFFF))
			 return true;
		 else
			 return false;
	}
	
	private void readBytes( byte[] buffer, int len ) throws IOException
	{
    	// A single read may return fewer than len bytes, so readFully keeps reading until len is
    	// filled; an end of stream before that throws EOFException.
    	m_is.readFully(buffer, 0, len );
    }	 
		
	private void readHeader( BTPenPacket packet) throws IOException
	{
		// Field order on the wire is type, sequence, length, checksum, two bytes each, 8 bytes in
		// all.
		packet.type = BTPenPacket.readShortToInt(m_is);
        packet.sequence = BTPenPacket.readShortToInt(m_is);        
        packet.payloadLength = BTPenPacket.readShortToInt(m_is);
        packet.payloadChecksum = BTPenPacket.readShortToInt(m_is);
	}
	 
	private void readPayload( BTPenPacket packet ) throws IOException
	{
		packet.payload = new byte[packet.payloadLength];
		readBytes(packet.payload, packet.payloadLength );
	}
		
	void readDataFromSocket() throws IOException
	{	
		BTPenPacket packet = new BTPenPacket();
		readHeader(packet);
	    // A packet longer than MAX_USB_MSG_LEN is dropped: its payload is read and thrown away.
	    if (packet.payloadLength > BTPenPacket.MAX_USB_MSG_LEN)
	    {
	    	Log.e(LOGTAG, "*** packet.payloadLength > MAX_USB_MSG_LEN");
	    	readPayload( packet );
			return;
	    }
		readPayload( packet );
		if( !isChecksumValid(packet) ) 
		{
			Log.e(LOGTAG, "*** Invalid checksum of payload\n");
	        return;
	    } 
		if (m_cpde != null)
		{
			byte[] packetBT = packet.payload;
			
			// From API 17 on, an empty payload ends the read loop after this packet.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if(packetBT.length == 0){
					terminate = true;
				}
			}
			
			if(packetBT != null)
			{
				if(packetBT.length>0)
				{
					if(packetBT.length < 6)
					{
						Log.e(LOGTAG, "*** payload too short for message id");
						return;
					}
					// Little-endian id from payload bytes 4 and 5; bytes 0x01 and 0x70 give
					// 0x7001, the firmware info id.
					int msg_nr = ((packetBT[4]&0xFF) | ((packetBT[5]&0xFF)<<8))&0xFFFF;
					CLog.LogD(LOGTAG,"MSG ID: "+msg_nr);
					if (msg_nr == BT_INFO_MSG_ID)
					{
						CLog.LogD(LOGTAG,"BT_INFO_MSG_ID");
						String major = Integer.toHexString(packetBT[3]);
						String minor = Integer.toHexString(packetBT[2]);
						// A minor below 0x10 gets a leading zero: major 1 and minor 5 give "1.05",
						// while minor 0x12 gives "1.12".
						if(packetBT[2] <= 0xF)
						{
							major = major+"."+"0"+minor;
							CLog.LogD(LOGTAG,major);
							m_cpde.FirmWareInfo(major);
						}
						else
						{
							major = major+"."+minor;
							CLog.LogD(LOGTAG,major);
							m_cpde.FirmWareInfo(major);
						}
						
					}
					else if (msg_nr == BATTERY_STATUS_MSG_ID)
					{
						CLog.LogD(LOGTAG,"BATTERY_STATUS_MSG_ID");
						// A battery status is at least 14 bytes. The level is byte 6 read unsigned,
						// and the charging state is byte 10 read signed.
						if(packetBT.length < 14)
						{
							Log.e(LOGTAG, "*** payload too short for battery status");
							return;
						}
						m_cpde.BatteryInfo(Integer.toString(packetBT[6]&0xFF), Integer.toString(packetBT[10]));
					}
					else
					{
						// Any other id passes the whole payload on unchanged.
						m_cpde.NewPenPacket(packet.payload);
					}
					
				}
			}
		   
		}
	}
	
	@Override
	public void run()
	{
		CLog.LogI(LOGTAG, "start thread");
		byte data[] = {(byte)32};
		byte data2[] = {(byte)'\272'};
		send(data);
		send(data2);
		while(!terminate)
			try {
				readDataFromSocket();
			} catch (IOException e) {			
				// Any read error ends the loop; the streams and the socket are then closed below.
				terminate = true;
			}
		try {
			if(m_is != null) m_is.close();
			if(m_os != null) m_os.close();
			if(m_socket != null) m_socket.close();
		} catch (IOException e) {
			CLog.LogD(LOGTAG,"IOException before exit thread");
			e.printStackTrace();
		}
		
		CLog.LogI(LOGTAG, "exit thread");
	}

	


	/**
	 * Only sets the flag; run() sees it after its current read returns, so a blocked read is not
	 * interrupted.
	 */
	public void close() {
		
		CLog.LogD(LOGTAG,"ending thread");
		terminate = true;
    }

   
}
