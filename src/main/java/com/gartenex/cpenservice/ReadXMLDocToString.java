/*
 * Fetches an XML document from a URL, pulls the text inside its "version" element and turns it
 * into an int, giving 0 when fetching, parsing or number conversion fails.
 * GetKeyboardVersionFromServer returns that value directly to its caller. onHandleIntent reads the
 * URL from the intent's "url" extra, runs the same scan on the service's worker thread and sends
 * the value in a Bundle to the intent's "receiver" ResultReceiver. Both block on network I/O in
 * the thread that calls them.
 */
package com.gartenex.cpenservice;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReadXMLDocToString extends IntentService 
{	
	private static final String	TAG = "ReadXMLDocToString";
	/**
	 * Result code passed to ResultReceiver.send, letting the receiver tell this result apart from
	 * others.
	 */
	public static final int		KEYBOARD_VERSION = 5555;
	
	
    /**
     * Calls the IntentService constructor with a name for the worker thread.
     */
    public ReadXMLDocToString(String name) {
        super(name);
    }

    /**
     * The system creates a started service through this constructor.
     */
    public ReadXMLDocToString() {
        super(TAG);
    }
    
    /**
     * Any exception in opening, parsing or converting is caught and logged, leaving the result at
     * 0; for a body of <version>12</version> the result is 12.
     */
    public int GetKeyboardVersionFromServer(String urldisplay)
	{
		int 			keyboardVersion = 0;
		XmlPullParser	xpp;
		try 
		{
			URL url = new URL(urldisplay);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    xpp = factory.newPullParser();
		    InputStream stream = url.openStream();
		    xpp.setInput(stream,null);
		    int eventType = xpp.getEventType();
		    String text = null;
		    String startTag = null;

		    while (eventType != XmlPullParser.END_DOCUMENT) 
		    {
		         if(eventType == XmlPullParser.START_TAG)
		         {
		              // startTag holds the name of the element most recently opened and is cleared
		              // by any end tag, so for <version>3<x/>4</version> only "3" is kept, since
		              // "4" follows the end of x.
		              startTag = xpp.getName();
		         }
		         else if(eventType == XmlPullParser.END_TAG) 
		         {
		              startTag = null;
		         } 
		         else if(eventType == XmlPullParser.TEXT) 
		         {
		              if ("version".equals(startTag)) 
		              {
		                   // If several version elements appear, the text of the last one wins.
		                   text = xpp.getText();
		              }	
		         }
		    eventType=xpp.next();
		    }
		    stream.close();
		    Log.d(TAG,text);	    
		    keyboardVersion = Integer.parseInt(text);
		}
		catch (Exception e) 
		{
			Log.d(TAG,e.toString());
		}
	 return (keyboardVersion);
	}
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {

    	
        // Gets data from the incoming Intent
        String 	urldisplay = intent.getStringExtra("url");
        // Stays null when the fetch or parse fails or no version text is found.
        String 	text = null;
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        XmlPullParser	xpp;
        
        try 
		{
			URL url = new URL(urldisplay);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    xpp = factory.newPullParser();
		    InputStream stream = url.openStream();
		    xpp.setInput(stream,null);
		    int eventType = xpp.getEventType();
		    String startTag = null;
		    while (eventType != XmlPullParser.END_DOCUMENT) 
		    {
		         if(eventType == XmlPullParser.START_TAG)
		         {
		              startTag = xpp.getName();
		         }
		         else if(eventType == XmlPullParser.END_TAG) 
		         {
		              startTag = null;
		         } 
		         else if(eventType == XmlPullParser.TEXT) 
		         {
		              if ("version".equals(startTag)) 
		              {
		                   text = xpp.getText();
		              }	
		         }
		    eventType=xpp.next();
		    }
		    stream.close();
		    Log.d(TAG,text);	    
		}
		catch (Exception e) 
		{
			Log.d(TAG,e.toString());
		}

        // A missing or malformed version is reported as 0
        int keyboardVersion = 0;
        try
        {
            // Text is taken as is, so surrounding whitespace such as "<version> 7 </version>"
            // makes parseInt throw and leaves 0.
            keyboardVersion = Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            Log.d(TAG,e.toString());
        }

        // Send the result
        Bundle bundle = new Bundle();
        bundle.putInt("keyboardVersion", keyboardVersion);
        // Sent on every path, with 0 for any failure.
        receiver.send(KEYBOARD_VERSION, bundle);
    }		



}
