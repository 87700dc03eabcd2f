/*
 * Reads two raw OCR-B template resources into byte arrays and passes both to the native Init from
 * the OcrB library. initializeOcrB reports the outcome as 1 or 0. OcrRecognizeImage and Uninit are
 * further native entry points.
 */
package com.gartenex.cpen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OcrBEngine extends Activity {

	private static final String LOG_TAG = "OcrBEngine";
	private byte[] dat400 = null;
	private byte[] dat500 = null;



	static {
		System.loadLibrary("OcrB");
	}

	/**
	 * Returns 1 unless reading either resource throws IOException. In that case Init is skipped
	 * and 0 is returned.
	 */
	public int initializeOcrB(Context context) {
		int oneIfSuccess = 1;
		try {
			Log.d(LOG_TAG, "initializeOcrB");
			loadData(context);
			Init(dat400, dat500);
		} catch (IOException e) {
			oneIfSuccess=0;
			e.printStackTrace();
		}
		return oneIfSuccess;
	}



	private void loadData(Context context) throws IOException {
		dat400 = readFile(context.getResources().openRawResource(R.raw.ocrbtemplates_res400));
		dat500 = readFile(context.getResources().openRawResource(R.raw.ocrbtemplates_res500));
	}



	/**
	 * Sizes the buffer from available(), then readFully throws EOFException if the stream ends
	 * before the buffer is full.
	 */
	private byte[] readFile(InputStream is) throws IOException {
		int size = is.available();
		byte[] buffer = new byte[size];
		new DataInputStream(is).readFully(buffer);
		is.close();
		return buffer;
	}

	public native void Init(byte[] ocrbTemplates400, byte[] ocrbTemplates500);
	public native void Uninit();
	public native String OcrRecognizeImage(byte[] dataDib, long width,long height, long scalableWidth, long scalableHeight);
}
