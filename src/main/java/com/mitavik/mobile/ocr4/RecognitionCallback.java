package com.mitavik.mobile.ocr4;

/** 
 * Callback interface. All methods are called from UI thread.
 * Methods are called through Handler messages. For that reason the methods are not called immediately when task is recognized.
 */
public interface RecognitionCallback
{
    /**
     * It is called after every portion of work done. Makes calling Handler.Callback.handleMessage().
     * @param percentage   Recognition percent completed.
     * @param warningID    It holds 0 if no warnings.
     */
	void called( int percentage, int warningID );

    /**
     * It is called when an exception happened during recognition. Makes calling Handler.Callback.handleMessage().
     * @param e   An exception.
     */
	void failed( final Exception e );

    /**
     * It is called when recognition finished. Makes calling Handler.Callback.handleMessage().
     * @param result   Result of recognition.
     */
	void finished( final Object result );
}
