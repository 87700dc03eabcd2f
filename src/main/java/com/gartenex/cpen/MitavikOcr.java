/*
 * Activity that holds a CTMobileOcrEngine but does no OCR work itself: the constructor creates the
 * engine without initializing it, and onCreate only logs and calls the superclass.
 */
package com.gartenex.cpen;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MitavikOcr extends Activity
{
	private String LOG_TAG = "MobileOcrEngine";
	CTMobileOcrEngine ocr = null;
	
	public MitavikOcr() throws Exception
	{
		ocr = new CTMobileOcrEngine();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Log.d(LOG_TAG, "MitavikOcr-onCreate");
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "MitavikOcr-onCreate done");
    }
}
