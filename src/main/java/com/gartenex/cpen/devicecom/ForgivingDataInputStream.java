package com.gartenex.cpen.devicecom;

import java.io.DataInputStream;
import java.io.InputStream;

class ForgivingDataInputStream extends DataInputStream 
{
	
	protected ForgivingDataInputStream(InputStream is)
	{
		super(is);
	}

	/** Blocks on end of stream until more data becomes available instead of returning -1. */
	@Override
	public int read()
	{
		int res = 0;
		try
		{
			// Reaching the end of the stream waits instead of returning -1, polling every 200 ms
			// until data is available. Any exception returns 0. Only this single-byte read is
			// changed.
			while((res = super.read()) < 0)
			{
				while(available() == 0)
				{
					try {
						Thread.sleep(200);
					} catch (Exception e1) {
					}
				}
			}
		}catch(Exception e){ res = 0;}
		return res;
	}
}
