/*
 * Holds the settings and input for one recognition run and moves them into the native engine.
 * Setters and availability checks run on the caller's thread. RecognizeImage or
 * RecognizeBusinessCard runs on the worker thread and pushes, in order, customer keys, the image,
 * language IDs, and then pattern, dictionary and keyword files, all in chunks. It then calls
 * native recognition and destroys the native context afterwards, whether recognition succeeded or
 * failed. recognitionStarted and recognitionFinished bracket each run under the object lock. The
 * static callback is invoked from native code; it posts progress to a Handler and reports whether
 * to stop.
 */
package com.mitavik.mobile.ocr4;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrLayout;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

/*
 * Hidden class.
 * Stores all necessary data for recognition, manages interaction with native recognition context.
 * Uses singleton pattern.
 */
class Context
{

	/**
	 * Destroys any existing native context, then replaces the singleton with a fresh Context
	 * holding only the keys, so the asset manager, path, languages and options must be set again.
	 * A null key array throws only after the native context is already destroyed.
	 */
	static Context instance( String[] _customerKeys )
	{
		destroyNativeContextInstance();
		
		if ( _customerKeys == null )
			throw new IllegalArgumentException( "customerKeys array should not be null in MocrManager.instace(*) method." );
		
		instance = new Context();
		
		instance.customerKeys= _customerKeys;
		
		return instance;
	}

	// Used in MocrManager only.
	static void destroyInstance()
	{
		// Destroys the native context before dropping the reference; when there is no instance,
		// nothing happens.
		if ( instance != null ) {
			destroyNativeContextInstance();
			instance = null;
		}
	}

	// --- OTHER MEMBERS --------------------------------------------------------------------------

	public void setImage( Bitmap image ) // can be called from different thread
	{
		// junit Assert throws AssertionFailedError, an Error rather than an Exception.
		Assert.assertNotNull( "image argument is null in MocrContext.setImage( Bitmap image ).", image );

		imageToRecognize = image;
	}

	public void setCallbackObject( RecognitionCallback newCallbackObject )
	{
		callbackObject = newCallbackObject;
	}

	public RecognitionCallback getCallbackObject()
	{
		return callbackObject;
	}

	public void setCallbackHandler( Handler handler )
	{
		Assert.assertNotNull( "handler argument is null in MocrContext.setCallbackHandler( Handler handler ).", handler );

		callbackHandler = handler;
	}

	public void setAssetManager( AssetManager _assetManager )
	{
		Assert.assertNotNull( "assetManager argument is null in MocrContext.instance(*).", _assetManager );
		
		assetManager = _assetManager;
	}
	
	public void setPathToData( String _pathToData )
	{
		Assert.assertNotNull( "pathToData argument is null in MocrManager.instance(*).", _pathToData );
		
		pathToData = _pathToData;
	}

	public void setImageResolution( int resolution )
	{
		// Negative values clamp to 0, so -72 becomes 0, the same as the field's default.
		imageResolution = resolution < 0 ? 0 : resolution;
	}
	
	public void setRecognitionOptions( int newImageProcessingOptions )
	{
	    imageProcessingOptions = newImageProcessingOptions;
	}
	
	public void recognitionStarted() // thread safe
	{
		// The check and the set share one lock, so two racing callers cannot both start; the
		// second fails the assertion. Clearing needToStop keeps a stop request from an earlier run
		// from cancelling this one.
		synchronized ( this ) {
			Assert.assertTrue( "Another recognition is in progress. stopRecognition() method of Manager can be used.", recognitionInProgress == false );
			recognitionInProgress = true;
			needToStop = false;
		}
	}

	public void recognitionFinished() // thread safe
	{
		synchronized ( this ) {
			// Resetting callbackCount makes progress throttling start again at 0, and releaseData
			// frees the native image and data for the next run.
			recognitionInProgress = false;
			imageToRecognize = null;
			needToStop = false;
			callbackCount = 0;
			releaseData();
		}
	};

	public boolean isRecognitionInProgress() // thread safe
	{
		synchronized ( this ) {
			return recognitionInProgress;
		}
	};

	public void setNeedToStopFlag()
	{
		synchronized ( this ) {
			// The native loop sees this through callback(), which then returns 0.
			needToStop = true;
		}
	}
	
    public void setLanguages( Set<RecognitionLanguage> languages )
    {
        // Stores the set as given and marks all three data kinds stale, so the next run reloads
        // patterns, dictionaries and keywords.
        recognitionLanguages = languages;
        
        needToUpdatePatterns = true;
        needToUpdateKeywords = true;
        needToUpdateDictionaries = true;
    }

    // Throws exception if necessary.
    public void checkLanguagesForRecognition()
    {
        // A null set fails here; otherwise every language must pass
        // isLanguageAvailableForRecognition.
        Assert.assertNotNull( "Recognition languages have not been set.", recognitionLanguages );

        for ( RecognitionLanguage language : recognitionLanguages ) {
            Assert.assertTrue( language.toString() + " language is unavailable for text recognition.",
                    isLanguageAvailableForRecognition( language ) );
        }
    }

    // Throws exception if necessary.
	public void checkLanguagesForDictionaryRecognition()
	{
        Assert.assertNotNull( "Recognition languages have not been set.", recognitionLanguages );
        
        for ( RecognitionLanguage language : recognitionLanguages ) {
            Assert.assertTrue( language.toString() + " language is unavailable for text recognition with dictionary.",
                    isLanguageAvailableForDictionaryRecognition( language ) );
        }
	}

    // Throws exception if necessary.
	public void checkLanguagesForBcrRecognition()
	{
        Assert.assertNotNull( "Recognition languages have not been set.", recognitionLanguages );

        for ( RecognitionLanguage language : recognitionLanguages ) {
            Assert.assertTrue( language.toString() + " language is unavailable for BCR recognition.",
                    isLanguageAvailableForBcrRecognition( language ) );
        }
	}

    public boolean isLanguageAvailableForRecognition( RecognitionLanguage language )
    {
        // isDataFileExists counts a null name as present, so a language without an additional
        // patterns file still passes.
        return isDataFileExists( language.getPatternsFileName() )
                && isDataFileExists( language.getAdditionalPatternsFileName() );
    }

	public boolean isLanguageAvailableForDictionaryRecognition( RecognitionLanguage language )
	{
	    // A CJK language passes without a dictionary as long as its patterns exist; every other
	    // language needs hasDictionary and a readable dictionary file.
	    boolean dictionaryIsOk = language.hasDictionary()
	            && isDataFileExists( language.getDictionaryFileName() );

	    return isLanguageAvailableForRecognition( language )
	            && ( dictionaryIsOk || language.isCjk() );
	}

	public boolean isLanguageAvailableForBcrRecognition( RecognitionLanguage language )
	{
        // This adds the keywords file to dictionary availability; a null keywords name counts as
        // present.
        return isLanguageAvailableForDictionaryRecognition( language )
                && isDataFileExists( language.getKeywordsFileName() );
	}

	private boolean isDataFileExists( String dataFileName )
	{
        // Probes by opening and closing the file and swallows any exception. The result is false
        // only when the open itself failed, so a null name, or a close that throws, still gives
        // true.
        if ( dataFileName != null )
        {
            InputStream stream = null;
            try {
                stream = openDataFile( dataFileName );
                stream.close();
            }
            catch ( Exception e ) { }

            if ( stream == null ) {
                return false;
            }
        }

        return true;
	}

    private InputStream openDataFile( String dataFileName ) throws IOException
    {
        InputStream stream;

        // The asset manager wins over pathToData. Asset names are lowercased, while the path is
        // joined directly to the unchanged name, so "dir/" + name needs the trailing separator.
        if ( assetManager != null ) {
            // If asset manager set, trying to open file in the assets.
            stream = assetManager.open( dataFileName.toLowerCase() );
        } else if (pathToData != null) {
            // Asset manager no set. Trying to open file that located
            // in specified folder.
            stream = new FileInputStream(pathToData + dataFileName);
        } else {
            throw new IOException( "Asset manager does not set and no resource path is specified. The file name is " + dataFileName );
        }

        return stream;
    }

	private String[] getPatternsFileNames()
	{
	    Assert.assertNotNull( "Recognition languages have not been set.", recognitionLanguages );

	    // Slot 0 holds non-CJK patterns, slot 1 CJK patterns and slot 2 additional CJK patterns.
	    // The last non-CJK and the last CJK language in iteration order win slots 0 and 1, and the
	    // first CJK language wins slot 2. Empty slots stay null and are skipped by setPatterns.
	    String[] patternsFileNames = new String[ 3 ];

	    for ( RecognitionLanguage langauge : recognitionLanguages ) {
	        if ( langauge.isCjk() ) {
	            patternsFileNames[ 1 ] = langauge.getPatternsFileName();
	            if ( patternsFileNames[ 2 ] == null ) {
	                patternsFileNames[ 2 ] = langauge.getAdditionalPatternsFileName();
	            }
	        } else {
	            patternsFileNames[ 0 ] = langauge.getPatternsFileName();
	        }
	    }

	    return patternsFileNames;
	}

    private Set<String> getDictionaryFileNames()
    {
        Assert.assertNotNull( "Recognition languages have not been set.", recognitionLanguages );

        // The set collapses languages that share one dictionary file; its iteration order decides
        // each file's native index.
        Set<String> dictionaryFileNames = new HashSet<String>();

        for ( RecognitionLanguage langauge : recognitionLanguages ) {
            String fileName = langauge.getDictionaryFileName();
            if ( fileName != null ) {
                dictionaryFileNames.add( fileName );
            }
        }

        return dictionaryFileNames;
    }

    private Set<String> getKeywordsFileNames()
    {
        Assert.assertNotNull( "Recognition languages have not been set.", recognitionLanguages );

        Set<String> keywordsFileNames = new HashSet<String>();

        for ( RecognitionLanguage langauge : recognitionLanguages ) {
            String fileName = langauge.getKeywordsFileName();
            if ( fileName != null ) {
                keywordsFileNames.add( fileName );
            }
        }

        return keywordsFileNames;
    }

	public MocrLayout RecognizeImage() throws Exception // runs in the thread "Recognition"
	{
		Assert.assertTrue( "Internal error. Native context is unavailable.", isNativeContextAvailable() );

		// This runs outside the try, so a rejected key destroys the native context without
		// entering the cleanup path below.
		setCustomerKeys();

		// Destroying native context if some exception thrown during work of thread "Recognition".
		try {
			// Image, languages, patterns and dictionaries must all reach the native context before
			// recognizeImageNative is called.
			setImage();
			setRecognitionLanguageIDs();
			setPatterns();
			setDictionaries();

			// Native code returns a MocrLayout or an error String, which stays in result for
			// getResult and getErrorMessage. The native context is destroyed after every run, and
			// an error String becomes a RuntimeException with that text.
			result = recognizeImageNative();

			destroyNativeContextInstance();

			if ( result.getClass() == String.class )
				throw new RuntimeException( result.toString() ); // TODO: Does not we need to write non-runtime exception

			return (MocrLayout) result;

		} catch ( Exception e ) {
			destroyNativeContextInstance();
			throw e;
		}
	}

	public MocrBusinessCard RecognizeBusinessCard() throws Exception // runs in the thread "Recognition"
	{
		Assert.assertTrue( "Internal error. Native context is unavailable.", isNativeContextAvailable() );

		setCustomerKeys();

		// Destroying native context if some exception thrown during work of thread "Recognition".
		try {
			setImage();
			setRecognitionLanguageIDs();
			setPatterns();
			setDictionaries();
			setKeywords();

			// As in RecognizeImage, but a MocrBusinessCard is expected, keywords are loaded too,
			// and an error String becomes a checked Exception.
			result = recognizeBusinessCardNative();

			destroyNativeContextInstance();

			if ( result.getClass() == String.class )
				throw new Exception( result.toString() );

			return (MocrBusinessCard) result;

		} catch ( Exception e ) {
			destroyNativeContextInstance();
			throw e;
		}
	}

	private void setCustomerKeys()
	{
	    // A failing key destroys the native context, but the loop still offers the remaining keys.
	    for ( String key : customerKeys ) {
	        if ( !addCustomerKey( key ) ) {
	                // TODO: may be non-destroying warning?
	                destroyNativeContextInstance();
	        }
	    }
	}

    private void setRecognitionLanguageIDs()
    {
        // Sending IDs of languages to native layer.
        int[] languageIDs = new int[ recognitionLanguages.size() ];
        // IDs are enum ordinals in set iteration order; a set with ordinals 3 and 7 sends {3, 7}.
        int index = 0;
        for ( RecognitionLanguage language : recognitionLanguages ) {
            languageIDs[ index++ ] = language.ordinal();
        }
        setLanguagesToNativeContext( languageIDs );
    }

	public void setPatterns() throws IOException
	{
	    // Names are computed before the flag check, so a null language set fails the assertion
	    // even when nothing needs reloading.
	    String[] patternsFiles = getPatternsFileNames();

	    if ( !needToUpdatePatterns ) {
	        return;
	    }

		// Array length is always 3, matching the slot layout, with null slots left unloaded.
		initPatternsArrays( patternsFiles.length );

		for ( int i = 0; i < patternsFiles.length; ++i ) {
		    if ( patternsFiles[ i ] == null ) {
		        continue;
		    }

		    try {
		        InputStream stream = openDataFile( patternsFiles[ i ] );
		        setSinglePatternsFile( stream, i );
		        stream.close();

		    } catch ( IOException e ) {
		        // A failed read leaves needToUpdatePatterns true, so the next run retries loading
		        // every file.
		        throw new IOException( "Error reading patterns file " + patternsFiles[ i ] );
		    }
		}

		needToUpdatePatterns = false;
	}

	// Throws exception if necessary.
	private void setSinglePatternsFile( InputStream inputStream, int fileIndex ) throws IOException
	{
		// Treats available() as the whole length and copies in chunks of at most
		// readBuffer.length, which is 131072 bytes. For example, 300000 bytes go as 131072, 131072
		// and 37856 at offsets 0, 131072 and 262144.
		int fileSize = inputStream.available();
                
		initPatternsData( fileIndex, fileSize );

        for ( int offset = 0; offset < fileSize; ) {
            int chunkSize = Math.min( readBuffer.length, fileSize - offset ); // it can be changed because of bad arch. of this method

            // readFully blocks until chunkSize bytes arrive or throws EOFException. The shared
            // static buffer is overwritten by each chunk, so each native call gets only the
            // current bytes.
            new DataInputStream( inputStream ).readFully( readBuffer, 0, chunkSize );

            setPatternsDataChunk( readBuffer, fileIndex, offset, chunkSize );

            offset += chunkSize;
        }
	}

    public void setDictionaries() throws IOException
    {
        Set<String> dictionaryFiles = getDictionaryFileNames();

        if ( !needToUpdateDictionaries ) {
            return;
        }

        // Native indexes run 0..size-1 in set iteration order; the flag below is cleared only
        // after every file has loaded.
        initDictionaryArrays( dictionaryFiles.size() );

        int index = 0;
        for ( String fileName : dictionaryFiles ) {
            try {
                InputStream stream = openDataFile( fileName );

                setSingleDictionaryFile( stream, index++ );

                stream.close();

            } catch ( IOException e ) {
                throw new IOException( "Error reading dictionary file " + fileName );
            }
        }

        needToUpdateDictionaries = false;
    }

	// Throws exception if necessary.
	private void setSingleDictionaryFile( InputStream inputStream, int fileIndex ) throws IOException
	{
		// Same chunked copy as setSinglePatternsFile, into dictionary slot fileIndex.
		int fileSize = inputStream.available();
                
		initDictionaryData( fileIndex, fileSize );

        for ( int offset = 0; offset < fileSize; ) {
            int chunkSize = Math.min( readBuffer.length, fileSize - offset ); // it can be changed because of bad arch. of this method

            new DataInputStream( inputStream ).readFully( readBuffer, 0, chunkSize );

            setDictionaryDataChunk( readBuffer, fileIndex, offset, chunkSize );

            offset += chunkSize;
        }
	}

    public void setKeywords() throws IOException
    {
        Set<String> keywordsFiles = getKeywordsFileNames();

        if ( !needToUpdateKeywords ) {
            return;
        }

        // Mirrors setDictionaries for keyword files; it is called only on the business card path.
        initKeywordsArrays( keywordsFiles.size() );

        int index = 0;
        for ( String fileName : keywordsFiles ) {
            try {
                InputStream stream = openDataFile( fileName );

                setSingleKeywordsFile( stream, index++ );

                stream.close();

            } catch ( IOException e ) {
                throw new IOException( "Error reading keywords file " + fileName );
            }
        }

        needToUpdateKeywords = false;
    }

	// Throws exception if necessary.
	private void setSingleKeywordsFile( InputStream inputStream, int fileIndex ) throws IOException
	{
		// Same chunked copy as setSinglePatternsFile, into keyword slot fileIndex.
		int fileSize = inputStream.available();
                
		initKeywordsData( fileIndex, fileSize );

        for ( int offset = 0; offset < fileSize; ) {
            int chunkSize = Math.min( readBuffer.length, fileSize - offset ); // it can be changed because of bad arch. of this method

            new DataInputStream( inputStream ).readFully( readBuffer, 0, chunkSize );

            setKeywordsDataChunk( readBuffer, fileIndex, offset, chunkSize );

            offset += chunkSize;
        }
	}

    private void setImage()
    {
        int width = imageToRecognize.getWidth();
        int height = imageToRecognize.getHeight();
        
        if ( !initFineImage( width, height, imageResolution ) ) {
            throw new RuntimeException( "Failed to init native MocrFineImage object in MocrContext.setImage()." );
        }

        int rowSize = 4 * width;
        // Rows per chunk keep each transfer within MaxFineImageChunkSize at 4 bytes per pixel. At
        // width 1024 a row is 4096 bytes, giving 64 rows and a 65536-pixel array; height 1000 then
        // takes 15 chunks of 64 rows and a last chunk of 40.
        int rowsInChunk = Context.MaxFineImageChunkSize / rowSize;

        int[] chunk = new int[ width * rowsInChunk ]; // in pixels

        for ( int firstRow = 0; firstRow < height; ) {
            int allRowCount = height - firstRow;

            int rowCount = Math.min( allRowCount, rowsInChunk );
            
            // Copies ARGB ints row by row with stride width. The last, shorter chunk leaves older
            // pixels past rowCount rows, but only rowCount rows are passed on.
            imageToRecognize.getPixels( chunk, 0, width, 0, firstRow, width, rowCount );
            
            if ( !setFineImageChunk( firstRow, rowCount, chunk ) ) {
                throw new RuntimeException( "MocrContext.setImage(): Failed to setFineImageChunk()." );
            }

            firstRow += rowCount;
        }

        // Drops the bitmap reference once its pixels are copied; options are sent after the image
        // is initialised.
        imageToRecognize = null;
        
        setImageProcessingOptions( imageProcessingOptions );
    }

	public Object getResult()
	{
		return result; // todo: synch
	};

	public String getErrorMessage()
	{
		// Gives "" whenever result holds a layout or card rather than an error String.
		return ( result.getClass() == String.class ? (String) result : "" ); // todo: synch!!!
	}

	public void setErrorMessageIfNoResults( String message )
	{
		// Overwrites result with no check of what it held.
		result = message;
	}

	// Called from native level.
	protected static int callback( int percentsCompleted, int warningID )
	{
		if ( instance == null ) {
			throw new RuntimeException( "MocrContext instance is null in callback()." );
		}

		// Sends on counts 0, 8, 16 and so on, and always on a warning or at 100%. With ten plain
		// callbacks, only those numbered 0 and 8 post messages.
		boolean sendMessage = ( instance.callbackCount % Context.CallBackSkip == 0 
					|| warningID != 0 || percentsCompleted >= 100 );

		// Without a handler nothing is posted, but counting and the stop flag still work.
		if ( instance.callbackHandler != null && sendMessage ) {
			Message message = instance.callbackHandler.obtainMessage();
			message.arg1 = percentsCompleted;
			message.arg2 = warningID;

			instance.callbackHandler.sendMessage( message );
			try {
				Thread.sleep( 1 );
			} catch ( InterruptedException e ) {
			}
		}

		++instance.callbackCount;
		// Resetting at 100% makes the next run's first callback post.
		if ( percentsCompleted >= 100) {
		    instance.callbackCount = 0;
		}

		// 0 tells native code to stop; 1 tells it to continue.
		return instance.needToStop ? 0 : 1;
	}

	// --- NATIVE METHODS -------------------------------------------------------------------------

	private static native boolean addCustomerKey( String customerKey ); // Called once for each key. Returns true if success.

	private static native boolean isNativeContextAvailable(); // Used to check native context before any native method calling.

	private static native boolean destroyNativeContextInstance(); // Returns true if success.

	private native void setLanguagesToNativeContext( int[] languages );

	// Init fine image object. After calling this method setFineImageChunk() should be used to set image chunk by chunk. Returns true if success.
	private native boolean initFineImage( int width, int height, int resolution );

	// Set a chunk of scaled image. chunk - array of colors in the ARGB format. Returns true if success.
	private native boolean setFineImageChunk( int firstRow, int rowCount, int[] chunk );

    private native void setImageProcessingOptions( int options );

	private native boolean initPatternsArrays( int fileCount ); // Returns true if success.

	private native boolean initPatternsData( int fileIndex, int fileSize ); // Returns true if success.

	private native boolean setPatternsDataChunk( byte[] chunk, int fileIndex, int offset, int size ); // Returns true if success.

	private native boolean initDictionaryArrays( int fileCount ); // Returns true if success.

	private native boolean initDictionaryData( int fileIndex, int fileSize ); // Returns true if success.

	private native boolean setDictionaryDataChunk( byte[] chunk, int fileIndex, int offset, int size ); // Returns true if success.

    private native boolean initKeywordsArrays( int fileCount ); // Returns true if success.

    private native boolean initKeywordsData( int fileIndex, int fileSize ); // Returns true if success.

    private native boolean setKeywordsDataChunk( byte[] chunk, int fileIndex, int offset, int size ); // Returns true if success.

	private native Object recognizeImageNative(); // Returns Object - if success, MocrLayout object, otherwise string with error text.

	private native Object recognizeBusinessCardNative(); // Returns Object - if success, MocrBusinessCard object, otherwise string with error text.

	private native void releaseData(); // Releases data and internal image object.

	// --- FIELDS ---------------------------------------------------------------------------------

	private static Context instance = null; // singleton

	private AssetManager        assetManager;
	private String[]            customerKeys;
	private String              pathToData;
	private Bitmap              imageToRecognize; // set from the main thread, used in recognition thread 
	private RecognitionCallback callbackObject;
	private Handler             callbackHandler;

	private Set<RecognitionLanguage> recognitionLanguages;

	private int imageResolution = 0;
	private int imageProcessingOptions = 0;

	/**
	 * A MocrLayout, a MocrBusinessCard or an error String; null until the first run or error
	 * message.
	 */
	private Object   result;

	private boolean recognitionInProgress;
	private boolean needToStop;
	private int     callbackCount = 0;
	
	/**
	 * Start true so the first run loads all data; setLanguages sets them again.
	 */
	private boolean needToUpdatePatterns = true;
    private boolean needToUpdateKeywords = true;
    private boolean needToUpdateDictionaries = true;

	/**
	 * Caps bytes per image transfer in setImage.
	 */
	private static final int MaxFineImageChunkSize = 256*1024; // in bytes
	/**
	 * Static, so every Context shares this single 128 KiB chunk buffer for pattern, dictionary and
	 * keyword reads.
	 */
	private static byte[] readBuffer = new byte[ 128*1024 ];

	/**
	 * Progress is posted on every eighth callback unless a warning or completion forces a post.
	 */
	private static final int CallBackSkip = 8;
}
