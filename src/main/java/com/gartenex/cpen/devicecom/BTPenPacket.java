/*
 * Holds one Bluetooth pen packet: its four 16-bit header fields and the payload bytes read after
 * them.
 */
package com.gartenex.cpen.devicecom;

import java.io.DataInputStream;
import java.io.IOException;

class BTPenPacket {
 
	/** Reads two bytes as an unsigned little-endian 16-bit value. */
	protected static int readShortToInt( DataInputStream is ) throws IOException
	{
		short[] bytes = {(short) (is.readByte()&0xff),(short) (is.readByte()&0xff)};
    	// Bytes 0x34 then 0x12 give 0x1234.
    	return (((bytes[1] << 8) | bytes[0]) &0xFFFF);
    }
   
   public static int BT_HEADER_SIZE = 8;
   public static int MAX_USB_MSG_LEN = 1060;
   public int sequence;
   public int type;
   public int payloadLength;
   public int payloadChecksum;
   public byte[] payload;
}
