/*
 * Receives the pen events that ImageLib's static native callbacks forward: scan images, scan start
 * and stop, buttons and cursor motion.
 */
package com.gartenex.cpen;

public interface ImageLibEvents
{
	public void ImageCallback(long imageHandle, long scanId, int errorCode);
	public long ScanStartCallback();
	public void ScanStopCallback(long scanId);
	public void ButtonCallback(int buttonCode, int buttonState);
	public void CoordCallback(long X, long Y, long Xfrac, long Yfrac);
}
