package com.gartenex.cpen;

import com.gartenex.cpen.devicecom.CLog;

class ImageLib {
	private static ImageLibEvents mile = null;
	/**
	 * Created at class load so the static callbacks have an instance for calling DestroyScanImage
	 * when no listener is registered.
	 */
	private static ImageLib internal = new ImageLib();
	private static String LOG_TAG = "ImageLibJava";

    static { 
        // Runs during class initialisation, after the static fields above; none of the native
        // methods below work before it.
        System.loadLibrary("ImageLibEngine");
    }

    protected ImageLib(ImageLibEvents  ile) {
		// The listener is static, so every instance shares it, and each construction with a
		// listener replaces the earlier one.
		mile = ile;
	}

    /**
     * Leaves any listener already registered in place.
     */
    protected ImageLib() {
	}

	/***
	 * Called by native code.
	 * The Java callback for a Image event notification
	 * @param imageHandle
	 * @param scanId
	 * @param errorCode
	 */
	public static void ImageCallback(long imageHandle, long scanId, int errorCode) {
		CLog.LogI(LOG_TAG, "ImageCallback");
		if(mile!=null) {
			mile.ImageCallback(imageHandle, scanId, errorCode);
		}
		else { 
			// With no listener nothing else receives this handle, so it is released here; when a
			// listener exists, releasing it is the listener's job.
			CLog.LogI(LOG_TAG, "Destroying image handle");
			internal.DestroyScanImage(imageHandle);
		}
	}
	/***
	 * Called by native code.
	 * The Java callback for cursor NON-ink motion  
	 * @param X, Y, Xfrac, Yfrac
	 */
	public static void CoordCallback(long X, long Y, long Xfrac, long Yfrac) {
		CLog.LogI(LOG_TAG, "CoordCallback");
		// Events that arrive while no listener is registered are dropped.
		if (mile != null) {
			mile.CoordCallback(X, Y, Xfrac, Yfrac);
		}
	}
	
	/***
	 * Called by native code.
	 * The Java callback for when the pen buttons are pressed/depressed
	 * @param buttonCode
	 * @param buttonState
	 */
	public static void ButtonCallback(int buttonCode, int buttonState) {
		CLog.LogI(LOG_TAG, "ButtonCallback");
		if(mile != null) {
			mile.ButtonCallback(buttonCode, buttonState);
		}
	}
	
	/***
	 * Called by native code.
	 * The Java callback for when the pen starts scanning 
	 */
	public static long ScanStartCallback() {
		CLog.LogI(LOG_TAG, "ScanStartCallback");
        if (mile != null) {
        	mile.ScanStartCallback();
        }
		// Always returns 1; the listener's own return value is ignored.
		return 1;
	} 

	
	/***
	 * Called by native code.
	 * The Java callback for when the pen stops scanning 
	 * @param ScanId
	 */
	public static void ScanStopCallback(long ScanId) {
		CLog.LogI(LOG_TAG, "ScanStopCallback");
		if (mile != null) {
			mile.ScanStopCallback(ScanId);
		}
	}
	
	
	/******************
	 * Native Methods *
	 ******************/
	
    public native int InitializeWrapper(); 
    public native int UnInitializeWrapper(); 
    public native int SendPenData(byte[] penData);
	public native int SendPenDataUSB(byte[] penData, long length);
    public native long GetResolution(long imageHandle);
    public native long GetWidth(long imageHandle);
    public native long GetHeight(long imageHandle);
    public native long GetRawSize(long imageHandle);
    public native long GetBitmapSize(long imageHandle);
    public native char WriteRaw(long bitmapBuf, byte[] rawBuf, long rawDataLen);
    public native void WriteBitmap(long boardHandle, byte[] bitmapBuf, long bitmapBufLen);
    public native long GetByteWidth(long imageHandle);
    public native char GetScanDirection(long imageHandle);
    public native long GetScanNumDirectionChange(long imageHandle);
    public native long GetScanMaxSpeed(long imageHandle);
    public native void DestroyScanImage(long imageHandle); 
    public native void ResetButtonState();
    /**
     * Returns a settings handle for the setters and getters below; pair it with
     * DestroyScanSettings.
     */
    public native long CreateScanSettings();
    public native void DestroyScanSettings(long scanSettings);
    public native int SetScanSettings(long scanSettings);
    public native void SetRasterFilterOn(long scanSettings, int rasterFilterOn);
    public native void SetThickness(long scanSettings, int thickness);
    public native void SetHorizontalOnly(long scanSettings, int horizontalOnly);
    public native void SetEnforcedScanDirection(long scanSettings, int enforcedScanDirection);
    public native void SetLineExtractionOn(long scanSettings, int lineExtractionOn);
    public native void SetAdjustDeskewForAsianCharacters(long scanSettings, int adjustDeskewForAsianCharacters);
    public native int GetLineExtractionOn(long scanSettings);
    public native int GetThickness(long scanSettings);
    public native int GetHorizontalOnly(long scanSettings);
    public native int GetAdjustDeskewForAsianCharacters(long scanSettings);
    public native int GetEnforcedScanDirection(long scanSettings);
    public native char GetRasterFilterOn(long scanSettings);
}
