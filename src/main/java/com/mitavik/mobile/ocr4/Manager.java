package com.mitavik.mobile.ocr4;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.EnumSet;
import java.util.Set;

import junit.framework.Assert;

public class Manager
{
	/**
	 * The library is loaded on every call, which has no effect after the first. Only the first
	 * call creates the Manager; later calls return it and ignore both arguments.
	 */
	public static Manager instance( AssetManager assetManager, String[] customerKeys )
	{
		Assert.assertNotNull( "assetManager argument is null in Manager.instance( AssetManager assetManager, String[] customerKeys ).", assetManager );

		System.loadLibrary( "MobileOcrEngine" );

		if ( instance == null ) {
			instance = new Manager( assetManager, customerKeys );
		}
		return instance;
	}

	private Manager( AssetManager assetManager, String[] customerKeys )
	{
		// Context.instance replaces any earlier Context and destroys its native state.
		recognitionContext = Context.instance( customerKeys );

		Assert.assertNotNull( "Internal error. Failed to init native recognition context.", recognitionContext );

		recognitionContext.setAssetManager( assetManager );
	}
	
	/**
	 * Same rule as the asset variant, but data files are then read from pathToData.
	 */
	public static Manager instance( String pathToData, String[] customerKeys )
	{
	    Assert.assertNotNull( "pathToData argument is null in Manager.instance( String pathToData, String[] customerKeys ).", pathToData );
	    
	    System.loadLibrary( "MobileOcrEngine" );
	    
	    if ( instance == null ) {
	        instance = new Manager( pathToData, customerKeys );
	    }
	    return instance;
	}
	
	private Manager( String pathToData, String[] customerKeys )
    {
        recognitionContext = Context.instance( customerKeys );
        
        Assert.assertNotNull( "Internal error. Failed to init native recognition context.", recognitionContext );
        
        recognitionContext.setPathToData( pathToData );
    }


	public static Manager getExistingInstance()
	{
		return instance;
	}

	public static void destroyInstance() // Static method used to destroy when instance is unknown.
	{
		// destroy clears the Context and its native state before the static reference is dropped.
		if ( instance != null ) { // FIXME: now calling destroy directly to destroy native context before destroying java layer
			instance.destroy();
			instance = null;
		}
	}

	private void destroy()
	{
		if ( this == instance ) // FIXME this check is useless in singleton pattern
		{
			recognitionContext = null;
			Context.destroyInstance();
		}
	}

	// --- OTHER MEMBERS --------------------------------------------------------------------------

	public void setLanguages( Set<RecognitionLanguage> languages )
	{
	    recognitionContext.setLanguages( languages );
	}

    public EnumSet<RecognitionLanguage> getAvailableDictionaryLanguages()
    {
        // Starts with every language and removes those whose data files cannot be opened. Each
        // check opens the files, so this costs one probe per file.
        EnumSet<RecognitionLanguage> availableLanguages = EnumSet.allOf( RecognitionLanguage.class );

        for ( RecognitionLanguage language : RecognitionLanguage.values() ) {
            if ( !recognitionContext.isLanguageAvailableForDictionaryRecognition( language ) ) {
                availableLanguages.remove( language );
            }
        }

        return availableLanguages;
    }

    public EnumSet<RecognitionLanguage> getAvailableBcrLanguages()
    {
        EnumSet<RecognitionLanguage> availableLanguages = EnumSet.allOf( RecognitionLanguage.class );

        for ( RecognitionLanguage language : RecognitionLanguage.values() ) {
            if ( !recognitionContext.isLanguageAvailableForBcrRecognition( language ) ) {
                availableLanguages.remove( language );
            }
        }

        return availableLanguages;
    }

    // Throws RuntimeException if there is some problem with languages.
	public void recognizeImage( Bitmap image, RecognitionCallback callbackObject )
	{
		Assert.assertNotNull( "image argument is null in Manager.recognizeImage( Bitmap image, * ).", image );

		// Image recognition needs dictionary-level availability, not just patterns. Checked before
		// the slot is claimed, so a failed check leaves no run in progress.
		recognitionContext.checkLanguagesForDictionaryRecognition();      // may throw RuntimeException

		// Asserts that no other run is in progress and claims the slot before the thread start.
		recognitionContext.recognitionStarted();

		recognitionContext.setCallbackObject( callbackObject );
		recognitionContext.setImage( image );

		// A new thread object is made for each run and replaces the previous reference.
		recognitionThread = new RecognitionThread(); // singleton?
		recognitionThread.setRecognitionContext( recognitionContext );
		recognitionThread.setFinishedHandler( finishedCallbackHandler ); // from Manager
		recognitionThread.setErrorHandler( errorCallbackHandler ); // from Manager

		recognitionThread.start();
	}

    // Throws RuntimeException if there is some problem with languages.
	public void recognizeBusinessCard( Bitmap image, RecognitionCallback callbackObject )
	{
		Assert.assertNotNull( "image argument is null in Manager.recognizeBusinessCard( Bitmap image, * ).", image );

		recognitionContext.checkLanguagesForBcrRecognition();             // may throw RuntimeException

		recognitionContext.recognitionStarted();

		recognitionContext.setCallbackObject( callbackObject );
		recognitionContext.setImage( image );
		// Progress messages reach the callback only through this handler.
		recognitionContext.setCallbackHandler( recognitionCallbackHandler );

		recognitionThread = new BcrThread(); // singleton?
		recognitionThread.setRecognitionContext( recognitionContext );
		recognitionThread.setFinishedHandler( finishedCallbackHandler ); // from Manager
		recognitionThread.setErrorHandler( errorCallbackHandler ); // from Manager

		recognitionThread.start();
	}

	public Object getResult()
	{
		return recognitionContext.getResult();
	}
	
	public void setImageResolution( int resolution )
	{
		recognitionContext.setImageResolution( resolution );
	}
	
	public void setRecognitionOptions( int recognitionOptions )
	{
	    recognitionContext.setRecognitionOptions( recognitionOptions );
	}
	
	public boolean isRecognitionInProgress()
	{
		return recognitionContext.isRecognitionInProgress();
	}

	public void stopRecognition()
	{
		recognitionContext.setNeedToStopFlag();
	}

    //--- NESTED CLASSES --------------------------------------------------------------------------

    public class RecognitionOptions {

        public static final int DEFAULT                       = 0;

        // If this flag is set, then deskew image will not be
        // executed before the the page layout analysis.
        public static final int DISABLE_DESKEW                = 0x1;

        // If this flag is set, then page orientation will be checked in all 4 directions,
        // otherwise the default orientation will be used as result.
        public static final int DETECT_PAGE_ORIENTATION       = 0x2;
        
        // Internal flag that indicate CJK language or languages are used.
        // Don't set it to true, if Japanese and/or Chinese and 
        // some other non-CJK languages are chosen. 
        public static final int HAS_CJK                       = 0x10;
        
        // Internal flag that indicate CJK and non-CJK language or languages are used.
        public static final int IS_EUROPEAN_WITH_SOME_CJK     = 0x40;
        
        // If this flag is set, then all orientation of text will be used,
        // otherwise only horizontal oriented text lines will be recognized. 
        public static final int FIND_ALL_TEXT                 = 0x20;
        
        // If this flag is set, then vertical text lines will be skipped.
        // In other words vertical text lines will be not recognized.
        public static final int PROHIBIT_VERTICAL_CJK_TEXT    = 0x80;
        
        // If this flag is set, then recognize only MICR string, not all page. 
        public static final int MICR_MODE                     = 0x100;
        
    }
    
	// --- FIELDS ---------------------------------------------------------------------------------

	// singleton
	private static Manager instance = null;

	private Context recognitionContext;
	
	private WorkThread recognitionThread; // runs image recognition and business card recognition

	/**
	 * Handlers made with no Looper bind to the thread that builds the Manager, so all callbacks
	 * run on that thread.
	 */
	private final Handler recognitionCallbackHandler = new Handler() {

		@Override
		public void handleMessage( Message msg )
		{
			if ( recognitionContext == null ) { // destroyed while the run was going on
				return;
			}
			// Locks the Context, the same monitor that recognitionStarted and recognitionFinished
			// use.
			synchronized ( recognitionContext ) {
				recognitionContext.getCallbackObject().called( msg.arg1, msg.arg2 );
			}
		}
	};

	private final Handler finishedCallbackHandler = new Handler() {

		@Override
		public void handleMessage( Message msg )
		{
			if ( recognitionContext == null ) { // destroyed while the run was going on
				return;
			}
			synchronized ( recognitionContext ) {
				recognitionContext.getCallbackObject().finished( recognitionContext.getResult() );
			}
		}
	};

	private final Handler errorCallbackHandler = new Handler() {

		@Override
		public void handleMessage( Message msg )
		{
			if ( recognitionContext == null ) { // destroyed while the run was going on
				return;
			}
			synchronized ( recognitionContext ) {
				// The failure text comes from the String result, set by native code or by
				// setErrorMessageIfNoResults.
				recognitionContext.getCallbackObject().failed( new Exception( recognitionContext.getErrorMessage() ) );
			}
		}
	};
}
